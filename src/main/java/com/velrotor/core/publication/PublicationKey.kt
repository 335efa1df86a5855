/*
 * Names a publication by customer and catalog number, and converts it to and from the
 * "customer/catalog" text form and comma-separated lists of that form. The companion's invoke
 * builds a PublicationKeyData, and every parser goes through one anchored regex. The OrNull
 * variants turn a parse failure into null instead of an exception.
 */
package com.velrotor.core.publication

interface PublicationKey {
    val customer: String
    val catalog: Long

    fun urlValue(): String = "$customer/$catalog"
    /**
     * The hyphen form is not accepted by fromUrlValue, so "acme-42" cannot be parsed back.
     */
    fun filenameValue(): String = "$customer-$catalog"

    companion object {
        operator fun invoke(
            customer: String,
            catalog: Long,
        ): PublicationKeyData = PublicationKeyData(customer, catalog)

        fun fromUrlValueOrNull(string: String): PublicationKey? {
            return try {
                fromUrlValue(string)
            } catch (e: Exception) {
                null
            }
        }

        // "customer/number": lowercase customer name, number without leading zeros
        private val urlValueRegex = Regex("^([a-z0-9_]{2,64})/(0|[1-9][0-9]{0,9})$")

        fun fromUrlValue(string: String): PublicationKey {
            // The number is capped at ten digits, so toLong cannot overflow. "acme/007" and
            // "Acme/7" are rejected for the leading zero and the uppercase letter.
            return urlValueRegex.matchEntire(string)?.groupValues?.let {
                PublicationKeyData(it[1], it[2].toLong())
            } ?: throw IllegalArgumentException("Invalid PublicationKey format")
        }

        fun listFromUrlValueOrNull(
            string: String,
            allowEmpty: Boolean = false,
        ): List<PublicationKey>? {
            val size = string.length
            if (size == 0) {
                return if (allowEmpty) emptyList() else null
            }
            // split keeps empty parts, so "ab/1,,cd/2" or a trailing comma fails. The return
            // inside map exits the whole function, so one bad entry discards the entire list.
            return string.split(',').map { part ->
                fromUrlValueOrNull(part) ?: return null
            }
        }

        fun listFromUrlValue(
            string: String,
            allowEmpty: Boolean = false,
        ): List<PublicationKey> {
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

        fun listUrlValue(publicationKeys: List<PublicationKey>): String {
            // An empty list yields "", which the list parsers accept only with allowEmpty.
            return publicationKeys.joinToString(separator = ",") { it.urlValue() }
        }
    }
}
