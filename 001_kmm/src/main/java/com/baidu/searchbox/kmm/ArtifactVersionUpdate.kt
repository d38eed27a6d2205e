/*
 * Gives every Maven publication the target version and uses the project's name as its artifact id.
 * Publications of other types are left unchanged.
 */
package com.baidu.searchbox.kmm

import org.gradle.api.Project
import org.gradle.api.publish.PublishingExtension
import org.gradle.api.publish.maven.MavenPublication

internal class ArtifactVersionUpdate(private val artifactProject: Project, private val targetVersion: String) :
    (PublishingExtension) -> Unit {
    override fun invoke(publishing: PublishingExtension) {
        with(publishing) {
            publications.forEach {
                (it as? MavenPublication)?.run {
                    version = targetVersion
                    artifactId = artifactProject.name
                }
            }
        }
    }
}
