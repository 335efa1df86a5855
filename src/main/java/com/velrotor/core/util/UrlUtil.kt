package com.velrotor.core.util

import io.ktor.http.encodeURLParameter

/**
 * Each key and value is encoded separately, so '&' and '=' inside them cannot split pairs; an
 * empty map yields an empty string.
 */
object UrlUtil {
    /**
     * Translates a string map to query string format by encoding all keys and values, connecting each key to its value with the '=' separator and finally joining these strings by '&'.
     * Example: mapOf("KEY" to "VALUE", "KEY2" to "value2") -> "KEY=VALUE&KEY2=value2"
     */
    fun mapAsQueryString(map: Map<String, String>) = map.map { (key, value) ->
        "${key.encodeURLParameter()}=${value.encodeURLParameter()}"
    }.joinToString("&")
}
