/*
 * Names padding slots by key and maps a key to its slot, or to DEFAULT when the key is null or
 * unknown.
 */
package com.velrotor.core.util

enum class ThemePadding(override val key: String) : ThemeEnum {
    CONTAINER_MODULE("container_module_padding"),
    NAVIGATION_BAR("navigation_bar_padding"),
    DIALOG("dialog_padding"),

    DEFAULT("default");

    companion object {
        private val map = entries.associateBy { it.key }

        fun fromType(type: String?) = map[type] ?: DEFAULT
    }
}
