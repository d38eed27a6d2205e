/*
 * A Gradle plugin that turns a project into a Kotlin Multiplatform Android library with iOS
 * framework output and Maven publishing. apply stores the project in companion fields and applies
 * the multiplatform, Android library and maven-publish plugins. It then picks release mode only
 * when both kmmRelease and KMM_MODULE_VERSION are non-empty, and dev mode otherwise. That mode,
 * together with the requested task names, decides which iOS targets are created. The chosen
 * version is set on publications right away and again after evaluation. apply also registers
 * buildBoxFramework, whose action calls back into genUploadScript, and makes clean remove the
 * framework output and interop directories.
 */
package com.baidu.searchbox.kmm

import java.io.File
import org.gradle.api.Plugin
import org.gradle.api.Project
import org.gradle.api.tasks.Delete
import org.gradle.kotlin.dsl.getByName
import org.gradle.kotlin.dsl.getting
import org.gradle.kotlin.dsl.invoke

const val interopDirName = ".box-interop/"
private val fatBuildTaskName = "buildBoxFramework"
private val keyFrameworkName = "frameworkName"
private val readmeName = "README.md"
/**
 * Header for every upload script, which exits with -1 unless `which box` finds an existing file.
 * ${'$'} produces a literal dollar sign inside the raw string, so the shell expands these
 * variables, not Kotlin.
 */
internal val initScript = """
#!/bin/bash

BOX_CHECK=${'$'}(which box)
if [ ! -n "${'$'}BOX_CHECK" ] || [ ! -f "${'$'}BOX_CHECK" ]; then
    echo "EasyBox not installed，please install!"
    exit -1
fi


""".trimStart()

class KMMProjectConfig : Plugin<Project> {

    companion object {

        // the current project
        lateinit var currentProject: Project
        lateinit var rootProj: Project

        internal var packSourceJarInAAR = false // when false, the Android sources jar tasks are disabled
    }

    // for framework some export config
    internal lateinit var frameworkOutputDir: File
    private lateinit var interopDir: File

    override fun apply(project: Project) {
        currentProject = project
        rootProj = project.rootProject
        this.frameworkOutputDir = File(project.buildDir, "outputs/box-frameworks")
        this.interopDir = File(project.projectDir, interopDirName)

        with(project.plugins) {
            apply("org.jetbrains.kotlin.multiplatform")
            apply("com.android.library")
            apply("org.gradle.maven-publish")
        }

        // This reads the tasks named on the command line, so extra iOS targets appear when
        // buildBoxFramework is requested, even in dev mode.
        val isBoxFatFramework = project.gradle.startParameter.taskNames.contains(fatBuildTaskName)

        val devVersion = project.makeDevVersion()
        val moduleVersion = project.getProperties("KMM_MODULE_VERSION")
        val kmmRelease = project.getProperties("kmmRelease")
        // Either property missing or empty falls back to the dev version, so the moduleVersion!!
        // below only runs when moduleVersion is non-empty.
        val isUseDebug = kmmRelease.isNullOrEmpty() || moduleVersion.isNullOrEmpty()
        updateArtifactVersion(project, if (isUseDebug) devVersion else moduleVersion!!)
        project.group = project.getProperties("KMM_MAVEN_PUB_GROUP").toString()

        project.configKotlin {
            android {
                publishLibraryVariants("release")
            }

            // the "ios" target follows the host CPU
            var x64Arch = false
            if (isARM64CPU) {
                iosSimulatorArm64("ios")
            } else {
                x64Arch = true
                iosX64("ios")
            }

            // support all platforms when building the fat framework or a release
            if (isBoxFatFramework || !isUseDebug) {
                // Adds the device targets, and the x64 simulator when the host lacks it, so the
                // fat framework can bundle more architectures.
                iosArm32()
                iosArm64()
                // x64 target already created on an x64 host
                if (!x64Arch) {
                    iosX64()
                }
            }

            // make all ios common
            sourceSets {
                val iosMain by getting
                // The device source sets exist only when their targets were added above, so the
                // lookups are guarded by the same condition; getting fails on a source set that
                // does not exist.
                if (isBoxFatFramework || !isUseDebug) {
                    val iosArm32Main by getting {
                        dependsOn(iosMain)
                    }
                    val iosArm64Main by getting {
                        dependsOn(iosMain)
                    }
                }
            }
        }

        project.configAndroid(AndroidConfig(project))
        // custom maven publish output directories
        val username = project.getProperties("kmm_repository_username")
        val password = project.getProperties("kmm_repository_password")
        // The same credentials are used for both the debug and the release repository.
        project.publishing(PublishingConfig(project, username, password))

        // build framework
        project.tasks.register(fatBuildTaskName, FatFrameworkTaskAction(this, project, devVersion, isUseDebug, moduleVersion))

        // reset all during gradle clean
        project.tasks.getByName<Delete>("clean") {
            // Runs before the regular clean action and wipes this plugin's own output and interop
            // folders.
            doFirst {
                delete(frameworkOutputDir)
                delete(interopDir)
            }
            // Registered while clean is configured. It disables the Android sources-jar tasks
            // unless packSourceJarInAAR is set, and reapplies the version so that publications
            // created later in evaluation also receive it.
            project.afterEvaluate {
                if (!packSourceJarInAAR) {
                    tasks.findByName("androidReleaseSourcesJar")?.enabled = false
                    tasks.findByName("androidDebugSourcesJar")?.enabled = false
                }
                updateArtifactVersion(this, if (isUseDebug) devVersion else moduleVersion!!)
            }
        }

    }

    private fun updateArtifactVersion(targetProject: Project, targetVersion: String) {
        targetProject.publishing(ArtifactVersionUpdate(targetProject, targetVersion))
    }

    // Writes upload_dev.sh or upload_release.sh in frameworkOutputDir. The file is made
    // executable, the box-check header is appended, and then this framework's command is appended
    // unless the file already contains it, so repeated builds do not repeat that command.
    fun genUploadScript(frameworkName: String, isRelease: Boolean, registry: String?, boxUploadUserName: String? = null, boxUploadPassword: String? = null) {
        val uploadScriptName = "upload_${if (isRelease) "release" else "dev"}.sh"
        val uploadFile = File(frameworkOutputDir, uploadScriptName)
        // createNewFile leaves an existing file untouched, so earlier content stays and is
        // appended to.
        uploadFile.createNewFile()
        // make it executable
        uploadFile.setExecutable(true)
        // init
        uploadFile.appendText(initScript)
        // add current task script
        val cmd = genUploadCommand(frameworkOutputDir, frameworkName, isRelease, registry, boxUploadUserName, boxUploadPassword)
        if (!uploadFile.readText().contains(cmd)) {
            uploadFile.appendText(cmd)
        }
    }
}
