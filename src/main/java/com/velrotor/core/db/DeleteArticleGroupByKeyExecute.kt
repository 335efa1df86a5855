/*
 * Binds the stored key string to the statement's first parameter, at index 0.
 */
package com.velrotor.core.db

import app.cash.sqldelight.db.SqlPreparedStatement

internal class DeleteArticleGroupByKeyExecute(
  private val key: String,
) : (SqlPreparedStatement) -> Unit {
  override fun invoke(statement: SqlPreparedStatement) {
    statement.bindString(0, key)
  }
}
