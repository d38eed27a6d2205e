/*
 * Build helpers for Kotlin Multiplatform modules. Dependency helpers resolve a dotted string
 * through the root project's "ext" properties into a Module, so KMMProjectConfig.rootProj must be
 * set before they run. The iOS setup makes static framework binaries for the "ios" target, and for
 * iosArm32 and iosArm64 when those exist.
 */
package com.baidu.searchbox.kmm

import com.baidu.easybox.module.config.Module
import org.gradle.api.Project
import org.gradle.api.plugins.ExtraPropertiesExtension
import org.gradle.kotlin.dsl.extra
import org.gradle.kotlin.dsl.get
import org.jetbrains.kotlin.gradle.dsl.KotlinMultiplatformExtension
import org.jetbrains.kotlin.gradle.plugin.KotlinDependencyHandler
import org.jetbrains.kotlin.gradle.plugin.mpp.KotlinNativeTarget

//region ---------------- Util ------------------
/**
 * 用于获取依赖项，如果 dep 实际是一个 Map 或者 List， 那么该方法会抛出
 */
fun KotlinDependencyHandler.implementationDep(dep: String) {
    // Each dot-separated segment is one lookup: "libs.core" reads ext["libs"], then ["core"] of
    // that map. The result is cast to Module.
    implementation(dep.toDep(KMMProjectConfig.rootProj.extensions.getByName("ext")))
}

fun KotlinDependencyHandler.compileOnlyDep(dep: String) {
    compileOnly(dep.toDep(KMMProjectConfig.rootProj.extensions.getByName("ext")))
}


fun Project.setFrameworkName(frameworkName: String) {
    val kotlin = (extensions.getByName("kotlin") as KotlinMultiplatformExtension)
    // A missing "ios" target throws here. The device targets are optional and are skipped when
    // absent.
    kotlin.targets.let { targets ->
        configIOSTarget(targets["ios"] as KotlinNativeTarget, frameworkName)
        (targets.findByName("iosArm32") as? KotlinNativeTarget)?.let { configIOSTarget(it, frameworkName) }
        (targets.findByName("iosArm64") as? KotlinNativeTarget)?.let { configIOSTarget(it, frameworkName) }
    }
}

/**
 * 是否将源码打进 AAR 包中，与 [packSourceJarInAAR] 对应
 */
var KotlinMultiplatformExtension.packSourceCodeInAAR: Boolean
    get() = KMMProjectConfig.packSourceJarInAAR
    set(value) {
        // The value is stored in KMMProjectConfig rather than on this extension, so every caller
        // reads the same flag.
        KMMProjectConfig.packSourceJarInAAR = value
    }

/**
 * 便捷获取 [KotlinMultiplatformExtension]
 */
val Project.multiplatformExtension: KotlinMultiplatformExtension
    get() = project.extensions.getByType(KotlinMultiplatformExtension::class.java)

//endregion

/*
private functions
 */
private fun String.toDep(rootMap: Any): Module {
    val split = split('.')
    var map: Any? = rootMap
    split.forEach {
        // A value that is neither extension nor map is carried through unchanged, so the remaining
        // segments are ignored. A missing map key leaves null, which fails the cast to Module.
        map = when(map) {
            is ExtraPropertiesExtension -> (map as? ExtraPropertiesExtension)?.get(it)
            is Map<*, *> -> (map as? Map<*, *>)?.get(it)
            else -> map
        }
    }
    return map as Module
}

private fun configIOSTarget(target: KotlinNativeTarget, frameworkName: String) {
    with(target) {
        binaries {
            framework {
                baseName = frameworkName
                isStatic = true
                transitiveExport = false
            }
        }
    }
    // The name is also recorded under "frameworkName" in the target's project extras.
    target.project.extra["frameworkName"] = frameworkName
}
