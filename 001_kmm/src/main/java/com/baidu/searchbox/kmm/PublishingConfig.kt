/*
 * Adds up to two Maven repositories to the publishing extension: KMMDebugRepo from
 * MAVEN_DEBUG_REPO and KMMReleaseRepo from MAVEN_RELEASE_REPO. Each is added only when its project
 * property is a string. Both share one username and password, either of which may be null.
 */
package com.baidu.searchbox.kmm

import java.net.URI

import org.gradle.api.Project
import org.gradle.api.publish.PublishingExtension

internal class PublishingConfig(
    private val project: Project,
    private val mavenUsername: String?,
    private val mavenPassword: String?,
) : (PublishingExtension) -> Unit {
    override fun invoke(publishing: PublishingExtension) {
        with(publishing) {
            repositories {
                (project.properties["MAVEN_DEBUG_REPO"] as? String)?.let {
                    maven {
                        name = "KMMDebugRepo"
                        // URI.create throws IllegalArgumentException for a malformed address,
                        // which fails configuration.
                        url = URI.create(it)
                        credentials {
                            username = mavenUsername
                            password = mavenPassword
                        }
                    }
                }

                (project.properties["MAVEN_RELEASE_REPO"] as? String)?.let {
                    maven {
                        name = "KMMReleaseRepo"
                        url = URI.create(it)
                        credentials {
                            username = mavenUsername
                            password = mavenPassword
                        }
                    }
                }
            }
        }
    }
}
