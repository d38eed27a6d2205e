/*
 * Gradle extension where build scripts declare box frameworks: each box call appends an
 * InteropConfig to a container created from the project, and other code reads them through
 * boxFrameworks.
 */
package com.baidu.searchbox.kmm

import org.gradle.api.NamedDomainObjectContainer
import org.gradle.api.NamedDomainObjectSet
import org.gradle.api.Project

open class EasyBoxKMMExtension(project: Project) {
    var packageName: String? = null

    private val _boxFrameworks: NamedDomainObjectContainer<InteropConfig> = project.container(InteropConfig::class.java)
    val boxFrameworks: NamedDomainObjectSet<InteropConfig>  get() = _boxFrameworks

    fun box(frameworkName: String, version: String, registry: String? = null) {
        this._boxFrameworks.add(InteropConfig(frameworkName, version, registry))
    }
}
