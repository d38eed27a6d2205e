/*
 * Configures an exec spec to run boxw --version, sending its standard output to dummyOutput.
 */
package com.baidu.searchbox.kmm

import org.gradle.api.Action
import org.gradle.process.ExecSpec

object CheckEasyBoxExecAction : Action<ExecSpec> {

    override fun execute(exec: ExecSpec) {
        exec.commandLine("boxw", "--version")
        exec.standardOutput = dummyOutput
    }
}
