/*
 * Copies the query object's key into the prepared statement's single parameter, index 0, each time
 * it runs.
 */
package com.velrotor.core.db

import app.cash.sqldelight.db.SqlPreparedStatement

internal class SelectArticleVersionColumnsByKeyQueryExecuteLambda(private val
    query: ArticleQueries.SelectArticleVersionColumnsByKeyQuery<*>) : Function1<SqlPreparedStatement, Unit> {
  override fun invoke(statement: SqlPreparedStatement) {
    statement.bindString(0, query.key)
  }
}
