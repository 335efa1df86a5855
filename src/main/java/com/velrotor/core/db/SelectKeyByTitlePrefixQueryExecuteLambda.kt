/*
 * Binds three values from the query object: the prefix at index 0, then limit and offset at
 * indices 1 and 2.
 */
package com.velrotor.core.db

import app.cash.sqldelight.db.SqlPreparedStatement

internal class SelectKeyByTitlePrefixQueryExecuteLambda(private val query:
    ArticleQueries.SelectKeyByTitlePrefixQuery<*>) : Function1<SqlPreparedStatement, Unit> {
  override fun invoke(statement: SqlPreparedStatement) {
    statement.bindString(0, query.prefix)
    statement.bindLong(1, query.limit)
    statement.bindLong(2, query.offset)
  }
}
