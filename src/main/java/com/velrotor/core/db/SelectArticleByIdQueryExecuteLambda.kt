/*
 * Binds the id held by the query object as the statement's only parameter, at index 0.
 */
package com.velrotor.core.db

import app.cash.sqldelight.db.SqlPreparedStatement

internal class SelectArticleByIdQueryExecuteLambda(private val query: ArticleQueries.SelectArticleByIdQuery<*>) :
  Function1<SqlPreparedStatement, Unit> {
  override fun invoke(statement: SqlPreparedStatement) {
    statement.bindLong(0, query.id)
  }
}
