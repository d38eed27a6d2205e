/*
 * For each native compilation, rebuilds its cinterops so there is one entry per plugin
 * frameworkPaths item, each configured by InteropDefAction.
 */
package com.baidu.searchbox.kmm

import org.gradle.api.Action
import org.jetbrains.kotlin.gradle.plugin.mpp.KotlinNativeCompilation
import org.jetbrains.kotlin.gradle.plugin.mpp.KotlinNativeTarget

class InteropFrameworksAction(private val target: KotlinNativeTarget,
                              val plugin: EasyBoxKMMPlugin) : Action<KotlinNativeCompilation> {

    override fun execute(compilation: KotlinNativeCompilation) {
        // Clearing first means a rerun cannot hit a duplicate-name create.
        compilation.cinterops.clear()
        plugin.frameworkPaths.forEach { (name, cached) ->
            compilation.cinterops.create(name, InteropDefAction(name, cached, this, compilation))
        }
    }
}
