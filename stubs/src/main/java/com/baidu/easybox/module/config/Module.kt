/*
 * Stand-in for the EasyBox library's module description, which is not served. The plugins only
 * cast to it and hand it to Gradle as a dependency notation, which Gradle reads as
 * "group:name:version".
 */
package com.baidu.easybox.module.config

class Module(val group: String, val name: String, val version: String) : CharSequence by "$group:$name:$version" {
    override fun toString() = "$group:$name:$version"
}
