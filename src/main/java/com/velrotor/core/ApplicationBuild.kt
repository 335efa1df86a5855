/*
 * Builds both parameter maps once, at construction, so later changes in values never reach them,
 * while vlPlatform and isDebugEnabled read values on every access; each query string is rebuilt
 * from its map on every read.
 */
package com.velrotor.core

import com.velrotor.core.util.UrlUtil

/**
 * Turns the build values into the parameters every endpoint is given, and holds the push token.
 */
class ApplicationBuild(private val values: ApplicationBuildValues) {
    val vlPlatform: String get() = values.vlPlatform
    val isDebugEnabled: Boolean get() = values.debugBuild
    var appToken: String? = null

    val modularVlParametersMap: Map<String, String> = mapOf(
        "vl_platform" to values.vlPlatform,
        "vl_app_id" to values.vlModularAppId,
        "vl_app_version" to values.vlAppVersion,
    )
    /**
     * Map addition keeps the modular entries first and appends vl_bundle_id.
     */
    val allVlParametersMap: Map<String, String> = modularVlParametersMap + mapOf(
        "vl_bundle_id" to values.vlAppId,
    )
    val allVlParametersUrlQuery: String get() = UrlUtil.mapAsQueryString(allVlParametersMap)
    val modularVlParametersUrlQuery: String get() = UrlUtil.mapAsQueryString(modularVlParametersMap)
}
