/*
 * Configures an exec spec that runs boxw with paramsList as its arguments, starting in the
 * plugin's workDir and sending standard output to dummyOutput.
 */
package com.baidu.searchbox.kmm

import org.gradle.api.Action
import org.gradle.api.Project
import org.gradle.process.ExecSpec

class DownloadFrameworksExecAction(private val paramsList: List<String>,
                                   private val project: Project,
                                   private val plugin: EasyBoxKMMPlugin) : Action<ExecSpec> {

    override fun execute(exec: ExecSpec) {
        with(exec) {
            workingDir(plugin.workDir)
            commandLine("boxw")
            // Each list element is passed as one argument, with no shell splitting.
            args(paramsList)
            standardOutput = dummyOutput
        }
    }
}
