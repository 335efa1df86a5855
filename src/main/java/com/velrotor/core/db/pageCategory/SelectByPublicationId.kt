/*
 * Plain row holding one page category's first and last page and its display name.
 */
package com.velrotor.core.db.pageCategory

data class SelectByPublicationId(
    val first_page: Int,
    val last_page: Int,
    val display_name: String,
)
