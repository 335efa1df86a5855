/*
 * Turns a raw configuration map into three consent group item themes: active, inactive and forced
 * active. Each theme is parsed from its nested map when the object is built.
 */
package com.velrotor.hybrid.module.consent

import com.velrotor.core.Core

data class ConsentGroupItemStates(private val map: Map<String, Any?>) {
    /**
     * The casts fail at construction if a state value is present but not a map.
     */
    val activeState = mapToState(map["active"] as Map<String, Any?>?)
    val inactiveState = mapToState(map["inactive"] as Map<String, Any?>?)
    val forcedActive = mapToState(map["forcedActive"] as Map<String, Any?>?)

    private fun mapToState(map: Map<String, Any?>?): ConsentGroupItemStateTheme {

        // A null or empty state is logged and parsed as empty, giving null colors and empty font
        // maps.
        val myMap = if (map.isNullOrEmpty()) {
            Core.log("Error: Missing state values for consentGroupItem, defaulting to empty values")
            emptyMap<String, Any?>()
        } else {
            map
        }

        // Missing background or switch maps default to empty, so their body, stroke and thumb
        // values become null.
        val bkgMap = myMap["background"] as Map<String, Any?>? ?: emptyMap()
        val switchMap = myMap["switch"] as Map<String, Any?>? ?: emptyMap()

        return ConsentGroupItemStateTheme(
            myMap["iconColor"] as String?,
            ConsentGroupItemStateTheme.BodyAndStroke(
                bkgMap["body"] as String?,
                bkgMap["stroke"] as String?
            ),
            ConsentGroupItemStateTheme.BodyAndStroke(
                switchMap["body"] as String?,
                switchMap["stroke"] as String?
            ),
            switchMap["thumb"] as String?,
            myMap["headerFont"] as Map<String, String>? ?: emptyMap(),
            myMap["subHeaderFont"] as Map<String, String>? ?: emptyMap()
        )
    }
}
