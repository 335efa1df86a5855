/*
 * Stores and reads rows of the article_view_template table, where each row links a query string to
 * a hash, a package URL and an update time. Reads return SQLDelight Query objects that run lazily.
 * Callers either pass a mapper over the four columns or use the overloads that build
 * Article_view_template directly. Each read query listens on the table name
 * "article_view_template". Every write runs through the driver with bound parameters and then
 * calls notifyQueries with that same name, so live queries from this class re-run after any
 * insert, update or delete.
 */
package com.velrotor.core.db

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver

public class ArticleViewTemplateQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  /**
   * Columns are read by position 0 to 3, so this relies on SELECT * yielding query, hash,
   * package_url and updated in that order; the !! makes a null in any column throw when that row
   * is mapped.
   */
  public fun <T : Any> selectByQuery(query: String, mapper: (
    query: String,
    hash: String,
    package_url: String,
    updated: Long,
  ) -> T): Query<T> = SelectByQueryQuery(query) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getLong(3)!!
    )
  }

  /**
   * The lambda names its first parameter query_ so it does not shadow the outer query argument.
   */
  public fun selectByQuery(query: String): Query<Article_view_template> = selectByQuery(query)
      { query_, hash, package_url, updated ->
    Article_view_template(
      query_,
      hash,
      package_url,
      updated
    )
  }

  public fun <T : Any> selectByHash(hash: String, mapper: (
    query: String,
    hash: String,
    package_url: String,
    updated: Long,
  ) -> T): Query<T> = SelectByHashQuery(hash) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getLong(3)!!
    )
  }

  public fun selectByHash(hash: String): Query<Article_view_template> = selectByHash(hash) {
      query, hash_, package_url, updated ->
    Article_view_template(
      query,
      hash_,
      package_url,
      updated
    )
  }

  /**
   * Yields the constant 1 for at most one matching row because of LIMIT 1, so an empty result
   * means no row has that hash, which makes it a cheap existence check.
   */
  public fun selectConstantByHashLimit1(hash: String): Query<Long> =
      SelectConstantByHashLimit1Query(hash) { cursor ->
    cursor.getLong(0)!!
  }

  /**
   * Builds the Query inline rather than through a private subclass, since it has no parameters to
   * bind; it still watches the table name, so writes below refresh it.
   */
  public fun <T : Any> selectAll(mapper: (
    query: String,
    hash: String,
    package_url: String,
    updated: Long,
  ) -> T): Query<T> = Query(-584461782, arrayOf("article_view_template"), driver,
      "ArticleViewTemplate.sq", "selectAll", "SELECT * FROM article_view_template") { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getLong(3)!!
    )
  }

  public fun selectAll(): Query<Article_view_template> = selectAll { query, hash, package_url,
      updated ->
    Article_view_template(
      query,
      hash,
      package_url,
      updated
    )
  }

  /**
   * The caller supplies three values, and the updated column is filled by SQLite's strftime('%s')
   * when the statement runs.
   */
  public fun insert(
    query: String,
    hash: String,
    package_url: String,
  ) {
    // The integer is the statement identifier passed to the driver, and the final 3 is the number
    // of placeholders bound in the block.
    driver.execute(-475159116,
        """
        |INSERT INTO article_view_template
        |(query, hash, package_url, updated)
        |VALUES (?,?,?,strftime('%s'))
        """.trimMargin(), 3) {
          bindString(0, query)
          bindString(1, hash)
          bindString(2, package_url)
        }
    // Without this notification, Query objects already handed out would keep showing results from
    // before the write.
    notifyQueries(-475159116) { emit ->
      emit("article_view_template")
    }
  }

  /**
   * Values are bound in placeholder order: hash, then package_url, then query in the WHERE clause.
   * If no row has this query, nothing changes and no row is added.
   */
  public fun updateByQuery(
    hash: String,
    package_url: String,
    query: String,
  ) {
    driver.execute(2009510477,
        """
        |UPDATE article_view_template
        |SET hash=?, package_url=?, updated=strftime('%s')
        |WHERE query=?
        """.trimMargin(), 3) {
          bindString(0, hash)
          bindString(1, package_url)
          bindString(2, query)
        }
    notifyQueries(2009510477) { emit ->
      emit("article_view_template")
    }
  }

  /**
   * Deleting a query that has no row affects zero rows and raises no error, but listeners are
   * still notified.
   */
  public fun deleteByQuery(query: String) {
    driver.execute(-994278613, """DELETE FROM article_view_template WHERE query=?""", 1) {
          bindString(0, query)
        }
    notifyQueries(-994278613) { emit ->
      emit("article_view_template")
    }
  }

  public fun deleteByHash(hash: String) {
    driver.execute(1630207563, """DELETE FROM article_view_template WHERE hash=?""", 1) {
          bindString(0, hash)
        }
    notifyQueries(1630207563) { emit ->
      emit("article_view_template")
    }
  }

  /**
   * The class is inner so it can reach driver, and it keeps query as a property so that every
   * re-execution after a notification binds the same argument.
   */
  private inner class SelectByQueryQuery<out T : Any>(
    public val query: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("article_view_template", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("article_view_template", listener = listener)
    }

    /**
     * This runs each time results are requested, not once when the Query is created.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-66050374, """SELECT * FROM article_view_template WHERE query=?""",
        mapper, 1) {
      bindString(0, query)
    }

    override fun toString(): String = "ArticleViewTemplate.sq:selectByQuery"
  }

  private inner class SelectByHashQuery<out T : Any>(
    public val hash: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("article_view_template", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("article_view_template", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(136129756, """SELECT * FROM article_view_template WHERE hash=?""",
        mapper, 1) {
      bindString(0, hash)
    }

    override fun toString(): String = "ArticleViewTemplate.sq:selectByHash"
  }

  /**
   * The mapper here reads only column 0, matching the single constant that the SELECT returns.
   */
  private inner class SelectConstantByHashLimit1Query<out T : Any>(
    public val hash: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("article_view_template", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("article_view_template", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(869632662, """SELECT 1 FROM article_view_template WHERE hash=? LIMIT 1""",
        mapper, 1) {
      bindString(0, hash)
    }

    override fun toString(): String = "ArticleViewTemplate.sq:selectConstantByHashLimit1"
  }
}
