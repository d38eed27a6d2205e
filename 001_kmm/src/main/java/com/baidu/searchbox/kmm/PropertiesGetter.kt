/*
 * Looks up build properties, and keys in the root project's local.properties take precedence over
 * Gradle project properties.
 */
package com.baidu.searchbox.kmm

import java.io.File
import java.util.Properties
import org.gradle.api.Project

/**
 * This is loaded once, on first access. It stays empty when the file is absent.
 */
private val localProperties: Properties by lazy {
    val rootProj = KMMProjectConfig.rootProj
    val prop = Properties()
    if (File(rootProj.projectDir, "local.properties").exists()) {
        rootProj.file("local.properties").inputStream().use {
            prop.load(it)
        }
    }
    return@lazy prop
}

fun Project.getProperties(key: String): String? {
    // If the local key holds a non-String value, the result is null and the Gradle properties are
    // not consulted.
    return if (localProperties.containsKey(key)) {
        localProperties[key] as? String
    } else {
        properties[key] as? String
    }
}
