package com.velrotor.core.util

/**
 * Lets theme enums expose the key their companions look entries up by.
 */
interface ThemeEnum {
    /**
     * Key that identifies this enum value.
     */
    val key: String
}
