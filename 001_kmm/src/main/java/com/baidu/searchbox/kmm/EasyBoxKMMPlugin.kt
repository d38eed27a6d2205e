/*
 * Adds a Gradle plugin that, once the Kotlin Multiplatform plugin is present, registers an
 * "easybox" extension and, after the project is evaluated, installs the declared frameworks into a
 * work folder with the box command line tool. It then writes an Objective-C def file for each
 * framework and wires cinterops and linker options into the iOS targets. The steps share
 * frameworkPaths, a cache from framework name to model that is read from config.json, pruned of
 * frameworks no longer declared, filled by installs and def generation, and written back. The
 * steps must run in that order within one evaluation callback.
 */
package com.baidu.searchbox.kmm

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.io.File
import java.lang.reflect.Type
import java.util.concurrent.ConcurrentHashMap
import org.apache.commons.io.FileUtils
import org.gradle.api.Plugin
import org.gradle.api.Project
import org.gradle.internal.os.OperatingSystem
import org.jetbrains.kotlin.gradle.dsl.KotlinMultiplatformExtension
import org.jetbrains.kotlin.gradle.plugin.mpp.KotlinNativeTarget

class EasyBoxKMMPlugin: Plugin<Project> {

    /**
     * Assigned only inside the kotlin-multiplatform callback; every sync step reads it, so none of
     * them may run before that callback.
     */
    lateinit var boxExtension: EasyBoxKMMExtension
    lateinit var currentProject: Project

    /**
     * Cache keyed by framework name; it survives across builds only through config.json in
     * workDir.
     */
    val frameworkPaths = ConcurrentHashMap<String, CachedFrameworkModel>()

    /**
     * Lazy so that currentProject is already set by apply before the folder is resolved.
     */
    internal val workDir by lazy {
        File(currentProject.projectDir, interopDirName)
    }

    private val configFile by lazy {
        File(workDir, "config.json")
    }

    /**
     * Stays false until checkEasyBox sees the tool exit normally; it gates installing, def
     * generation and iOS target setup.
     */
    private var isEasyBoxInstalled = false

    override fun apply(project: Project) {
        currentProject = project

        // withPlugin runs the action at once if the plugin is already applied, or later when it
        // is, so the order in which plugins are applied does not matter.
        project.pluginManager.withPlugin("kotlin-multiplatform") {
            boxExtension = EasyBoxKMMExtension(project)
            project.extensions.add("easybox", boxExtension)
            createSyncTask(project, boxExtension)
        }

    }

    internal fun createSyncTask(project: Project, boxExtension: EasyBoxKMMExtension) {
        // Deferred until the build script has been evaluated, so the values set in the easybox
        // block are visible here.
        project.whenEvaluated {

            // Any build that requests a clean task skips the whole sync, leaving the cache and
            // workDir untouched.
            if (project.gradle.startParameter.taskNames.contains("clean")) {
                return@whenEvaluated
            }

            if (!OperatingSystem.current().isMacOsX) {
                println("非 macOS 不支持与 EasyBox 组件交互！")
                return@whenEvaluated
            }

            if (boxExtension.packageName == null) {
                // group is used only when it is a String; otherwise packageName stays null and the
                // check below throws.
                boxExtension.packageName = this.group as? String
            }

            if (boxExtension.packageName == "null" || boxExtension.packageName.isNullOrEmpty()) {
                throw IllegalStateException("请设置 packageName 或 group！")
            }

            loadConfigFile()
            cleanInvalidInterop()
            prepareInterop()

            // When no frameworks are declared, prepareInterop returns before checking the tool, so
            // no targets are configured, but the save below still persists the pruned cache.
            if (isEasyBoxInstalled) {
                setIOSTargets()
            }

            saveConfigFile()

        }
    }

