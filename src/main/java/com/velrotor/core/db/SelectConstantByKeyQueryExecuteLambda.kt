/*
 * Copies the query object's key into the statement's single parameter, index 0, whenever the
 * statement is bound.
 */
package com.velrotor.core.db

import app.cash.sqldelight.db.SqlPreparedStatement

internal class SelectConstantByKeyQueryExecuteLambda(private val query: ArticleQueries.SelectConstantByKeyQuery<*>) :
  Function1<SqlPreparedStatement, Unit> {
  override fun invoke(statement: SqlPreparedStatement) {
    statement.bindString(0, query.key)
  }
}
