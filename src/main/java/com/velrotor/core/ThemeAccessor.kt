/*
 * Declares theme lookups: resolve a list of keys, given as strings or enums, and get called back
 * when done, then read colors, fonts and margins by typed or raw string key. Margins come back as
 * non-null Ints.
 */
package com.velrotor.core

import com.velrotor.core.util.ThemeColor
import com.velrotor.core.util.ThemeEnum
import com.velrotor.core.util.ThemeFont
import com.velrotor.core.util.ThemePadding

interface ThemeAccessor {

    fun resolveTheme(keys: List<String>, callback: () -> Unit)

    fun resolveThemeEnum(keys: List<ThemeEnum>, callback: () -> Unit)

    fun getThemeColor(key: ThemeColor): String?

    fun getThemeColor(key: String): String?

    fun getThemeFont(fontKey: ThemeFont, colorKey: ThemeColor): Map<String, String?>

    fun getThemeFont(fontKey: String, colorKey: String): Map<String, String?>

    fun getThemeMargin(key: ThemePadding): Int

    fun getThemeMargin(key: String): Int
}
