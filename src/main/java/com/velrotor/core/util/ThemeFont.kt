/*
 * Lists the theme font roles by string key and turns a key into its role, using DEFAULT when the
 * key is null or matches nothing.
 */
package com.velrotor.core.util

enum class ThemeFont(override val key: String) : ThemeEnum {
    MODULE_HEADER("module_header_font"),
    MODULE_ACTION("module_action_font"),
    MODULE_CONTENT_H1("module_content_h1"),
    MODULE_CONTENT_H2("module_content_h2"),
    MODULE_CONTENT_H3("module_content_h3"),
    MODULE_CONTENT_H4("module_content_h4"),
    MODULE_CONTENT_BODY("module_content_body"),
    MODULE_CONTENT_DETAILS("module_content_details"),

    UNIVERSE_HEADER("universe_header"),
    UNIVERSE_SUB_TITLE("universe_sub_title"),

    MENU_H1("menu_h1"),
    MENU_H2("menu_h2"),
    MENU_H3("menu_h3"),
    MENU_BODY("menu_body"),
    MENU_DETAIL("menu_detail"),
    MENU_SECTIONS_HEADER("menu_sections_header"),
    MENU_ITEM("menu_item"),

    SNACKBAR_HEADER("snackbar_header_font"),
    SNACKBAR_DETAILS("snackbar_details_font"),

    BUTTON_SMALL("button_small"),
    BUTTON_MEDIUM("button_medium"),
    BUTTON_LARGE("button_large"),

    DEFAULT("default");

    companion object {
        /**
         * Keys are distinct across entries, so each key maps to exactly one font.
         */
        private val map = entries.associateBy { it.key }

        /**
         * Matching is exact and case-sensitive: fromType("menu_h1") gives MENU_H1, while
         * fromType("MENU_H1") or null gives DEFAULT.
         */
        fun fromType(type: String?) = map[type] ?: DEFAULT
    }
}
