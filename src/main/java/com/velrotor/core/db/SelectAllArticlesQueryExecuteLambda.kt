/*
 * Binds the paging values held by the query object: limit at index 0, then offset at index 1.
 */
package com.velrotor.core.db

import app.cash.sqldelight.db.SqlPreparedStatement

internal class SelectAllArticlesQueryExecuteLambda(private val query: ArticleQueries.SelectAllArticlesQuery<*>) :
  Function1<SqlPreparedStatement, Unit> {
  override fun invoke(statement: SqlPreparedStatement) {
    // Both values are read when binding runs.
    statement.bindLong(0, query.limit)
    statement.bindLong(1, query.offset)
  }
}