    /**
     * Keys are gathered first and removed in a second pass. For a dropped framework cached at
     * "x/Foo.framework", the def file and the whole workDir/x folder are deleted.
     */
    private fun cleanInvalidInterop() {
        val keysToBeDelete = mutableListOf<String>()
        frameworkPaths.keys.forEach {
            if (!boxExtension.boxFrameworks.names.contains(it)) {
                keysToBeDelete.add(it)
            }
        }
        keysToBeDelete.forEach {
            // A key already missing from the map is skipped.
            val cachedInfo = frameworkPaths[it] ?: return@forEach
            cachedInfo.defPath?.let { defPath -> File(workDir, defPath).delete() }
            cachedInfo.localPath?.let { localPath -> File(workDir, localPath).parentFile?.deleteRecursively() }
            frameworkPaths.remove(it)
        }
    }

    private fun prepareInterop() {
        if (boxExtension.boxFrameworks.isEmpty()) {
            return
        }
        if (!workDir.exists()) {
            workDir.mkdir()
        }
        checkEasyBox()
        if (!isEasyBoxInstalled) {
            println("未安装 EasyBox 不执行 cinterop 任务！")
            return
        }
        downloadFrameworks()
        generateDefFile()
    }

    private fun checkEasyBox() {
        try {
            // A normal exit of the EasyBox command line tool means it is installed
            currentProject.exec {
                commandLine("box", "--version")
            }.assertNormalExitValue()
            isEasyBoxInstalled = true
        } catch (e: Exception) {
            isEasyBoxInstalled = false
        }
    }

    /**
     * A framework is installed again unless its cache entry matches per isBasicInfoSame and its
     * bundle still exists under workDir.
     */
    private fun downloadFrameworks() {
        for (config in boxExtension.boxFrameworks) {
            val cached = frameworkPaths[config.frameworkName]
            if (cached != null) {
                if (config.isBasicInfoSame(cached) && cached.isFrameworkExisted(workDir)) {
                    continue
                }
            }

            // For frameworkName Foo and version 1.2 this runs "box lfs install Foo --version=1.2"
            // in workDir; registry arguments are appended only for a non-empty registry.
            val paramsList = mutableListOf(
                "lfs", "install",
                config.frameworkName, "--version=${config.version}",
            )
            config.registry?.let {
                if (it.isNotEmpty()) {
                    paramsList.add("--registry=${config.registry}")
                    paramsList.add("--registry-protocol=${config.registryProtocol}")
                    paramsList.add("--username=${config.username}")
                    paramsList.add("--password=${config.password}")
                }
            }

            try {
                currentProject.exec {
                    workingDir = workDir
                    commandLine(listOf("box") + paramsList)
                }
                // After the install, the whole workDir is searched for "Foo.framework" and the
                // first hit is stored relative to workDir; with no hit, no cache entry is written
                // for this framework.
                val fullPathList = mutableListOf<String>()
                val needToFind = "${config.frameworkName}.framework"
                searchFolder(
                    folderPath = workDir.absolutePath,
                    targetFileName = needToFind,
                    fullPathList = fullPathList
                )
                if (fullPathList.isNotEmpty()) {
                    val fullPath = fullPathList.first()
                    val localPath = File(fullPath).relativeTo(workDir).path
                    frameworkPaths[config.frameworkName] =
                        CachedFrameworkModel(config.frameworkName, config.version, localPath).apply {
                            config.registry?.let {
                                if (it.isNotEmpty()) {
                                    this.registry = config.registry
                                }
                            }
                        }
                }

            } catch (e: Exception) {
                // A failed install or search is printed and the loop moves on to the next
                // framework.
                e.printStackTrace()
            }
        }
    }

