/*
 * Sets an Android default config's min and target SDK versions from Gradle extra properties, using
 * 23 and 30 when safeGet yields null.
 */
package com.baidu.searchbox.kmm

import com.android.build.gradle.internal.dsl.DefaultConfig
import org.gradle.api.Action
import org.gradle.api.plugins.ExtraPropertiesExtension

class SdkVersionAction(private val projExt: ExtraPropertiesExtension) : Action<DefaultConfig> {
    override fun execute(defaultConfig: DefaultConfig) {
        // Going through toString before toInt accepts both "21" and 21. Non-numeric text throws
        // NumberFormatException rather than falling back.
        projExt.safeGet("minSdkVersion")?.let {
            defaultConfig.minSdkVersion(it.toString().toInt())
        } ?: defaultConfig.minSdkVersion(23)

        projExt.safeGet("targetSdkVersion")?.let {
            defaultConfig.targetSdkVersion(it.toString().toInt())
        } ?: defaultConfig.targetSdkVersion(30)

    }
}
