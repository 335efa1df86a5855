/*
 * Binds only the query's key, at index 0; unlike the feed and term queries, it binds no limit or
 * offset.
 */
package com.velrotor.core.db

import app.cash.sqldelight.db.SqlPreparedStatement

internal class SelectArticleGroupByKeyQueryExecute(
  private val query: ArticleGroupQueries.SelectArticleGroupByKeyQuery<*>,
) : (SqlPreparedStatement) -> Unit {
  override fun invoke(executeQuery: SqlPreparedStatement) {
    executeQuery.bindString(0, query.key)
  }
}
