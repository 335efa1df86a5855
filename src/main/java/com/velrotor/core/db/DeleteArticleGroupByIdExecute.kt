/*
 * Binds the stored id as the statement's first parameter, at index 0.
 */
package com.velrotor.core.db

import app.cash.sqldelight.db.SqlPreparedStatement

internal class DeleteArticleGroupByIdExecute(
  private val id: Long,
) : (SqlPreparedStatement) -> Unit {
  override fun invoke(statement: SqlPreparedStatement) {
    statement.bindLong(0, id)
  }
}
