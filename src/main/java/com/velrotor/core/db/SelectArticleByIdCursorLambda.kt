/*
 * Turns the cursor's current row into the caller's chosen type by reading six columns by position
 * and passing them to the mapper.
 */
package com.velrotor.core.db

import app.cash.sqldelight.db.SqlCursor

internal class SelectArticleByIdCursorLambda<out T : Any>(
  private val mapper: (
    id: Long,
    key: String,
    title: String,
    published: Long,
    updated: Long,
    version: Long,
  ) -> T,
) : Function1<SqlCursor, T> {
  override fun invoke(cursor: SqlCursor): T =
      mapper(
    cursor.getLong(0)!!,
    cursor.getString(1)!!,
    cursor.getString(2)!!,
    cursor.getLong(3)!!,
    cursor.getLong(4)!!,
    cursor.getLong(5)!!
  )
}
