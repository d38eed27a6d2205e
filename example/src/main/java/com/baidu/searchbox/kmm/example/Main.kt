package com.baidu.searchbox.kmm.example

import java.io.File
import kotlin.system.exitProcess
import org.gradle.api.internal.project.ProjectInternal
import org.gradle.testfixtures.ProjectBuilder

/**
 * Does Gradle's part for a module that applies the plugins, as `gradle -Pname=value task…` would:
 * `<project dir> [-Pname=value …] [task …]`. The project's build.gradle is evaluated, then each
 * named task's actions run in order (not its dependencies).
 */
fun main(args: Array<String>) {
    // args[0] is the project directory. -P options may sit anywhere after it, and the remaining
    // arguments are task names, run in order.
    val (options, taskNames) = args.drop(1).partition { it.startsWith("-P") }
    try {
        val project = File(args[0]).absoluteFile.let { ProjectBuilder.builder().withProjectDir(it).withName(it.name).build() }
        options.map { it.removePrefix("-P") }.forEach {
            // Only the first '=' splits, so values may contain '='. "-Pflag" alone gives an empty
            // value.
            project.extensions.extraProperties[it.substringBefore("=")] = it.substringAfter("=", "")
        }
        // Set before evaluation so plugins see the requested tasks while configuring.
        project.gradle.startParameter.setTaskNames(taskNames)
        (project as ProjectInternal).evaluate()
        for (task in taskNames.map { project.tasks.getByName(it) }) {
            println("> Task ${task.path}")
            task.actions.forEach { it.execute(task) }
        }
    } catch (e: Exception) {
        // Gradle wraps script failures, so every message in the cause chain is printed.
        generateSequence<Throwable>(e) { it.cause }.forEach { System.err.println(it.message) }
        exitProcess(1)
    }
    exitProcess(0)
}
