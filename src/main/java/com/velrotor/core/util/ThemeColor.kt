/*
 * Lists the theme color slots, each tied to a string key, and turns a key back into its slot,
 * falling back to DEFAULT when the key is null or unknown.
 */
package com.velrotor.core.util

enum class ThemeColor(override val key: String) : ThemeEnum {
    CONTENT_HEADER("content_header_color"),
    CONTENT_SECONDARY("content_color_secondary"),
    CONTENT_TERTIARY("content_color_tertiary"),
    CONTENT_DETAIL("content_detail_color"),
    CONTENT_ELEMENT("content_element_color"),
    CONTENT_ELEMENT_ACCENT("content_element_accent_color"),
    CONTENT_ELEMENT_INACTIVE("content_inactive_element"),

    MODULE_HEADER("module_header_color"),
    MODULE_ACTION_TEXT("module_action_text_color"),
    MODULE_ACTION_BACKGROUND("module_action_background_color"),

    CONTAINER_BACKGROUND("container_background_color"),
    MODULE_BACKGROUND("module_background_color"),
    CARD_BACKGROUND("card_background_color"),
    DIALOG_BACKGROUND("dialog_background_color"),

    SNACKBAR_BACKGROUND("snackbar_background_color"),
    SNACKBAR_HEADER("snackbar_header_color"),
    SNACKBAR_DETAILS("snackbar_details_color"),

    TOGGLE_BACKGROUND("toggle_background"),

    TOP_BAR_BACKGROUND("top_bar_background_color"),
    TOP_BAR_ELEMENT("top_bar_element_color"),
    TOP_BAR_ELEMENT_INACTIVE("top_bar_inactive_element_color"),

    BOTTOM_BAR_BACKGROUND("bottom_bar_background_color"),

    BRAND_PRIMARY("brandColor_primary"),
    BRAND_SECONDARY("brandColor_secondary"),
    BRAND_TERTIARY("brandColor_tertiary"),
    BRAND_QUATERNARY("brandColor_quaternary"),
    BRAND_QUINARY("brandColor_quinary"),
    BRAND_ACCENT("brandColor_accent"),

    ERROR_PRIMARY("error_color_primary"),
    ERROR_SECONDARY("error_color_secondary"),

    /**
     * Also returned for the literal key "default".
     */
    DEFAULT("default");

    companion object {
        /**
         * Built once from every entry, and the keys are all distinct, so no entry shadows another.
         */
        private val map = entries.associateBy { it.key }

        /**
         * A null type finds no key, so it yields DEFAULT; for example
         * fromType("toggle_background") gives TOGGLE_BACKGROUND and fromType("blue") gives
         * DEFAULT.
         */
        fun fromType(type: String?) = map[type] ?: DEFAULT
    }
}