    private fun generateDefFile() {
        val defsDir = File(workDir, "defs")
        if (defsDir.exists().not()) {
            defsDir.mkdir()
        }
        for (config in boxExtension.boxFrameworks) {
            val frameworkName = config.frameworkName
            // With packageName "com.example" and framework "Foo", the file reads "package =
            // com.example.foo" and "modules = Foo".
            val defContent = """
        language = Objective-C
        package = ${boxExtension.packageName}.${frameworkName.toLowerCase()}
        modules = $frameworkName
        """.trimIndent()
            val targetFile = File(defsDir, "${config.frameworkName}.def")
            if (targetFile.exists()) {
                // An existing def file is kept only while the cached packageName equals the
                // current one; a changed packageName forces a rewrite.
                if (boxExtension.packageName == frameworkPaths[frameworkName]?.packageName) {
                    continue
                }
                targetFile.delete()
                targetFile.createNewFile()
            }
            targetFile.writeText(defContent)
            // A framework that is not in frameworkPaths still gets a def file, but its path is not
            // recorded, so no cinterop uses it.
            frameworkPaths[frameworkName]?.defPath = targetFile.relativeTo(workDir).path
            frameworkPaths[frameworkName]?.packageName = boxExtension.packageName
        }
    }

    /**
     * Any missing file or read or parse failure is swallowed, so the first build starts with an
     * empty cache; loaded entries are merged into the map.
     */
    private fun loadConfigFile() {
        runCatching {
            val json = FileUtils.readFileToString(configFile)
            val type: Type = object : TypeToken<Map<String, CachedFrameworkModel>>() {}.type
            val cachedMap = Gson().fromJson<Map<String, CachedFrameworkModel>>(json, type)
            for ((key, value) in cachedMap) {
                frameworkPaths[key] = value
            }
        }
    }

    private fun saveConfigFile() {
        runCatching {
            // An empty cache deletes the file, so entries pruned in this build do not come back on
            // the next load.
            if (frameworkPaths.isEmpty()) {
                FileUtils.deleteQuietly(configFile)
            } else {
                FileUtils.write(configFile, Gson().toJson(frameworkPaths))
            }
        }
    }

    private fun setIOSTargets() {
        // Assumes the multiplatform extension is registered under the name "kotlin".
        val kotlin = currentProject.extensions.getByName("kotlin") as KotlinMultiplatformExtension
        val iosTargets = mutableListOf<KotlinNativeTarget>()
        with (kotlin.targets) {
            // Only these three target names are looked at; a name that is absent or is not a
            // native target is skipped, so each present iOS target gets a cinterop per cached
            // framework and its binaries the matching linker options.
            for (name in listOf("ios", "iosArm32", "iosArm64")) {
                val target = findByName(name) as? KotlinNativeTarget ?: continue
                iosTargets.add(target)
            }
        }

        iosTargets.forEach {
            // The main compilation and the binaries of each target are configured by actions that
            // receive both the target and this plugin.
            it.compilations.getByName("main", InteropFrameworksAction(it, this))
            it.binaries(InteropBinariesLambda(it, this))
        }
    }

    /**
     * walkTopDown visits nested folders too, so a matching name at any depth is collected, in walk
     * order.
     */
    private fun searchFolder(folderPath: String, targetFileName: String, fullPathList: MutableList<String>) {
        File(folderPath).walkTopDown().filter { it.name == targetFileName }.forEach { fullPathList.add(it.absolutePath) }
    }

    private fun configInterop(target: KotlinNativeTarget) {
        val mainCompilation = target.compilations.getByName("main")
        mainCompilation.cinterops.run {
            // defFile holds one value, so each cached def file gets a cinterop of its own.
            frameworkPaths.values.forEach { cached ->
                val defFile = File(workDir, cached.defPath ?: return@forEach)
                this.create(cached.frameworkName) {
                    // Every cached framework adds the folder holding it as a -F search path, so
                    // headers from all frameworks are visible to each cinterop.
                    frameworkPaths.values.forEach {
                        this.extraOpts("-compiler-option", "-F${File("${workDir}/${it.localPath}").parent}")
                    }
                    this.defFile(defFile)
                }
            }
        }
        target.binaries {
            framework {
                frameworkPaths.values.forEach {
                    this.linkerOpts("-F${File("${workDir}/${it.localPath}").parent}")
                }
            }

        }
    }

}
