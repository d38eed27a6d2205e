/*
 * Tests the buildBoxFramework and clean tasks and the framework setup of the KMM plugin, each on a
 * fresh Gradle project in a temporary directory. The buildBoxFramework helper evaluates the script
 * with that task requested and writes a header into the fat framework path. It then runs only the
 * task's own actions, so no linking is needed. The header must be written after evaluation and
 * before the task runs. The asserts then read the framework, README, binspec JSON and upload
 * scripts copied under build/outputs/box-frameworks.
 */
package com.baidu.searchbox.kmm

import java.io.File
import org.gradle.api.Project
import org.jetbrains.kotlin.gradle.dsl.KotlinMultiplatformExtension
import org.jetbrains.kotlin.gradle.plugin.mpp.Framework
import org.jetbrains.kotlin.gradle.plugin.mpp.KotlinNativeTarget
import org.jetbrains.kotlin.gradle.tasks.FatFrameworkTask
import org.jetbrains.kotlin.konan.target.KonanTarget
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class BuildBoxFrameworkTest {
    @TempDir
    lateinit var dir: File

    /**
     * Appends setFrameworkName with 'Demo'. Scripts that only apply the plugin have no framework
     * name, and the release test shows that then nothing is written.
     */
    private val withFramework = "$APPLY_KMM\ncom.baidu.searchbox.kmm.KMMProjectUtilsKt.setFrameworkName(project, 'Demo')"
    private val output get() = File(dir, "build/outputs/box-frameworks")

    private fun buildBoxFramework(script: String, vararg properties: Pair<String, String>): Project {
        val project = evaluate(dir, script, *properties, tasks = listOf("buildBoxFramework"))
        // This file is the task's input: the dev test expects its content "new" in the copied
        // Demo.framework.
        File(dir, "build/fat-framework/release/Demo.framework/Headers/Demo.h").apply { parentFile.mkdirs() }.writeText("new")
        project.runTask("buildBoxFramework")
        return project
    }

    @Test
    fun devBuildCopiesTheFrameworkWithSpecAndUploadScript() {
        // An old file in the output framework shows that the copy replaces the directory instead
        // of merging into it.
        File(output, "Demo/Demo.framework/Old.h").apply { parentFile.mkdirs() }.writeText("old")
        val project = buildBoxFramework(withFramework, "KMM_MODULE_VERSION" to "1.0")
        // A second run must still leave the upload command exactly once in the script, so the
        // script is rewritten, not appended to.
        project.runTask("buildBoxFramework")

        assertEquals("new", File(output, "Demo/Demo.framework/Headers/Demo.h").readText())
        assertFalse(File(output, "Demo/Demo.framework/Old.h").exists())
        assertEquals("# Demo", File(output, "Demo/README.md").readText())
        val spec = File(output, "Demo/Demo.dev.binspec.json").readText()
        // In a debug build the version is the module version, "-local-" and a 14-digit timestamp,
        // e.g. "1.0-local-" plus 14 digits; the spec is printed on failure.
        assertTrue(Regex("\"version\": \"1\\.0-local-\\d{14}\"").containsMatchIn(spec), spec)
        listOf("\"name\": \"Demo\"", "\"description\": null", "\"Demo.framework/Headers\"", "\"products\": [\n    \"Demo.framework\"")
            .forEach { assertTrue(it in spec, it) }
        assertFalse(File(output, "Demo/Demo.binspec.json").exists())
        val script = File(output, "upload_dev.sh")
        assertTrue(script.canExecute())
        assertTrue("EasyBox not installed" in script.readText())
        val command = "box lfs upload \"${File(output, "Demo").absolutePath}\" --spec=\"${File(output, "Demo/Demo.dev.binspec.json").absolutePath}\"\n"
        // windowed checks every offset, so a count of exactly 1 rules out a duplicated command.
        assertEquals(1, script.readText().windowed(command.length).count { it == command })
    }

    @Test
    fun releaseBuildAddsTheReleaseSpecAndScriptOnlyWithARegistry() {
        val release = arrayOf("kmmRelease" to "true", "KMM_MODULE_VERSION" to "2.0")
        buildBoxFramework(withFramework, *release)
        assertTrue("\"version\": \"2.0\"" in File(output, "Demo/Demo.binspec.json").readText())
        // Without box_registry no release script is written, even with kmmRelease set.
        assertFalse(File(output, "upload_release.sh").exists())

        buildBoxFramework(withFramework, *release, "box_registry" to "https://box.test", "box_username" to "u", "box_password" to "p")
        val script = File(output, "upload_release.sh").readText()
        assertTrue(script.contains("Demo.binspec.json\" --release --username='u' --password='p' --registry=\"https://box.test\""), script)

        // Deleting first ensures the absence asserted below comes from this run and not an earlier
        // one.
        output.deleteRecursively()
        buildBoxFramework(APPLY_KMM, *release)
        assertFalse(output.exists())
    }

    @Test
    fun cleanDeletesOutputsAndSourcesJarsFollowPackSourceCodeInAAR() {
        val project = evaluate(dir, APPLY_KMM, tasks = listOf("clean"))
        listOf("build/outputs/box-frameworks/Demo", ".box-interop/defs").forEach { File(dir, it).mkdirs() }
        project.runTask("clean")
        assertFalse(File(dir, "build/outputs/box-frameworks").exists())
        assertFalse(File(dir, ".box-interop").exists())
        // The Android sources jars are disabled by default.
        listOf("androidReleaseSourcesJar", "androidDebugSourcesJar").forEach { assertFalse(project.tasks.getByName(it).enabled) }

        val packed = evaluate(dir, "$APPLY_KMM\ncom.baidu.searchbox.kmm.KMMProjectUtilsKt.setPackSourceCodeInAAR(kotlin, true)")
        listOf("androidReleaseSourcesJar", "androidDebugSourcesJar").forEach { assertTrue(packed.tasks.getByName(it).enabled) }
    }

    @Test
    fun setFrameworkNameDeclaresStaticFrameworksAndOneFatFrameworkPerArchitecture() {
        val project = evaluate(dir, withFramework, "kmmRelease" to "true", "KMM_MODULE_VERSION" to "2.0")
        val kotlin = project.extensions.getByType(KotlinMultiplatformExtension::class.java)
        listOf("ios", "iosArm32", "iosArm64").forEach { name ->
            val frameworks = (kotlin.targets.getByName(name) as KotlinNativeTarget).binaries.withType(Framework::class.java)
            // Each of the three iOS targets declares two frameworks, all static, named Demo, with
            // no transitive export.
            assertEquals(2, frameworks.size, name)
            frameworks.forEach { assertTrue(it.baseName == "Demo" && it.isStatic && !it.transitiveExport, it.name) }
        }
        assertEquals("Demo", project.ext["frameworkName"])
        val fat = project.tasks.getByName("linkReleaseFrameworkIosFat") as FatFrameworkTask
        val architectures = fat.frameworks.map { it.target.architecture }
        // On an aarch64 host the ios target is the ARM64 simulator, which has the same
        // architecture as iosArm64. A fat framework holds one slice per architecture, so only
        // distinct architectures may be merged.
        assertEquals(architectures.distinct(), architectures)
        assertTrue(fat.frameworks.map { it.target }.containsAll(listOf(KonanTarget.IOS_ARM32, KonanTarget.IOS_ARM64)))
        // All merged frameworks come from releaseFramework directories.
        assertTrue(fat.frameworks.all { it.file.parentFile.name == "releaseFramework" })
        assertEquals(File(dir, "build/fat-framework/release/Demo.framework"), fat.fatFramework)
    }
}
