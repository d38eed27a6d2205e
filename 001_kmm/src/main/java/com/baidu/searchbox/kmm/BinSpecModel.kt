/*
 * Maps a JSON package spec to and from Kotlin with Gson, turning snake_case keys into properties;
 * since every parameter has a default, keys missing from the input keep those defaults.
 */
package com.baidu.searchbox.kmm

import com.google.gson.annotations.SerializedName

/**
 * Only mode, invadesXcodeproj, readme and platforms have non-null defaults; the other fields stay
 * null when absent.
 */
data class BinSpecModel(
    @SerializedName("mode")
    var mode: String = "binary",
    @SerializedName("invades_xcodeproj")
    var invadesXcodeproj: Boolean = true,
    @SerializedName("name")
    var name: String? = null,
    @SerializedName("description")
    var description: String? = null,
    @SerializedName("version")
    var version: String? = null,
    @SerializedName("readme")
    var readme: String = "README.md",
    @SerializedName("platforms")
    var platforms: Platforms = Platforms("9.0"),
    @SerializedName("public_headers")
    var publicHeaders: List<String>? = null,
    @SerializedName("vendored_dependencies")
    var dependencies: Map<String, Dependencies>? = null,
    @SerializedName("global_resources")
    var globalResources: List<Any>? = null,
    @SerializedName("products")
    var products: List<String>? = null,
    @SerializedName("accessories")
    var accessories: Accessories? = null
) {

    /**
     * Its version comes from the versionstamp key.
     */
    data class Dependencies(
        @SerializedName("versionstamp")
        var version: String? = null,
    )

    data class Platforms(
        @SerializedName("ios")
        var ios: String? = null,
    )

    class Accessories

}
