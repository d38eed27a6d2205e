package com.baidu.searchbox.kmm

import com.android.build.gradle.internal.dsl.DefaultConfig
import org.gradle.api.Action
import org.gradle.api.plugins.ExtraPropertiesExtension

class SdkVersionAction(private val projExt: ExtraPropertiesExtension) : Action<DefaultConfig> {
    override fun execute(rawConfig: DefaultConfig) {
        projExt.safeGet("minSdkVersion")?.let {
            rawConfig.minSdkVersion(it.toString().toInt())
        } ?: rawConfig.minSdkVersion(23)

        projExt.safeGet("targetSdkVersion")?.let {
            rawConfig.targetSdkVersion(it.toString().toInt())
        } ?: rawConfig.targetSdkVersion(30)

    }
}
