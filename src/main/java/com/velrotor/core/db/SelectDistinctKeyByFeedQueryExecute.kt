/*
 * Binds feed, limit and offset from the query object to parameters 0, 1 and 2, matching the
 * placeholder order in the statement.
 */
package com.velrotor.core.db

import app.cash.sqldelight.db.SqlPreparedStatement

internal class SelectDistinctKeyByFeedQueryExecute(
  private val query: ArticleGroupQueries.SelectDistinctKeyByFeedQuery<*>,
) : (SqlPreparedStatement) -> Unit {
  override fun invoke(executeQuery: SqlPreparedStatement) {
    executeQuery.bindString(0, query.feed)
    executeQuery.bindLong(1, query.limit)
    executeQuery.bindLong(2, query.offset)
  }
}
