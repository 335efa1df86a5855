/*
 * Binds the query object's title at index 0, followed by limit and offset at indices 1 and 2.
 */
package com.velrotor.core.db

import app.cash.sqldelight.db.SqlPreparedStatement

internal class SelectKeyByTitleQueryExecuteLambda(private val query:
    ArticleQueries.SelectKeyByTitleQuery<*>) : Function1<SqlPreparedStatement, Unit> {
  override fun invoke(statement: SqlPreparedStatement) {
    statement.bindString(0, query.title)
    statement.bindLong(1, query.limit)
    statement.bindLong(2, query.offset)
  }
}
