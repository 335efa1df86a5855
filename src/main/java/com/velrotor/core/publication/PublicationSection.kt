/*
 * A page range with a number, display name and size, flattened by toConfiguration into a
 * string-keyed map that uses the property names as keys.
 */
package com.velrotor.core.publication

data class PublicationSection(
    val firstPage: Int,
    val lastPage: Int,
    val number: Int,
    val displayName: String,
    val width: Int,
    val height: Int,
) {
    fun toConfiguration(): Map<String, Any?> {
        return mapOf(
            "number" to number,
            "firstPage" to firstPage,
            "lastPage" to lastPage,
            "displayName" to displayName,
            "width" to width,
            "height" to height,
        )
    }
}
