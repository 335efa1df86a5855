/*
 * Plain row for one publication section: page range, section number, display name, width and
 * height.
 */
package com.velrotor.core.db.publicationSection

data class SelectByPublicationId(
    val first_page: Int,
    val last_page: Int,
    val number: Int,
    val display_name: String,
    val width: Int,
    val height: Int,
)
