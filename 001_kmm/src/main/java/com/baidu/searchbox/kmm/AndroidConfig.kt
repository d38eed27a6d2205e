/*
 * Configures the Android library extension from the root project's extra properties. The compile
 * SDK falls back to 30 when it is not set, while the min and target SDK are applied only when
 * present. Java source and target compatibility are fixed at 1.8.
 */
package com.baidu.searchbox.kmm

import com.android.build.gradle.LibraryExtension
import org.gradle.api.JavaVersion
import org.gradle.api.Project
import org.gradle.kotlin.dsl.get

internal class AndroidConfig(private val project: Project) : (LibraryExtension) -> Unit {
    override fun invoke(android: LibraryExtension) {
        val rootProject = project.rootProject
        val projExt = rootProject.ext
        val compileSdk = projExt.safeGet("compileSdkVersion")?.toString()?.toInt() ?: 30
        android.apply {
            compileSdkVersion(compileSdk)
            // The manifest is read from src/androidMain, which matches the multiplatform
            // source-set layout, instead of from src/main.
            sourceSets["main"].manifest.srcFile("src/androidMain/AndroidManifest.xml")
            defaultConfig {
                projExt.safeGet("minSdkVersion")?.toString()?.toInt()?.let { minSdkVersion(it) }
                projExt.safeGet("targetSdkVersion")?.toString()?.toInt()?.let { targetSdkVersion(it) }
            }
            compileOptions {
                sourceCompatibility = JavaVersion.VERSION_1_8
                targetCompatibility = JavaVersion.VERSION_1_8
            }
        }
    }
}
