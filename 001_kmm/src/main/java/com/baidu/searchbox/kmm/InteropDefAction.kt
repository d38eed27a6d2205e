/*
 * Configures one cinterop entry: its def file is defs/<name>.def under workDir, and a local path
 * adds framework compiler flags.
 */
package com.baidu.searchbox.kmm

import java.io.File

import org.gradle.api.Action
import org.jetbrains.kotlin.gradle.plugin.mpp.DefaultCInteropSettings
import org.jetbrains.kotlin.gradle.plugin.mpp.KotlinNativeCompilation

class InteropDefAction(private val frameworkName: String,
                       private val cached: CachedFrameworkModel,
                       private val parent: InteropFrameworksAction,
                       private val compilation: KotlinNativeCompilation) : Action<DefaultCInteropSettings> {

    override fun execute(settings: DefaultCInteropSettings) {
        settings.defFile = File(parent.plugin.workDir, "defs/$frameworkName.def")
        cached.localPath?.let {
            // For localPath libs/Foo.framework, -F gets the absolute path of workDir/libs, the
            // folder holding the bundle.
            settings.compilerOpts("-framework", frameworkName, "-F${File(parent.plugin.workDir, it).parentFile.absolutePath}")
        }
    }
}
