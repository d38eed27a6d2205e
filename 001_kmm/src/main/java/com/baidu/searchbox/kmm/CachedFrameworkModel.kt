/*
 * Records a cached framework's name, version and location; whether it exists is checked against a
 * work directory the caller supplies.
 */
package com.baidu.searchbox.kmm

import java.io.File

data class CachedFrameworkModel(
    val frameworkName: String,
    val version: String,
    var localPath: String? = null,
    var defPath: String? = null,
    var registry: String? = null,
    var packageName: String? = null
) {
    /**
     * A null localPath yields false.
     */
    fun isFrameworkExisted(workDir: File): Boolean {
        return localPath?.let {
            val frameworkFile = File(workDir, it)
            return frameworkFile.exists()
        } ?: false
    }
}
