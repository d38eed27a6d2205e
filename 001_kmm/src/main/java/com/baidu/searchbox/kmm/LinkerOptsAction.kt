package com.baidu.searchbox.kmm

import java.io.File

import org.gradle.api.Action
import org.jetbrains.kotlin.gradle.plugin.mpp.NativeBinary

class LinkerOptsAction(private val plugin: EasyBoxKMMPlugin) : Action<NativeBinary> {

    override fun execute(compilation: NativeBinary) {
        // Clearing first means linker options set elsewhere are dropped; only the cached
        // frameworks remain.
        compilation.linkerOpts.clear()
        plugin.frameworkPaths.forEach { (name, p) ->
            p.localPath?.let {
                compilation.linkerOpts("-framework", name, "-F${File(plugin.workDir, it).parentFile.absolutePath}")
            }
        }
    }
}
