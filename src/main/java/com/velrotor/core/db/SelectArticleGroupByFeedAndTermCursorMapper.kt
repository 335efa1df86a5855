/*
 * Reads id, key, feed and term from columns 0 to 3 and passes them to the mapper; a NULL column
 * throws at the !! check.
 */
package com.velrotor.core.db

import app.cash.sqldelight.db.SqlCursor

internal class SelectArticleGroupByFeedAndTermCursorMapper<T>(
  private val mapper: (
    id: Long,
    key: String,
    feed: String,
    term: String,
  ) -> T,
) : (SqlCursor) -> T {
  override fun invoke(cursor: SqlCursor): T = mapper(
    cursor.getLong(0)!!,
    cursor.getString(1)!!,
    cursor.getString(2)!!,
    cursor.getString(3)!!
  )
}
