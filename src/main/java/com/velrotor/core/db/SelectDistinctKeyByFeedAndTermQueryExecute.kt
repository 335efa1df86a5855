/*
 * Copies feed, term, limit and offset from the query object into parameters 0 to 3; the two string
 * filters come first, followed by limit and offset.
 */
package com.velrotor.core.db

import app.cash.sqldelight.db.SqlPreparedStatement

internal class SelectDistinctKeyByFeedAndTermQueryExecute(
  private val query: ArticleGroupQueries.SelectDistinctKeyByFeedAndTermQuery<*>,
) : (SqlPreparedStatement) -> Unit {
  override fun invoke(executeQuery: SqlPreparedStatement) {
    executeQuery.bindString(0, query.feed)
    executeQuery.bindString(1, query.term)
    executeQuery.bindLong(2, query.limit)
    executeQuery.bindLong(3, query.offset)
  }
}
