/*
 * Supplies the body of the buildBoxFramework task. The task depends on the release iOS
 * fat-framework link, then copies the linked framework into the Box output folder along with a
 * README, and writes JSON bin specs and upload scripts. Nothing happens after the link unless the
 * project's extra properties hold a string frameworkName. The dev spec and dev upload script are
 * written whenever that name is found. The release spec is written only outside debug mode, and
 * the release upload script additionally needs a box_registry property.
 */
package com.baidu.searchbox.kmm

import com.google.gson.GsonBuilder

import java.io.File

import org.gradle.api.Action
import org.gradle.api.Project
import org.gradle.api.Task

private const val releaseIosFatName = "linkReleaseFrameworkIosFat"
private const val releaseFatDirName = "fat-framework/release"

internal class FatFrameworkTaskAction(
    private val config: KMMProjectConfig,
    private val project: Project,
    private val devVersion: String,
    private val isUseDebug: Boolean,
    private val releaseVersion: String?,
) : Action<Task> {
    @Suppress("UnstableApiUsage")
    override fun execute(task: Task) {
        with(task) {
            dependsOn(releaseIosFatName)
            shouldRunAfter(releaseIosFatName)
            doLast {
                val fatDir = File(project.buildDir, releaseFatDirName)
                if (!project.ext.has("frameworkName")) return@doLast

                val frameworkName = project.ext["frameworkName"] as? String ?: return@doLast
                // With frameworkName "Foo", the output goes to <frameworkOutputDir>/Foo/ as
                // Foo.framework, README.md, Foo.dev.binspec.json and, in release mode,
                // Foo.binspec.json.
                val outputDir = File(config.frameworkOutputDir, "$frameworkName/")
                val fullFrameworkName = "$frameworkName.framework"
                val frameworkFile = File(fatDir, fullFrameworkName)
                if (!outputDir.exists()) {
                    outputDir.mkdirs()
                }
                val destFrameworkFile = File(outputDir, fullFrameworkName)
                // The old copy is removed first so that files missing from the new framework do
                // not remain. The overwrite flag alone only replaces files that have the same
                // name.
                if (destFrameworkFile.exists()) {
                    destFrameworkFile.deleteRecursively()
                }
                frameworkFile.copyRecursively(destFrameworkFile, overwrite = true)

                val readmeFile = File(project.projectDir, "README.md")
                // The module's README is copied when it exists; otherwise a one-line heading with
                // the framework name is written.
                if (readmeFile.exists()) {
                    readmeFile.copyTo(File(outputDir, "README.md"), overwrite = true)
                } else File(outputDir, "README.md").writeText("# $frameworkName")

                val devSpec = BinSpecModel().apply {
                    name = frameworkName
                    version = devVersion
                    publicHeaders = listOf("$fullFrameworkName/Headers")
                    products = listOf(fullFrameworkName)
                }
                // serializeNulls keeps every field in the JSON, so a null release version is
                // written as null rather than dropped.
                val devSpecContent = GsonBuilder().serializeNulls().setPrettyPrinting().create().toJson(devSpec)
                File(outputDir, "$frameworkName.dev.binspec.json").writeText(devSpecContent)
                // The dev upload script is generated without a registry or credentials.
                config.genUploadScript(frameworkName, false, null)
                if (isUseDebug) return@doLast

                val releaseSpec = BinSpecModel().apply {
                    name = frameworkName
                    version = releaseVersion
                    publicHeaders = listOf("$fullFrameworkName/Headers")
                    products = listOf(fullFrameworkName)
                }
                val releaseSpecContent = GsonBuilder().serializeNulls().setPrettyPrinting().create().toJson(releaseSpec)
                File(outputDir, "$frameworkName.binspec.json").writeText(releaseSpecContent)

                val registry = project.getProperties("box_registry")
                // Without a registry, only a console message is printed and no release upload
                // script is created. Username and password may still be null when a registry
                // exists.
                if (registry.isNullOrEmpty()) "未配置 Box 组件正式版发布 Registry，无法生成 Release 上传脚本！！".run {
                    println(this)
                } else config.genUploadScript(
                    frameworkName, true, registry,
                    project.getProperties("box_username"),
                    project.getProperties("box_password")
                )
            }
        }

    }
}
