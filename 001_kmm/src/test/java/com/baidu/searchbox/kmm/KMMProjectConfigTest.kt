/*
 * Tests what the KMM plugin configures when applied: dev and release versions, group and
 * publications, iOS targets per build mode, Android library settings, publishing repositories, and
 * dependency notations looked up in the root ext. Most tests evaluate a one-line script with
 * project properties through evaluate. The git branch test instead calls makeDevVersion on a bare,
 * unevaluated project inside a fresh git repository.
 */
package com.baidu.searchbox.kmm

import com.android.build.gradle.LibraryExtension
import java.io.File
import org.gradle.api.JavaVersion
import org.gradle.api.artifacts.repositories.MavenArtifactRepository
import org.gradle.api.publish.PublishingExtension
import org.gradle.api.publish.maven.MavenPublication
import org.gradle.testfixtures.ProjectBuilder
import org.jetbrains.kotlin.gradle.dsl.KotlinMultiplatformExtension
import org.jetbrains.kotlin.gradle.plugin.mpp.KotlinNativeTarget
import org.jetbrains.kotlin.konan.target.KonanTarget
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class KMMProjectConfigTest {
    @TempDir
    lateinit var dir: File

    private val org.gradle.api.Project.mavenPublications
        get() = (extensions.getByName("publishing") as PublishingExtension).publications.withType(MavenPublication::class.java)

    private val org.gradle.api.Project.kotlin get() = extensions.getByType(KotlinMultiplatformExtension::class.java)

    @Test
    fun devVersionFollowsTheGitBranch() {
        // Not evaluated and without the plugin; makeDevVersion only needs the project directory
        // and its git HEAD.
        val project = ProjectBuilder.builder().withProjectDir(dir).build()
        val time = Regex("-\\d{14}")
        ProcessBuilder("git", "init", "-q").directory(dir).start().waitFor()
        // Points HEAD at an unborn branch, so no commit is needed.
        ProcessBuilder("git", "symbolic-ref", "HEAD", "refs/heads/feature/x").directory(dir).start().waitFor()
        // No KMM_MODULE_VERSION is set, hence the leading "null". Slashes become dashes, and
        // feature/x gets "-dev" appended: "null-feature-x-dev-" plus 14 digits.
        assertTrue(project.makeDevVersion().matches(Regex("null-feature-x-dev$time")))
        ProcessBuilder("git", "symbolic-ref", "HEAD", "refs/heads/dev/y").directory(dir).start().waitFor()
        // For dev/y no extra "-dev" is added.
        assertTrue(project.makeDevVersion().matches(Regex("null-dev-y$time")))
    }

    @Test
    fun debugBuildPublishesTheDevVersion() {
        // No kmmRelease, so this is a debug build; the group comes from KMM_MAVEN_PUB_GROUP.
        val project = evaluate(dir, APPLY_KMM, "KMM_MODULE_VERSION" to "1.0", "KMM_MAVEN_PUB_GROUP" to "com.demo")
        assertEquals("com.demo", project.group)
        assertTrue(project.mavenPublications.isNotEmpty())
        project.mavenPublications.forEach {
            assertTrue(it.version.matches(Regex("1\\.0-local-\\d{14}")), it.version)
            // evaluate names the project after its directory, which becomes the artifactId.
            assertEquals(dir.name, it.artifactId)
        }
        val ios = project.kotlin.targets.getByName("ios") as KotlinNativeTarget
        val arm = System.getProperty("os.arch") == "aarch64"
        // A debug build has only the ios simulator target, matching the host: ARM64 simulator on
        // aarch64, otherwise x64.
        assertEquals(if (arm) KonanTarget.IOS_SIMULATOR_ARM64 else KonanTarget.IOS_X64, ios.konanTarget)
        assertNull(project.kotlin.targets.findByName("iosArm64"))
    }

    @Test
    fun releaseBuildPublishesTheModuleVersionForEveryIosTarget() {
        val project = evaluate(dir, APPLY_KMM, "KMM_MODULE_VERSION" to "2.0.0", "kmmRelease" to "true")
        // In a release build the version is exactly the module version, with no suffix.
        project.mavenPublications.forEach { assertEquals("2.0.0", it.version) }
        val targets = project.kotlin.targets.names
        val arm = System.getProperty("os.arch") == "aarch64"
        // On aarch64 hosts an iosX64 target is added as well, since ios there is the ARM64
        // simulator.
        assertTrue(targets.containsAll(listOf("iosArm32", "iosArm64") + if (arm) listOf("iosX64") else listOf()), "$targets")
        val iosMain = project.kotlin.sourceSets.getByName("iosMain")
        listOf("iosArm32Main", "iosArm64Main").forEach {
            // Each device source set depends on iosMain, so shared iOS code compiles for both.
            assertTrue(iosMain in project.kotlin.sourceSets.getByName(it).dependsOn, it)
        }
    }

    @Test
    fun androidTakesSdkVersionsFromTheRootExt() {
        // The ext values are set before the plugin applies: '31' becomes "android-31", minSdk is
        // 21, and targetSdk stays unset.
        val android = evaluate(dir, "ext.compileSdkVersion = '31'\next.minSdkVersion = 21\n$APPLY_KMM")
            .extensions.getByType(LibraryExtension::class.java)
        assertEquals("android-31", android.compileSdkVersion)
        assertEquals(21, android.defaultConfig.minSdkVersion?.apiLevel)
        assertNull(android.defaultConfig.targetSdkVersion)
        // The Android manifest is read from src/androidMain.
        assertEquals(File(dir, "src/androidMain/AndroidManifest.xml"), android.sourceSets.getByName("main").manifest.srcFile)
        assertEquals(JavaVersion.VERSION_1_8, android.compileOptions.sourceCompatibility)
        assertEquals(JavaVersion.VERSION_1_8, android.compileOptions.targetCompatibility)

        val fallback = evaluate(File(dir, "other").apply { mkdir() }, APPLY_KMM)
        // A project without those ext values falls back to android-30.
        assertEquals("android-30", fallback.extensions.getByType(LibraryExtension::class.java).compileSdkVersion)
    }

    @Test
    fun publishingGetsTheKmmRepositories() {
        val project = evaluate(
            dir, APPLY_KMM,
            "MAVEN_DEBUG_REPO" to "https://repo.test/debug", "MAVEN_RELEASE_REPO" to "https://repo.test/release",
            "kmm_repository_username" to "user", "kmm_repository_password" to "secret",
        )
        val repositories = (project.extensions.getByName("publishing") as PublishingExtension).repositories
        // Both repositories take their URL from their own property but share the same credentials.
        mapOf("KMMDebugRepo" to "debug", "KMMReleaseRepo" to "release").forEach { (name, path) ->
            val repository = repositories.getByName(name) as MavenArtifactRepository
            assertEquals("https://repo.test/$path", repository.url.toString())
            assertEquals("user", repository.credentials.username)
            assertEquals("secret", repository.credentials.password)
        }
    }

    @Test
    fun dependenciesResolveFromTheRootExt() {
        // implementationDep and compileOnlyDep follow the dotted path through the root ext to a
        // Module, which Gradle reads as group:name:version.
        val project = evaluate(
            dir, """
            ext.libs = [demo: [core: new com.baidu.easybox.module.config.Module('com.demo', 'core', '1.0'),
                               api: new com.baidu.easybox.module.config.Module('com.demo', 'api', '2.0')]]
            $APPLY_KMM
            kotlin.sourceSets.commonMain.dependencies { handler ->
                com.baidu.searchbox.kmm.KMMProjectUtilsKt.implementationDep(handler, 'libs.demo.core')
                com.baidu.searchbox.kmm.KMMProjectUtilsKt.compileOnlyDep(handler, 'libs.demo.api')
            }
            """
        )
        fun notations(configuration: String) =
            project.configurations.getByName(configuration).dependencies.map { "${it.group}:${it.name}:${it.version}" }
        assertEquals(listOf("com.demo:core:1.0"), notations("commonMainImplementation"))
        assertEquals(listOf("com.demo:api:2.0"), notations("commonMainCompileOnly"))
    }
}
