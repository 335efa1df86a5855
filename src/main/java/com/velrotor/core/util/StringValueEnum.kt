/*
 * Gives a type a string value, and gives its companions a lookup from that string back to the
 * matching array element.
 */
package com.velrotor.core.util

interface StringValueEnum {
    val stringValue: String

    abstract class AbstractCompanion<T : StringValueEnum>(array: Array<T>) {
        /**
         * If two elements share a string value, the later one replaces the earlier.
         */
        private val map: Map<String, T> = array.associateBy { it.stringValue }

        fun fromStringValueOrNull(string: String): T? = map[string]

        /**
         * Throws IllegalArgumentException with the unknown string in its message when no element
         * matches.
         */
        fun fromStringValue(string: String): T = requireNotNull(map[string]) {
            "Unknown string value '$string'"
        }
    }
}
