/*
 * Describes one framework to fetch, with its version and registry access; getName returns
 * frameworkName, which names the entry.
 */
package com.baidu.searchbox.kmm

import org.gradle.api.Named

data class InteropConfig (
        val frameworkName: String,
        val version: String,
        val registry: String? = null,
        val registryProtocol: String? = "bos",
        val username: String? = "ci-user",
        val password: String? = "PASSWORD_PLACEHOLDER"
): Named {
    override fun getName(): String = frameworkName
}
