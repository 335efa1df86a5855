/*
 * Binds the given id as the statement's single parameter, at zero-based index 0.
 */
package com.velrotor.core.db

import app.cash.sqldelight.db.SqlPreparedStatement

internal class DeleteArticleByIdLambda(private val id: Long) : Function1<SqlPreparedStatement, Unit> {
  override fun invoke(statement: SqlPreparedStatement) {
    statement.bindLong(0, id)
  }
}
