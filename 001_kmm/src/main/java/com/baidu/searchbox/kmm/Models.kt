/*
 * Builds registry URLs by placing one name into a shared template. Also compares an interop config
 * with a cached framework model.
 */
package com.baidu.searchbox.kmm

private const val REGISTRY_TMPL = "http://repo-%s-ios.artifacts.example/repository/release"

val registryPublicBos = String.format(REGISTRY_TMPL, "public")
val registryBaiduAppBos = String.format(REGISTRY_TMPL, "baiduboxapp")
val registryBaiduEduBos = String.format(REGISTRY_TMPL, "baiduedu")
val registryBaiduHeathBos = String.format(REGISTRY_TMPL, "baiduheath")
val registryHaokanBos = String.format(REGISTRY_TMPL, "haokan")
val registryQuanminBos = String.format(REGISTRY_TMPL, "quanmin")
val registryTiebaBos = String.format(REGISTRY_TMPL, "tieba")
val registryInnovationBos = String.format(REGISTRY_TMPL, "innovation")

/**
 * The result is true only when the framework name, version and registry all match. Any other
 * fields are not compared.
 */
fun InteropConfig.isBasicInfoSame(cached: CachedFrameworkModel) =
        frameworkName == cached.frameworkName
                && version == cached.version
                && registry == cached.registry
