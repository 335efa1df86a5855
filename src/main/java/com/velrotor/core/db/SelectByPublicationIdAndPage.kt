/*
 * Holds one query result row: page number, z_position, four bb_ coordinates, contour, nullable
 * label, type and content.
 */
package com.velrotor.core.db

public data class SelectByPublicationIdAndPage(
  public val page: Int,
  public val z_position: Int,
  public val bb_left: Int,
  public val bb_top: Int,
  public val bb_right: Int,
  public val bb_bottom: Int,
  public val contour: String,
  public val label: String?,
  public val type: String,
  public val content: String
)
