/*
 * Answers color, font and margin lookups from an in-memory cache built for one configuration map.
 * The cache is filled either by populateCache, which copies the map's own entries, or by
 * resolveTheme, which merges the requested keys on the configuration core's next clean loop before
 * calling back. Getters never fetch, so keys must be resolved first.
 */
package com.velrotor.core

import com.velrotor.core.util.ThemeColor
import com.velrotor.core.util.ThemeEnum
import com.velrotor.core.util.ThemeFont
import com.velrotor.core.util.ThemePadding

open class ThemeHelper(val configuration: Map<String, Any?>) : ThemeAccessor {

    /**
     * Values keep whatever type the configuration or merge produced, so each getter checks types
     * before use.
     */
    private val themeCache = mutableMapOf<String, Any?>()

    override fun resolveTheme(keys: List<String>, callback: () -> Unit) {
        // Nothing to merge, so the callback runs at once.
        if (keys.isEmpty()) {
            callback()
            return
        }
        Core.configurationCore.runOnNextCleanLoop {
            resolveThemeUnsafe(keys, callback)
        }
    }

    override fun resolveThemeEnum(keys: List<ThemeEnum>, callback: () -> Unit) {
        resolveTheme(keys.map { it.key }, callback)
    }

    /**
     * Merges right away instead of waiting for a clean loop; a null merge result adds nothing but
     * still calls back.
     */
    fun resolveThemeUnsafe(keys: List<String>, callback: () -> Unit) {
        val newTheme = Core.configurationCore.getAllOptionPropertiesMerging("Theme", keys, configuration)
        themeCache.putAll(newTheme ?: emptyMap())
        callback()
    }

    fun populateCache() {
        configuration.forEach {
            if (it.key[0] != '_' && it.key != "Id")
                themeCache[it.key] = it.value
        }
    }

    private fun cachedValueOrError(key: String): Any? {
        // A key stored with a null value is logged the same way as a missing one.
        return themeCache[key] ?: run { Core.errorLog("Attempt to lookup unresolved theme value for key: $key"); null }
    }

    override fun getThemeColor(key: String): String? {
        return cachedValueOrError(key) as String?
    }

    override fun getThemeColor(key: ThemeColor): String? {
        return getThemeColor(key.key)
    }

    override fun getThemeFont(fontKey: String, colorKey: String): Map<String, String?> {
        val fontKeys = listOf("fontFace", "size", "spacing")
        val font = cachedValueOrError(fontKey)
        val color = cachedValueOrError(colorKey)
        return mutableMapOf<String, String?>().apply {
            if (font is String) {
                // Words map by position: "Roboto 14sp 1.2" gives fontFace Roboto, size 14, spacing
                // 1.2; missing words give null and extra words are ignored.
                val split = font.split(" ")
                var pos = 0
                fontKeys.forEach { this[it] = interpretFontProperty(it, split.getOrNull(pos)); pos++ }
            } else {
                fontKeys.forEach { this[it] = null }
            }
            if (color is String) {
                this["color"] = color
            } else {
                this["color"] = null
            }
        }
    }

    override fun getThemeFont(fontKey: ThemeFont, colorKey: ThemeColor): Map<String, String?> {
        return getThemeFont(fontKey.key, colorKey.key)
    }

    private fun interpretFontProperty(key: String, value: String?): String? {
        return when {
            value == null -> null
            key == "size" && value.contains("sp") -> value.replace("sp", "")
            else -> value
        }
    }

    override fun getThemeMargin(key: String): Int {
        // Numeric strings are parsed; non-numeric strings, other types and unresolved keys all
        // give 0.
        return when (val any = cachedValueOrError(key)) {
            is Int -> any
            is String -> any.toIntOrNull() ?: 0
            else -> 0
        }
    }

    override fun getThemeMargin(key: ThemePadding): Int {
        return getThemeMargin(key.key)
    }
}
