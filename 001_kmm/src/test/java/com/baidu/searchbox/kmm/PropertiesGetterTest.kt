/*
 * Checks that a key in local.properties wins over the same Gradle project property, and that keys
 * missing there fall back to project properties. This is checked both through getProperties and
 * through the debug repository's credentials.
 */
package com.baidu.searchbox.kmm

import java.io.File
import org.gradle.api.artifacts.repositories.MavenArtifactRepository
import org.gradle.api.publish.PublishingExtension
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

/** On its own: local.properties is read once a JVM, from the first root project. */
class PropertiesGetterTest {
    @TempDir
    lateinit var dir: File

    @Test
    fun localPropertiesWinOverProjectProperties() {
        // Written before evaluate, because local.properties is read only once.
        File(dir, "local.properties").writeText("kmm_repository_username=local-user\n")
        val project = evaluate(
            dir, APPLY_KMM, "MAVEN_DEBUG_REPO" to "https://repo.test/debug",
            "kmm_repository_username" to "project-user", "kmm_repository_password" to "project-secret",
        )
        assertEquals("local-user", project.getProperties("kmm_repository_username"))
        // The password is absent from local.properties, so the project property is used.
        assertEquals("project-secret", project.getProperties("kmm_repository_password"))
        val repository = (project.extensions.getByName("publishing") as PublishingExtension).repositories
            .getByName("KMMDebugRepo") as MavenArtifactRepository
        assertEquals("local-user", repository.credentials.username)
    }
}
