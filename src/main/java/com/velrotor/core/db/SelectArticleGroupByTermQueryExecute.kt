/*
 * Binds term, limit and offset from the query object to parameters 0, 1 and 2, so the placeholders
 * must appear in that order.
 */
package com.velrotor.core.db

import app.cash.sqldelight.db.SqlPreparedStatement

internal class SelectArticleGroupByTermQueryExecute(
  private val query: ArticleGroupQueries.SelectArticleGroupByTermQuery<*>,
) : (SqlPreparedStatement) -> Unit {
  override fun invoke(executeQuery: SqlPreparedStatement) {
    executeQuery.bindString(0, query.term)
    executeQuery.bindLong(1, query.limit)
    executeQuery.bindLong(2, query.offset)
  }
}
