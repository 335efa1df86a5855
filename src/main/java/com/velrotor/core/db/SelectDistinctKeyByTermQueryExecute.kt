/*
 * Binds term, limit and offset from the query object to parameters 0, 1 and 2, matching the order
 * of the statement's placeholders.
 */
package com.velrotor.core.db

import app.cash.sqldelight.db.SqlPreparedStatement

internal class SelectDistinctKeyByTermQueryExecute(
  private val query: ArticleGroupQueries.SelectDistinctKeyByTermQuery<*>,
) : (SqlPreparedStatement) -> Unit {
  override fun invoke(executeQuery: SqlPreparedStatement) {
    executeQuery.bindString(0, query.term)
    executeQuery.bindLong(1, query.limit)
    executeQuery.bindLong(2, query.offset)
  }
}
