/*
 * Binds the captured id at zero-based index 0; no other statement parameter is set here.
 */
package com.velrotor.core.db

import app.cash.sqldelight.db.SqlPreparedStatement

private class IncreasePagesDownloadedByIdBinder(
  private val id: Long,
) : (SqlPreparedStatement) -> Unit {
    override operator fun invoke(execute: SqlPreparedStatement) {
        execute.bindLong(index = 0, long = id)
    }
}
