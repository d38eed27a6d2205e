/*
 * Tests the box plugin. For each declared box it fetches the framework into .box-interop, records
 * it in config.json, writes a .def file, and adds a cinterop plus linker options to every iOS
 * target. Each sync evaluates a script that applies both plugins, declares boxes and sets the
 * framework name, always in release mode so all three iOS targets exist. fillStore runs once
 * before all tests and puts A 1.0 in the default registry and B 2.0 in "internal". Syncs within
 * one test share the directory, so later syncs see what earlier ones left.
 */
package com.baidu.searchbox.kmm

import java.io.File
import org.gradle.api.Project
import org.jetbrains.kotlin.gradle.dsl.KotlinMultiplatformExtension
import org.jetbrains.kotlin.gradle.plugin.mpp.KotlinNativeTarget
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

/** Runs with os.name "Mac OS X", the `box` stand-in on PATH and its store at BOX_STORE (see the pom). */
class EasyBoxKMMPluginTest {
    @TempDir
    lateinit var dir: File

    private val workDir get() = File(dir, ".box-interop")

    /**
     * A null packageName leaves the assignment out entirely, so the plugin must fall back to the
     * group property or fail.
     */
    private fun script(boxes: String, packageName: String? = "com.demo") = """
        $APPLY_KMM
        apply plugin: 'com.baidu.searchbox.kmm.easybox'
        easybox {
            ${packageName?.let { "packageName = '$it'" } ?: ""}
            $boxes
        }
        com.baidu.searchbox.kmm.KMMProjectUtilsKt.setFrameworkName(project, 'Demo')
    """

    private fun sync(boxes: String, packageName: String? = "com.demo", vararg properties: Pair<String, String>) =
        evaluate(dir, script(boxes, packageName), "kmmRelease" to "true", "KMM_MODULE_VERSION" to "1.0", *properties)

    private fun Project.iosTargets() = listOf("ios", "iosArm32", "iosArm64")
        .map { extensions.getByType(KotlinMultiplatformExtension::class.java).targets.getByName(it) as KotlinNativeTarget }

    companion object {
        @JvmStatic
        @BeforeAll
        fun fillStore() {
            // Store layout is registry/name/version/name.framework/Headers, e.g. "default/A/1.0"
            // gives default/A/1.0/A.framework/Headers; split('/')[1] is the box name.
            listOf("default/A/1.0", "internal/B/2.0").forEach {
                File(System.getenv("BOX_STORE"), "$it/${it.split('/')[1]}.framework/Headers").mkdirs()
            }
        }
    }

    @Test
    fun syncDownloadsFrameworksAndConfiguresCinterops() {
        val project = sync("box 'A', '1.0', null\nbox 'B', '2.0', 'internal'")

        assertTrue(File(workDir, "A/A.framework/Headers").isDirectory)
        assertTrue(File(workDir, "B/B.framework/Headers").isDirectory)
        val config = File(workDir, "config.json").readText()
        // A was declared with a null registry, so its entry has no registry key, while B's records
        // "internal".
        assertTrue("\"A\":{\"frameworkName\":\"A\",\"version\":\"1.0\",\"localPath\":\"A/A.framework\",\"defPath\":\"defs/A.def\",\"packageName\":\"com.demo\"}" in config, config)
        assertTrue("\"version\":\"2.0\",\"localPath\":\"B/B.framework\",\"defPath\":\"defs/B.def\",\"registry\":\"internal\"" in config, config)
        // The package is packageName plus the lower-cased box name: com.demo and A give
        // com.demo.a.
        assertEquals("language = Objective-C\npackage = com.demo.a\nmodules = A", File(workDir, "defs/A.def").readText())
        project.iosTargets().forEach { target ->
            val cinterops = target.compilations.getByName("main").cinterops
            assertEquals(setOf("A", "B"), cinterops.names)
            assertEquals(File(workDir, "defs/B.def"), cinterops.getByName("B").defFile)
            assertEquals(listOf("-framework", "B", "-F${File(workDir, "B").absolutePath}"), cinterops.getByName("B").compilerOpts)
            target.binaries.forEach { binary ->
                listOf("A", "B").forEach {
                    val options = listOf("-framework", it, "-F${File(workDir, it).absolutePath}")
                    // For every binary, the three-element window whose middle is the framework
                    // name must equal the expected options, wherever they appear in linkerOpts.
                    assertEquals(options, binary.linkerOpts.windowed(3).firstOrNull { w -> w[1] == it }, binary.name)
                }
            }
        }
    }

    @Test
    fun cacheSkipsDownloadsAndDropsWhatIsNoLongerDeclared() {
        sync("box 'A', '1.0', null\nbox 'B', '2.0', 'internal'")
        // A fresh download of A would replace its directory and lose this marker.
        val marker = File(workDir, "A/A.framework/marker").apply { writeText("") }
        sync("box 'A', '1.0', null\nbox 'B', '2.0', 'internal'")
        assertTrue(marker.exists(), "A was downloaded again")

        // Dropping B removes its directory, def file and config entry; the new package name
        // rewrites A's def.
        sync("box 'A', '1.0', null", packageName = "com.other")
        assertFalse(File(workDir, "B").exists())
        assertFalse(File(workDir, "defs/B.def").exists())
        assertFalse("\"B\"" in File(workDir, "config.json").readText())
        assertTrue("package = com.other.a" in File(workDir, "defs/A.def").readText())

        // With no boxes declared, config.json is removed.
        sync("")
        assertFalse(File(workDir, "config.json").exists())
    }

    @Test
    fun packageNameGroupCleanAndMissingFrameworkRules() {
        // Without packageName, KMM_MAVEN_PUB_GROUP supplies the package prefix.
        sync("box 'A', '1.0', null", packageName = null, "KMM_MAVEN_PUB_GROUP" to "com.group")
        assertTrue("package = com.group.a" in File(workDir, "defs/A.def").readText())

        val failure = assertThrows(Exception::class.java) { sync("box 'A', '1.0', null", packageName = null) }
        // Gradle wraps the failure, so the message is checked on the innermost cause.
        assertEquals("请设置 packageName 或 group！", generateSequence<Throwable>(failure) { it.cause }.last().message)

        workDir.deleteRecursively()
        // With clean requested, evaluation does not sync, so the deleted directory stays absent.
        evaluate(dir, script("box 'A', '1.0', null"), tasks = listOf("clean"))
        assertFalse(workDir.exists())

        // A box missing from the store is skipped without failing: it gets no cinterop and no
        // config entry.
        val project = sync("box 'A', '1.0', null\nbox 'Missing', '1.0', null")
        project.iosTargets().forEach { assertEquals(setOf("A"), it.compilations.getByName("main").cinterops.names) }
        assertFalse("Missing" in File(workDir, "config.json").readText())
    }
}
