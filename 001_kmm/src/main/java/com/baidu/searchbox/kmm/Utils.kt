/*
 * Gradle build helpers for a Kotlin Multiplatform module. The extension accessors cast the Project
 * to ExtensionAware and look up the "kotlin", "android", "publishing" and "ext" extensions by
 * name, so the plugins that register them must already be applied. makeDevVersion joins a version
 * property, the current git branch and a timestamp. genUploadCommand builds a shell command line
 * for the box upload tool.
 */
package com.baidu.searchbox.kmm

import com.android.build.gradle.LibraryExtension
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.OutputStream
import java.text.SimpleDateFormat
import java.util.Date
import org.gradle.api.Project
import org.gradle.api.plugins.ExtensionAware
import org.gradle.api.plugins.ExtraPropertiesExtension
import org.gradle.api.publish.PublishingExtension
import org.jetbrains.kotlin.gradle.dsl.KotlinMultiplatformExtension

/**
 * Drops every byte, so it can stand in as a process stream whose output is not wanted.
 */
val dummyOutput = object : OutputStream() {
    override fun write(b: Int) {
        // discards everything written to it
    }
}

/**
 * Gives fourteen digits, from year down to second, in the JVM default time zone.
 */
private val TIME_FORMAT = SimpleDateFormat("yyyyMMddHHmmss")

fun getCurrentTimeString(): String =
    TIME_FORMAT.format(Date(System.currentTimeMillis()))

fun Project.makeDevVersion(): String {
    // A missing property turns into the text "null" through toString.
    val raw = project.properties["KMM_MODULE_VERSION"].toString()
    var ref = "local"
    val dir = projectDir
    // For example, branch "feature/x" with version 1.0 gives "1.0-feature-x-dev-" followed by the
    // timestamp.
    return runCatching {
        val os = ByteArrayOutputStream()
        project.exec {
            workingDir = dir
            commandLine("git", "symbolic-ref", "--short", "HEAD")
            standardOutput = os
        }
        ref = os.toString().trim()
            .removeSuffix("/ref")
            .replace("/", "-")

        // A branch whose name already contains "dev", such as "dev-2", is left as it is.
        if (!ref.contains("dev")) {
            ref += "-dev"
        }
    }.also {
        // If git fails, for example outside a repository or on a detached HEAD, the branch part
        // falls back to "local".
        if (it.isFailure) {
            ref = "local"
        }
    }.let {
        "$raw-$ref-${getCurrentTimeString()}"
    }
}

/**
 * Runs [action] on the project at once when it is already evaluated, else after evaluation.
 */
fun Project.whenEvaluated(action: Project.() -> Unit) {
    if (state.executed) action() else afterEvaluate { action() }
}

fun Project.configKotlin(configure: KotlinMultiplatformExtension.() -> Unit) =
    (this as ExtensionAware).extensions.configure(
        "kotlin", configure,
    )

fun Project.configAndroid(configure: LibraryExtension.() -> Unit) =
    (this as ExtensionAware).extensions.configure(
        "android", configure,
    )


/**
 * Returns null instead of throwing when the key is absent.
 */
fun ExtraPropertiesExtension.safeGet(key: String) =
    if (has(key)) get(key) else null

val Project.ext: ExtraPropertiesExtension
    get() = (this as ExtensionAware).extensions.getByName("ext") as ExtraPropertiesExtension

fun Project.publishing(configure: PublishingExtension.() -> Unit): Unit =
    (this as ExtensionAware).extensions.configure("publishing", configure)

internal fun genUploadCommand(
    frameworkOutputDir: File,
    frameworkName: String,
    isRelease: Boolean,
    registry: String?,
    boxUploadUserName: String? = null,
    boxUploadPassword: String? = null
): String {

    val targetDir = File(frameworkOutputDir, frameworkName)

    // Release builds read Name.binspec.json and other builds read Name.dev.binspec.json, both
    // inside the framework folder.
    val spec = "--spec=\"${targetDir.absolutePath}/${frameworkName}${if (isRelease) "" else ".dev"}.binspec.json\""

    var devCmd = "box lfs upload \"${targetDir.absolutePath}\" $spec"

    if (isRelease) {
        val fullRegistry = "--registry=\"$registry\""
        // Credentials go in single quotes (a quote inside closes, escapes and reopens them), so
        // values with spaces or shell characters stay one argument each.
        val quote = { value: String? -> "'${value?.replace("'", "'\\''")}'" }
        devCmd += " --release --username=${quote(boxUploadUserName)} --password=${quote(boxUploadPassword)} $fullRegistry --registry-protocol=bos --force"

    }
    return "$devCmd\n"
}

internal val isARM64CPU: Boolean
    get() {
        val architecture = System.getProperty("os.arch")
        // True only when the JVM reports the architecture as "aarch64".
        return architecture.trim() == ("aarch64")
    }
