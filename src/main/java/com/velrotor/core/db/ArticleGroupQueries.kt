/*
 * Gives typed reads and writes on the article_group table, whose rows hold an id, key, feed and
 * term. Each select method returns an inner Query object that keeps its arguments and a
 * cursor-to-value mapper, and runs its SQL only when that Query is executed, binding the kept
 * arguments again on each run. Every inner Query registers its listeners under the table name
 * "article_group", and every delete or insert emits that same name through notifyQueries after its
 * statement runs, so listening queries learn of the change. The overloads without a mapper pass
 * one that builds Article_group.
 */
package com.velrotor.core.db

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver

/**
 * Extending TransacterImpl lets callers wrap these methods in transaction blocks; inside such a
 * block, notifyQueries holds the emitted table names until the transaction finishes rather than
 * notifying at once.
 */
class ArticleGroupQueries(
  driver: SqlDriver
) : TransacterImpl(driver) {
  /**
   * Reads columns by position, 0 to 3, as id, key, feed and term, so it depends on SELECT *
   * returning the table's columns in that order. The !! makes a NULL in any column throw before
   * the mapper runs. For example, limit 20 with offset 40 skips 40 rows and yields at most 20.
   */
  public fun <T : Any> selectAllArticleGroups(
    limit: Long,
    offset: Long,
    mapper: (
      id: Long,
      key: String,
      feed: String,
      term: String,
    ) -> T
  ): Query<T> = SelectAllArticleGroupsQuery(limit, offset) { cursor ->
    mapper(
      cursor.getLong(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3)!!
    )
  }

  /**
   * Lambda parameters are passed to the Article_group constructor in the same order the cursor
   * columns were read.
   */
  public fun selectAllArticleGroups(limit: Long, offset: Long): Query<Article_group> =
      selectAllArticleGroups(limit, offset) { id, key, feed, term ->
    Article_group(
      id,
      key,
      feed,
      term
    )
  }

  /**
   * Only rows whose feed equals the given string are returned, paged by limit and offset in the
   * same way as selectAllArticleGroups.
   */
  public fun <T : Any> selectArticleGroupByFeed(
    feed: String,
    limit: Long,
    offset: Long,
    mapper: (
      id: Long,
      key: String,
      feed: String,
      term: String,
    ) -> T
  ): Query<T> = SelectArticleGroupByFeedQuery(feed, limit, offset) { cursor ->
    mapper(
      cursor.getLong(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3)!!
    )
  }

  /**
   * The lambda names feed_ with an underscore, which keeps it apart from the function's own feed
   * parameter.
   */
  public fun selectArticleGroupByFeed(
    feed: String,
    limit: Long,
    offset: Long,
  ): Query<Article_group> = selectArticleGroupByFeed(feed, limit, offset) { id, key, feed_, term ->
    Article_group(
      id,
      key,
      feed_,
      term
    )
  }

  /**
   * Same column order and paging as the feed variant, with the filter on term instead.
   */
  public fun <T : Any> selectArticleGroupByTerm(
    term: String,
    limit: Long,
    offset: Long,
    mapper: (
      id: Long,
      key: String,
      feed: String,
      term: String,
    ) -> T
  ): Query<T> = SelectArticleGroupByTermQuery(term, limit, offset) { cursor ->
    mapper(
      cursor.getLong(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3)!!
    )
  }

  /**
   * term_ keeps the lambda value apart from the function's term parameter of the same name.
   */
  public fun selectArticleGroupByTerm(
    term: String,
    limit: Long,
    offset: Long,
  ): Query<Article_group> = selectArticleGroupByTerm(term, limit, offset) { id, key, feed, term_ ->
    Article_group(
      id,
      key,
      feed,
      term_
    )
  }

  /**
   * Takes no limit or offset, so the Query yields every row whose key matches; nothing here
   * restricts the result to one row.
   */
  public fun <T : Any> selectArticleGroupByKey(key: String,
      mapper: (
    id: Long,
    key: String,
    feed: String,
    term: String,
  ) -> T): Query<T> = SelectArticleGroupByKeyQuery(key) { cursor ->
    mapper(
      cursor.getLong(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3)!!
    )
  }

  /**
   * key_ avoids reusing the name of the function's key parameter inside the lambda.
   */
  public fun selectArticleGroupByKey(key: String): Query<Article_group> =
      selectArticleGroupByKey(key) { id, key_, feed, term ->
    Article_group(
      id,
      key_,
      feed,
      term
    )
  }

  /**
   * Both filters must match. With feed "a" and term "b", a row with feed "a" and term "c" is left
   * out.
   */
  public fun <T : Any> selectArticleGroupByFeedAndTerm(
    feed: String,
    term: String,
    limit: Long,
    offset: Long,
    mapper: (
      id: Long,
      key: String,
      feed: String,
      term: String,
    ) -> T
  ): Query<T> = SelectArticleGroupByFeedAndTermQuery(feed, term, limit, offset) { cursor ->
    mapper(
      cursor.getLong(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3)!!
    )
  }

  /**
   * The underscored lambda names separate the row's values from the function's own feed and term
   * arguments.
   */
  public fun selectArticleGroupByFeedAndTerm(
    feed: String,
    term: String,
    limit: Long,
    offset: Long,
  ): Query<Article_group> = selectArticleGroupByFeedAndTerm(feed, term, limit, offset) { id, key,
      feed_, term_ ->
    Article_group(
      id,
      key,
      feed_,
      term_
    )
  }

  /**
   * Yields only the key column, at cursor index 0. Because DISTINCT is applied before LIMIT and
   * OFFSET, the paging counts unique keys. For example, rows with keys x, x, y reduce to x, y, and
   * then limit 1 with offset 1 returns just y.
   */
  public fun selectDistinctKeyByFeed(
    feed: String,
    limit: Long,
    offset: Long,
  ): Query<String> = SelectDistinctKeyByFeedQuery(feed, limit, offset) { cursor ->
    cursor.getString(0)!!
  }

  /**
   * Works like selectDistinctKeyByFeed, but filters on term.
   */
  public fun selectDistinctKeyByTerm(
    term: String,
    limit: Long,
    offset: Long,
  ): Query<String> = SelectDistinctKeyByTermQuery(term, limit, offset) { cursor ->
    cursor.getString(0)!!
  }

  /**
   * Duplicate keys collapse only among rows matching both feed and term.
   */
  public fun selectDistinctKeyByFeedAndTerm(
    feed: String,
    term: String,
    limit: Long,
    offset: Long,
  ): Query<String> = SelectDistinctKeyByFeedAndTermQuery(feed, term, limit, offset) { cursor ->
    cursor.getString(0)!!
  }

  public fun deleteAllArticleGroups() {
    // The integer is the statement identifier handed to the driver, and the same value goes to
    // notifyQueries. The 0 means no parameters are bound.
    driver.execute(-719674253, """DELETE FROM article_group""", 0)
    // Listeners are notified even when the table was already empty and no row was removed.
    notifyQueries(-719674253) { emit ->
      emit("article_group")
    }
  }

  public fun deleteArticleGroupByKey(key: String) {
    // The count 1 must equal the number of ? markers in the SQL. Binding indexes start at 0 and
    // follow the order of the markers.
    driver.execute(-231429131, """
        |DELETE FROM article_group
        |WHERE key = ?
        """.trimMargin(), 1) {
          bindString(0, key)
        }
    // Notification is unconditional, so a key that matches no row still triggers every listener on
    // article_group.
    notifyQueries(-231429131) { emit ->
      emit("article_group")
    }
  }

  public fun deleteArticleGroupById(id: Long) {
    driver.execute(-284560187, """
        |DELETE FROM article_group
        |WHERE id = ?
        """.trimMargin(), 1) {
          // bindLong is used because id is a Long, while the other deletes bind strings.
          bindLong(0, id)
        }
    notifyQueries(-284560187) { emit ->
      emit("article_group")
    }
  }

  public fun deleteArticleGroupByKeyAndFeed(key: String, feed: String) {
    // Two markers, so the count is 2. key binds at index 0 and feed at index 1, matching their
    // order in the WHERE clause.
    driver.execute(-292450720, """
        |DELETE FROM article_group
        |WHERE key = ? AND feed = ?
        """.trimMargin(), 2) {
          bindString(0, key)
          bindString(1, feed)
        }
    // The same table name is emitted as in the other deletes, so every query on article_group is
    // notified, whichever rows were removed.
    notifyQueries(-292450720) { emit ->
      emit("article_group")
    }
  }

  /**
   * id is not in the insert's column list, so its value comes from the table's own default or key
   * rule rather than from the caller.
   */
  public fun insertArticleGroup(
    key: String,
    feed: String,
    term: String,
  ) {
    // The three binds must follow the column list order key, feed, term; swapping them would store
    // values in the wrong columns without any error from the types, since all three are strings.
    driver.execute(1431084641, """
        |INSERT INTO article_group(key, feed, term)
        |VALUES(?, ?, ?)
        """.trimMargin(), 3) {
          bindString(0, key)
          bindString(1, feed)
          bindString(2, term)
        }
    // Runs only after driver.execute returns; if the insert throws, no notification is sent.
    notifyQueries(1431084641) { emit ->
      emit("article_group")
    }
  }

  /**
   * Declared inner so its methods can reach the outer class's driver. limit and offset are fixed
   * at construction, so every execution of this Query returns the same page.
   */
  internal inner class SelectAllArticleGroupsQuery<out T : Any>(
    public val limit: Long,
    public val offset: Long,
    mapper: (SqlCursor) -> T
  ) : Query<T>(mapper) {
    /**
     * "article_group" must match the name the write methods emit, or these listeners would never
     * hear about changes.
     */
    override fun addListener(listener: Query.Listener) {
      driver.addListener("article_group", listener = listener)
    }

    /**
     * Unregisters under the same table name used in addListener, so the pairing stays symmetric.
     */
    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("article_group", listener = listener)
    }

    /**
     * Called by Query's own execution helpers. The passed mapper wraps the stored one, while this
     * method only binds the parameters and runs the SQL.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(1664389572, """
    |SELECT * FROM article_group
    |LIMIT ? OFFSET ?
    """.trimMargin(), mapper, 2) {
      bindLong(0, limit)
      bindLong(1, offset)
    }

    /**
     * This label is what the Query prints, which helps identify it in logs.
     */
    override fun toString(): String = "ArticleGroup.sq:selectAllArticleGroups"
  }

  internal inner class SelectArticleGroupByFeedQuery<out T : Any>(
    public val feed: String,
    public val limit: Long,
    public val offset: Long,
    mapper: (SqlCursor) -> T
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("article_group", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("article_group", listener = listener)
    }

    /**
     * feed binds at 0, ahead of limit and offset, because its marker comes first in the SQL.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-1011718183, """
    |SELECT * FROM article_group
    |WHERE feed = ?
    |LIMIT ? OFFSET ?
    """.trimMargin(), mapper, 3) {
      bindString(0, feed)
      bindLong(1, limit)
      bindLong(2, offset)
    }

    override fun toString(): String = "ArticleGroup.sq:selectArticleGroupByFeed"
  }

  internal inner class SelectArticleGroupByTermQuery<out T : Any>(
    public val term: String,
    public val limit: Long,
    public val offset: Long,
    mapper: (SqlCursor) -> T
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("article_group", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("article_group", listener = listener)
    }

    /**
     * Same shape as the feed query, with term bound at index 0.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-1011300697, """
    |SELECT * FROM article_group
    |WHERE term = ?
    |LIMIT ? OFFSET ?
    """.trimMargin(), mapper, 3) {
      bindString(0, term)
      bindLong(1, limit)
      bindLong(2, offset)
    }

    override fun toString(): String = "ArticleGroup.sq:selectArticleGroupByTerm"
  }

  internal inner class SelectArticleGroupByKeyQuery<out T : Any>(
    public val key: String,
    mapper: (SqlCursor) -> T
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("article_group", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("article_group", listener = listener)
    }

    /**
     * One marker, bound from key. With no LIMIT, the result size depends only on how many rows
     * share the key.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(660105412, """
    |SELECT * FROM article_group
    |WHERE key = ?
    """.trimMargin(), mapper, 1) {
      bindString(0, key)
    }

    override fun toString(): String = "ArticleGroup.sq:selectArticleGroupByKey"
  }

  internal inner class SelectArticleGroupByFeedAndTermQuery<out T : Any>(
    public val feed: String,
    public val term: String,
    public val limit: Long,
    public val offset: Long,
    mapper: (SqlCursor) -> T
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("article_group", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("article_group", listener = listener)
    }

    /**
     * Four markers, in the order feed, term, limit, offset. The count 4 and the bind indexes 0 to
     * 3 must stay in step with the SQL.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-422721334, """
    |SELECT * FROM article_group
    |WHERE feed = ? AND term = ?
    |LIMIT ? OFFSET ?
    """.trimMargin(), mapper, 4) {
      bindString(0, feed)
      bindString(1, term)
      bindLong(2, limit)
      bindLong(3, offset)
    }

    override fun toString(): String = "ArticleGroup.sq:selectArticleGroupByFeedAndTerm"
  }

  internal inner class SelectDistinctKeyByFeedQuery<out T : Any>(
    public val feed: String,
    public val limit: Long,
    public val offset: Long,
    mapper: (SqlCursor) -> T
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("article_group", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("article_group", listener = listener)
    }

    /**
     * DISTINCT key returns a single column, which is why the outer mapper reads only index 0.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-699925987, """
    |SELECT DISTINCT key FROM article_group
    |WHERE feed = ?
    |LIMIT ? OFFSET ?
    """.trimMargin(), mapper, 3) {
      bindString(0, feed)
      bindLong(1, limit)
      bindLong(2, offset)
    }

    override fun toString(): String = "ArticleGroup.sq:selectDistinctKeyByFeed"
  }

  internal inner class SelectDistinctKeyByTermQuery<out T : Any>(
    public val term: String,
    public val limit: Long,
    public val offset: Long,
    mapper: (SqlCursor) -> T
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("article_group", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("article_group", listener = listener)
    }

    /**
     * Matches the feed variant apart from filtering on term.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-699508501, """
    |SELECT DISTINCT key FROM article_group
    |WHERE term = ?
    |LIMIT ? OFFSET ?
    """.trimMargin(), mapper, 3) {
      bindString(0, term)
      bindLong(1, limit)
      bindLong(2, offset)
    }

    override fun toString(): String = "ArticleGroup.sq:selectDistinctKeyByTerm"
  }

  internal inner class SelectDistinctKeyByFeedAndTermQuery<out T : Any>(
    public val feed: String,
    public val term: String,
    public val limit: Long,
    public val offset: Long,
    mapper: (SqlCursor) -> T
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("article_group", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("article_group", listener = listener)
    }

    /**
     * Both filter values bind before the paging values, following the order of markers in the SQL.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-1241521658, """
    |SELECT DISTINCT key FROM article_group
    |WHERE feed = ? AND term = ?
    |LIMIT ? OFFSET ?
    """.trimMargin(), mapper, 4) {
      bindString(0, feed)
      bindString(1, term)
      bindLong(2, limit)
      bindLong(3, offset)
    }

    /**
     * Label used by toString, matching the public method that builds this Query.
     */
    override fun toString(): String = "ArticleGroup.sq:selectDistinctKeyByFeedAndTerm"
  }
}
