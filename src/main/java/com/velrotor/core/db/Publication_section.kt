package com.velrotor.core.db

import app.cash.sqldelight.ColumnAdapter

/**
 * A row of the publication_section table
 */
public data class Publication_section(
  /**
   * The id of the section
   */
  public val id: Long,
  /**
   * The publication id
   */
  public val publication_id: Long,
  /**
   * First page of a publication section
   */
  public val first_page: Int,
  /**
   * Last page of a publication section
   */
  public val last_page: Int,
  /**
   * Number of the section
   */
  public val number: Int,
  /**
   * Display name of the section
   */
  public val display_name: String,
  /**
   * Width of pages
   */
  public val width: Int,
  /**
   * Height of pages
   */
  public val height: Int,
) {
  /**
   * Converts the Int fields to the Long values stored in the table. The publication_id and
   * display_name values are bound directly, without an adapter.
   */
  public class Adapter(
    public val first_pageAdapter: ColumnAdapter<Int, Long>,
    public val last_pageAdapter: ColumnAdapter<Int, Long>,
    public val numberAdapter: ColumnAdapter<Int, Long>,
    public val widthAdapter: ColumnAdapter<Int, Long>,
    public val heightAdapter: ColumnAdapter<Int, Long>,
  )
}
