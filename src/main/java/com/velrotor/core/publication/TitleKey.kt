/*
 * Names a title by customer and folder id, using the same "customer/number" text form and
 * comma-separated lists as publication keys but with no filename form. Parsing goes through one
 * anchored regex and builds TitleKeyData, and the OrNull variants return null instead of throwing.
 */
package com.velrotor.core.publication

interface TitleKey {
    val customer: String
    val folderId: Long

    fun urlValue(): String = "$customer/$folderId"

    companion object {
        operator fun invoke(
            customer: String,
            folderId: Long,
        ): TitleKeyData = TitleKeyData(customer, folderId)

        fun fromUrlValueOrNull(string: String): TitleKey? {
            return try {
                fromUrlValue(string)
            } catch (e: Exception) {
                null
            }
        }

        // "customer/number": lowercase customer name, number without leading zeros
        private val urlValueRegex = Regex("^([a-z0-9_]{2,64})/(0|[1-9][0-9]{0,9})$")

        fun fromUrlValue(string: String): TitleKey {
            // The folder id is capped at ten digits, so toLong cannot overflow. Leading zeros and
            // uppercase customers are rejected.
            return urlValueRegex.matchEntire(string)?.groupValues?.let {
                TitleKeyData(it[1], it[2].toLong())
            } ?: throw IllegalArgumentException("Invalid TitleKey format")
        }

        fun listFromUrlValueOrNull(
            string: String,
            allowEmpty: Boolean = false,
        ): List<TitleKey>? {
            val size = string.length
            if (size == 0) {
                return if (allowEmpty) emptyList() else null
            }
            // Empty parts from doubled or trailing commas fail to parse. The return inside map
            // abandons the whole list on the first bad entry.
            return string.split(',').map { part ->
                fromUrlValueOrNull(part) ?: return null
            }
        }

        fun listFromUrlValue(
            string: String,
            allowEmpty: Boolean = false,
        ): List<TitleKey> {
            if (string.isEmpty()) {
                if (allowEmpty) {
                    return emptyList()
                }
                throw IllegalArgumentException("Empty string")
            }
            // Throws on the first part that fails to parse.
            return string.split(',').map { part ->
                fromUrlValue(part)
            }
        }

        fun listUrlValue(titleKeys: List<TitleKey>): String {
            // An empty list yields "", which the list parsers accept only with allowEmpty.
            return titleKeys.joinToString(separator = ",") { it.urlValue() }
        }
    }
}
