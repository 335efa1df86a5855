/*
 * Immutable row describing a region on one publication page, with a bounding box, a contour
 * string, a stacking position, an optional label, and typed content.
 */
package com.velrotor.core.db

import app.cash.sqldelight.ColumnAdapter

public data class Page_hotspot(
  public val id: Long,
  public val publication_id: Long,
  public val page: Int,
  public val z_position: Int,
  public val bb_left: Int,
  public val bb_top: Int,
  public val bb_right: Int,
  public val bb_bottom: Int,
  public val contour: String,
  public val label: String?,
  public val type: String,
  public val content: String,
) {
  /**
   * Each of the six Int columns takes its own ColumnAdapter, which decodes the stored Long into
   * Int and encodes it back.
   */
  public class Adapter(
    public val pageAdapter: ColumnAdapter<Int, Long>,
    public val z_positionAdapter: ColumnAdapter<Int, Long>,
    public val bb_leftAdapter: ColumnAdapter<Int, Long>,
    public val bb_topAdapter: ColumnAdapter<Int, Long>,
    public val bb_rightAdapter: ColumnAdapter<Int, Long>,
    public val bb_bottomAdapter: ColumnAdapter<Int, Long>,
  )
}
