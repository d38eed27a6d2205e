/*
 * Function object that applies LinkerOptsAction to every binary in the container, including
 * binaries added after this runs.
 */
package com.baidu.searchbox.kmm

import org.jetbrains.kotlin.gradle.dsl.KotlinNativeBinaryContainer
import org.jetbrains.kotlin.gradle.plugin.mpp.KotlinNativeTarget

class InteropBinariesLambda(private val target: KotlinNativeTarget, private val plugin: EasyBoxKMMPlugin) : (KotlinNativeBinaryContainer) -> Unit {

    override fun invoke(binaries: KotlinNativeBinaryContainer) {
        binaries.all(LinkerOptsAction(plugin))
    }
}
