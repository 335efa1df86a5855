/*
 * Immutable row describing a named page range within a publication, compared by value.
 */
package com.velrotor.core.db

import app.cash.sqldelight.ColumnAdapter

public data class Page_category(
  public val id: Long,
  public val publication_id: Long,
  public val first_page: Int,
  public val last_page: Int,
  public val display_name: String,
) {
  /**
   * Supplies the adapters that convert the Int page bounds to and from stored Long values.
   */
  public class Adapter(
    public val first_pageAdapter: ColumnAdapter<Int, Long>,
    public val last_pageAdapter: ColumnAdapter<Int, Long>,
  )
}
