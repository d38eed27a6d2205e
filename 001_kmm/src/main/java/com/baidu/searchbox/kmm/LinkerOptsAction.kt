/*
 * Clears each binary's linker options, then adds -framework and -F flags for every cached
 * framework with a local path, skipping those without.
 */
package com.baidu.searchbox.kmm

import java.io.File

import org.gradle.api.Action
import org.jetbrains.kotlin.gradle.plugin.mpp.NativeBinary

class LinkerOptsAction(private val plugin: EasyBoxKMMPlugin) : Action<NativeBinary> {

    override fun execute(binary: NativeBinary) {
        binary.linkerOpts.clear()
        plugin.frameworkPaths.forEach { (name, cached) ->
            cached.localPath?.let {
                binary.linkerOpts("-framework", name, "-F${File(plugin.workDir, it).parentFile.absolutePath}")
            }
        }
    }
}
