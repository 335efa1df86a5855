/*
 * Reads and writes rows of the articles_snapshot table, where each row pairs a query string with
 * snapshot text and the time it was last written. Every write goes through the driver and then
 * notifies listeners of articles_snapshot. As a result, a Query returned by selectByQuery re-runs
 * its SELECT after any insert, update or delete made here. Timestamps are set by SQLite as Unix
 * seconds, never by the caller.
 */
package com.velrotor.core.db

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver

public class ArticlesSnapshotQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  /**
   * Column indexes 0, 1 and 2 rely on SELECT * returning query, snapshot and updated in that
   * order, and the !! calls throw if any of them is NULL.
   */
  public fun <T : Any> selectByQuery(query: String, mapper: (
    query: String,
    snapshot: String,
    updated: Long,
  ) -> T): Query<T> = SelectByQueryQuery(query) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getLong(2)!!
    )
  }

  /**
   * Overload that maps each row into an Articles_snapshot.
   */
  public fun selectByQuery(query: String): Query<Articles_snapshot> = selectByQuery(query) {
      query_, snapshot, updated ->
    Articles_snapshot(
      query_,
      snapshot,
      updated
    )
  }

  public fun insert(query: String, snapshot: String) {
    // strftime('%s') stamps the row with the database's current Unix time in seconds, so callers
    // never pass a timestamp.
    driver.execute(-352588528, """
        |INSERT INTO articles_snapshot
        |(query, snapshot, updated)
        |VALUES (?, ?, strftime('%s'))
        """.trimMargin(), 2) {
          bindString(0, query)
          bindString(1, snapshot)
        }
    // Without this notification, selectByQuery queries that are being observed would keep showing
    // stale rows.
    notifyQueries(-352588528) { emit ->
      emit("articles_snapshot")
    }
  }

  public fun updateByQuery(snapshot: String, query: String) {
    driver.execute(85371761, """
        |UPDATE articles_snapshot
        |SET snapshot = ?, updated = strftime('%s')
        |WHERE query = ?
        """.trimMargin(), 2) {
          bindString(0, snapshot)
          bindString(1, query)
        }
    notifyQueries(85371761) { emit ->
      emit("articles_snapshot")
    }
  }

  public fun updateByRowId(snapshot: String, _rowid_: Long) {
    driver.execute(86132542, """
        |UPDATE articles_snapshot
        |SET snapshot = ?, updated = strftime('%s')
        |WHERE _rowid_ = ?
        """.trimMargin(), 2) {
          bindString(0, snapshot)
          bindLong(1, _rowid_)
        }
    notifyQueries(86132542) { emit ->
      emit("articles_snapshot")
    }
  }

  public fun deleteByQuery(query: String) {
    driver.execute(1376549967, """
    |DELETE FROM articles_snapshot
    |WHERE query = ?
    """.trimMargin(), 1) {
      bindString(0, query)
    }
    notifyQueries(1376549967) { emit ->
      emit("articles_snapshot")
    }
  }

  public fun deleteByRowId(_rowid_: Long) {
    driver.execute(1377310748, """
    |DELETE FROM articles_snapshot
    |WHERE _rowid_ = ?
    """.trimMargin(), 1) {
      bindLong(0, _rowid_)
    }
    notifyQueries(1377310748) { emit ->
      emit("articles_snapshot")
    }
  }

  /**
   * The cutoff is compared against seconds, not milliseconds: passing now minus 86400 removes rows
   * last written more than a day ago.
   */
  public fun deleteOlderThan(updated: Long) {
      driver.execute(341522163, """
      |DELETE FROM articles_snapshot
      |WHERE updated < ?
      """.trimMargin(), 1) {
          bindLong(0, updated)
      }
      notifyQueries(341522163) { emit ->
          emit("articles_snapshot")
      }
  }

  private inner class SelectByQueryQuery<out T : Any>(
    public val query: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    /**
     * Listeners are keyed by table name, which matches the name every write here emits to
     * notifyQueries.
     */
    override fun addListener(listener: Query.Listener) {
      driver.addListener("articles_snapshot", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("articles_snapshot", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-1990189090, """
    |SELECT *
    |FROM articles_snapshot
    |WHERE query = ?
    """.trimMargin(), mapper, 1) {
      bindString(0, query)
    }

    override fun toString(): String = "ArticlesSnapshot.sq:selectByQuery"
  }
}
