/*
 * Binds the key held by the query object as the statement's only parameter, at index 0.
 */
package com.velrotor.core.db

import app.cash.sqldelight.db.SqlPreparedStatement

internal class SelectArticleByKeyQueryExecuteLambda(private val query: ArticleQueries.SelectArticleByKeyQuery<*>) :
  Function1<SqlPreparedStatement, Unit> {
  override fun invoke(statement: SqlPreparedStatement) {
    statement.bindString(0, query.key)
  }
}
