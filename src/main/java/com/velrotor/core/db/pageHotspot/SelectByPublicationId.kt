/*
 * Plain row of one page hotspot's columns; label is the only nullable value, so every other field
 * must be present.
 */
package com.velrotor.core.db.pageHotspot

data class SelectByPublicationId(
    val page: Int,
    val z_position: Int,
    val bb_left: Int,
    val bb_top: Int,
    val bb_right: Int,
    val bb_bottom: Int,
    val contour: String,
    val label: String?,
    val type: String,
    val content: String,
)
