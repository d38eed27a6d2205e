package com.baidu.searchbox.kmm

import java.io.File
import java.nio.file.Files
import org.gradle.api.Project
import org.gradle.api.internal.project.ProjectInternal
import org.gradle.testfixtures.ProjectBuilder

/** An empty Kotlin/Native home, so the Kotlin plugin downloads nothing. */
private val nativeHome by lazy { Files.createTempDirectory("kotlin-native").toString() }

/** Evaluates [dir] with [script] as its build.gradle, as `gradle -Pname=value tasks…` would. */
fun evaluate(dir: File, script: String, vararg properties: Pair<String, String>, tasks: List<String> = emptyList()): Project {
    // trimIndent lets tests write scripts indented inside raw strings.
    File(dir, "build.gradle").writeText(script.trimIndent())
    val project = ProjectBuilder.builder().withProjectDir(dir).withName(dir.name).build()
    (properties.toList() + ("kotlin.native.home" to nativeHome)).forEach { (name, value) ->
        project.extensions.extraProperties[name] = value
    }
    // Set before evaluation so the plugins can see the requested tasks while configuring, as on
    // the command line.
    project.gradle.startParameter.setTaskNames(tasks)
    (project as ProjectInternal).evaluate()
    return project
}

/** Runs the task's own actions, not its dependencies. */
fun Project.runTask(name: String) = tasks.getByName(name).let { task -> task.actions.forEach { it.execute(task) } }

const val APPLY_KMM = "apply plugin: 'com.baidu.searchbox.kmm'"
