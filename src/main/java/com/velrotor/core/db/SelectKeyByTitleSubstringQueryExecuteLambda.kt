/*
 * Binds three values from the query object: the substring at index 0, then limit and offset at
 * indices 1 and 2.
 */
package com.velrotor.core.db

import app.cash.sqldelight.db.SqlPreparedStatement

internal class SelectKeyByTitleSubstringQueryExecuteLambda(private val query:
    ArticleQueries.SelectKeyByTitleSubstringQuery<*>) : Function1<SqlPreparedStatement, Unit> {
  override fun invoke(statement: SqlPreparedStatement) {
    statement.bindString(0, query.substring)
    statement.bindLong(1, query.limit)
    statement.bindLong(2, query.offset)
  }
}
