/*
 * Wraps the SQL for the article table through a SqlDriver. Each select method returns an inner
 * Query object that holds its arguments and a row mapper, and the SQL runs only when that Query is
 * executed, binding the stored arguments each time. Write methods run at once and then call
 * notifyQueries, whose emitted table names reach the listeners that each Query registers under
 * "article", so live queries re-run after a write. The full-row selects also have an overload that
 * returns Article rows through SelectAllArticlesMapper.
 */
package com.velrotor.core.db

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver

/**
 * Every query and statement here works on the single table article, so each query watches only
 * that table and each write notifies it.
 */
class ArticleQueries(
  driver: SqlDriver
) : TransacterImpl(driver) {
  /**
   * Builds the Query and runs nothing yet. limit and offset go straight to SQLite, so limit 20
   * with offset 40 skips 40 rows and returns up to 20, and a negative limit means no upper bound.
   * There is no ORDER BY, so rows come in whatever order SQLite returns them.
   */
  public fun <T : Any> selectAllArticles(
    limit: Long,
    offset: Long,
    mapper: (
      id: Long,
      key: String,
      title: String,
      published: Long,
      updated: Long,
      version: Long,
    ) -> T
  ): Query<T> = SelectAllArticlesQuery(limit, offset, SelectAllArticlesCursorLambda(mapper))

  /**
   * Passes SelectAllArticlesMapper so that each six-column row becomes an Article.
   */
  public fun selectAllArticles(limit: Long, offset: Long): Query<Article> =
      selectAllArticles(limit, offset, SelectAllArticlesMapper)

  /**
   * Matches on the id column and yields an empty result when no row has that id.
   */
  public fun <T : Any> selectArticleById(
    id: Long,
    mapper: (
      id: Long,
      key: String,
      title: String,
      published: Long,
      updated: Long,
      version: Long,
    ) -> T
  ): Query<T> = SelectArticleByIdQuery(id, SelectArticleByIdCursorLambda(mapper))

  /**
   * Reuses SelectAllArticlesMapper because SELECT * returns the same six columns as
   * selectAllArticles.
   */
  public fun selectArticleById(id: Long): Query<Article> = selectArticleById(id, SelectAllArticlesMapper)

  /**
   * Exact match on key, returning all six columns in table order, like the two selects above.
   */
  public fun <T : Any> selectArticleByKey(
    key: String,
    mapper: (
      id: Long,
      key: String,
      title: String,
      published: Long,
      updated: Long,
      version: Long,
    ) -> T
  ): Query<T> = SelectArticleByKeyQuery(key, SelectAllArticlesCursorLambda(mapper))

  public fun selectArticleByKey(key: String): Query<Article> = selectArticleByKey(key, SelectAllArticlesMapper)

  /**
   * Reads only updated and version, in that order, so the mapper's first argument is cursor column
   * 0, updated. Both reads use !!, so a NULL in either column throws when the row is mapped.
   */
  public fun <T : Any> selectArticleVersionColumnsByKey(
    key: String,
    mapper: (updated: Long, version: Long) -> T
  ): Query<T> = SelectArticleVersionColumnsByKeyQuery(key) { cursor ->
    mapper(
      cursor.getLong(0)!!,
      cursor.getLong(1)!!
    )
  }

  /**
   * SELECT 1 gives the constant 1 for each row with this key, so an empty result means the key is
   * absent, and no article column is read.
   */
  public fun selectConstantByKey(key: String): Query<Long> = SelectConstantByKeyQuery(key) { cursor ->
    cursor.getLong(0)!!
  }

  /**
   * Exact title match with paging. The mapper gets key, title and published from columns 0, 1 and
   * 2, the order of the SELECT list.
   */
  public fun <T : Any> selectContentColumnsByTitle(
    title: String,
    limit: Long,
    offset: Long,
    mapper: (key: String, title: String, published: Long) -> T
  ): Query<T> = SelectContentColumnsByTitleQuery(title, limit, offset) { cursor ->
    mapper(cursor.getString(0)!!, cursor.getString(1)!!, cursor.getLong(2)!!)
  }

  /**
   * The prefix is joined to '%' inside the SQL, so "Elect" matches "Election day". SQLite's LIKE
   * ignores ASCII case by default, and any % or _ inside prefix also acts as a wildcard.
   */
  public fun <T : Any> selectContentColumnsByTitlePrefix(
    prefix: String,
    limit: Long,
    offset: Long,
    mapper: (key: String, title: String, published: Long) -> T
  ): Query<T> = SelectContentColumnsByTitlePrefixQuery(prefix, limit, offset) { cursor ->
    mapper(cursor.getString(0)!!, cursor.getString(1)!!, cursor.getLong(2)!!)
  }

  /**
   * Puts '%' on both sides, so "vote" also matches "Early voters".
   */
  public fun <T : Any> selectContentColumnstByTitleSubstring(
    substring: String,
    limit: Long,
    offset: Long,
    mapper: (key: String, title: String, published: Long) -> T
  ): Query<T> = SelectContentColumnstByTitleSubstringQuery(substring, limit, offset) { cursor ->
    mapper(cursor.getString(0)!!, cursor.getString(1)!!, cursor.getLong(2)!!)
  }

  /**
   * Key-only forms of the three title searches. Each row maps to its key string, and the same
   * match and paging rules hold.
   */
  public fun selectKeyByTitle(title: String, limit: Long, offset: Long): Query<String> =
      SelectKeyByTitleQuery(title, limit, offset) { cursor -> cursor.getString(0)!! }

  public fun selectKeyByTitlePrefix(prefix: String, limit: Long, offset: Long): Query<String> =
      SelectKeyByTitlePrefixQuery(prefix, limit, offset) { cursor -> cursor.getString(0)!! }

  public fun selectKeyByTitleSubstring(substring: String, limit: Long, offset: Long): Query<String> =
      SelectKeyByTitleSubstringQuery(substring, limit, offset) { cursor -> cursor.getString(0)!! }

  public fun insertArticle(
    key: String,
    title: String,
    published: Long,
    updated: Long,
    version: Long,
  ) {
    // The id column is left out of the column list, so its value comes from the table. The 5 is
    // the number of ? placeholders, which InsertArticleLambda fills in the order key, title,
    // published, updated, version.
    driver.execute(-1466371617, """
        |INSERT INTO article(key, title, published, updated, version)
        |VALUES(?, ?, ?, ?, ?)
        """.trimMargin(), 5, InsertArticleLambda(key, title, published, updated, version))
    // Runs only after the insert has been executed, so listeners that re-query see the new row.
    notifyQueries(-1466371617, InsertArticleEmitLambda)
  }

  /**
   * Parameters follow the SET order, with key last because it belongs to the WHERE clause. This
   * differs from insertArticle's order, and swapping title and key at a call site still compiles,
   * since both are String.
   */
  public fun updateArticle(
    title: String,
    version: Long,
    published: Long,
    updated: Long,
    key: String,
  ) {
    driver.execute(-1004217493, """
        |UPDATE article SET title = ?, version = ?, published = ?, updated = ?
        |WHERE key = ?
        """.trimMargin(), 5) {
          // Binder indices are zero-based and follow the order of the ? marks: 0 to 3 fill the SET
          // list and 4 fills WHERE key.
          bindString(0, title)
          bindLong(1, version)
          bindLong(2, published)
          bindLong(3, updated)
          bindString(4, key)
        }
    // Emits "article" even when no row had this key, so listeners re-run after every call.
    notifyQueries(-1004217493) { emit ->
      emit("article")
    }
  }

  public fun deleteAllArticles() {
    // The statement has no placeholders, so the count is 0 and no binder is passed.
    driver.execute(-1394583612, """DELETE FROM article""", 0)
    notifyQueries(-1394583612, DeleteAllArticlesLambda)
  }

  public fun deleteArticleByKey(key: String) {
    // Removes every row whose key equals the argument. A key that isn't there changes nothing and
    // raises no SQL error.
    driver.execute(-1240318330, """
        |DELETE FROM article
        |WHERE key = ?
        """.trimMargin(), 1, DeleteArticleByKeyLambda(key))
    notifyQueries(-1240318330, DeleteArticleByKeyEmitLambda)
  }

  /**
   * Keeps its bind values as public fields so the binder can read them each time the query runs.
   * The mapper given to Query turns one cursor row into T.
   */
  internal inner class SelectAllArticlesQuery<out T : Any>(
    public val limit: Long,
    public val offset: Long,
    mapper: (SqlCursor) -> T
  ) : Query<T>(mapper) {
    /**
     * Registering under the table name lets any notifyQueries that emits "article" reach this
     * listener.
     */
    override fun addListener(listener: Query.Listener) {
      driver.addListener("article", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("article", listener = listener)
    }

    /**
     * Called each time results are read, so a re-run after a notification binds the stored limit
     * and offset again. The 2 is the placeholder count.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(1270341212, """
    |SELECT * FROM article
    |LIMIT ? OFFSET ?
    """.trimMargin(), mapper, 2, SelectAllArticlesQueryExecuteLambda(this))

    /**
     * Names the query file and the query label, and is the text this query shows whenever it is
     * turned into a string.
     */
    override fun toString(): String = "Article.sq:selectAllArticles"
  }

  /**
   * Same shape as SelectAllArticlesQuery, with the single id bound into the one placeholder.
   */
  internal inner class SelectArticleByIdQuery<out T : Any>(
    public val id: Long,
    mapper: (SqlCursor) -> T
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("article", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("article", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-1880395307, """
    |SELECT * FROM article
    |WHERE id = ?
    """.trimMargin(), mapper, 1, SelectArticleByIdQueryExecuteLambda(this))

    override fun toString(): String = "Article.sq:selectArticleById"
  }

  internal inner class SelectArticleByKeyQuery<out T : Any>(
    public val key: String,
    mapper: (SqlCursor) -> T
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("article", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("article", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-1880127018, """
    |SELECT * FROM article
    |WHERE key = ?
    """.trimMargin(), mapper, 1, SelectArticleByKeyQueryExecuteLambda(this))

    override fun toString(): String = "Article.sq:selectArticleByKey"
  }

  internal inner class SelectArticleVersionColumnsByKeyQuery<out T : Any>(
    public val key: String,
    mapper: (SqlCursor) -> T
  ) : Query<T>(mapper) {
    /**
     * Listens to the whole table, so a change to any article, not just this key, re-runs it.
     */
    override fun addListener(listener: Query.Listener) {
      driver.addListener("article", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("article", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(1528306551, """
    |SELECT updated, version FROM article
    |WHERE key = ?
    """.trimMargin(), mapper, 1, SelectArticleVersionColumnsByKeyQueryExecuteLambda(this))

    override fun toString(): String = "Article.sq:selectArticleVersionColumnsByKey"
  }

  internal inner class SelectConstantByKeyQuery<out T : Any>(
    public val key: String,
    mapper: (SqlCursor) -> T
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("article", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("article", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-605151375, """
    |SELECT 1 FROM article
    |WHERE key = ?
    """.trimMargin(), mapper, 1, SelectConstantByKeyQueryExecuteLambda(this))

    override fun toString(): String = "Article.sq:selectConstantByKey"
  }

  internal inner class SelectContentColumnsByTitleQuery<out T : Any>(
    public val title: String,
    public val limit: Long,
    public val offset: Long,
    mapper: (SqlCursor) -> T
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("article", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("article", listener = listener)
    }

    /**
     * Three placeholders: title, then limit and offset.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-1190463291, """
    |SELECT key, title, published FROM article
    |WHERE title = ?
    |LIMIT ? OFFSET ?
    """.trimMargin(), mapper, 3, SelectContentColumnsByTitleQueryExecuteLambda(this))

    override fun toString(): String = "Article.sq:selectContentColumnsByTitle"
  }

  internal inner class SelectContentColumnsByTitlePrefixQuery<out T : Any>(
    public val prefix: String,
    public val limit: Long,
    public val offset: Long,
    mapper: (SqlCursor) -> T
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("article", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("article", listener = listener)
    }

    /**
     * The concatenation happens in SQL, so the bound value is the raw prefix with no trailing %.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(1069553785, """
    |SELECT key, title, published FROM article
    |WHERE title LIKE ? || '%'
    |LIMIT ? OFFSET ?
    """.trimMargin(), mapper, 3, SelectContentColumnsByTitlePrefixQueryExecuteLambda(this))

    override fun toString(): String = "Article.sq:selectContentColumnsByTitlePrefix"
  }

  internal inner class SelectContentColumnstByTitleSubstringQuery<out T : Any>(
    public val substring: String,
    public val limit: Long,
    public val offset: Long,
    mapper: (SqlCursor) -> T
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("article", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("article", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-260787127, """
    |SELECT key, title, published FROM article
    |WHERE title LIKE '%' || ? || '%'
    |LIMIT ? OFFSET ?
    """.trimMargin(), mapper, 3, SelectContentColumnstByTitleSubstringQueryExecuteLambda(this))

    override fun toString(): String = "Article.sq:selectContentColumnstByTitleSubstring"
  }

  internal inner class SelectKeyByTitleQuery<out T : Any>(
    public val title: String,
    public val limit: Long,
    public val offset: Long,
    mapper: (SqlCursor) -> T
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("article", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("article", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-1707218741, """
    |SELECT key FROM article
    |WHERE title = ?
    |LIMIT ? OFFSET ?
    """.trimMargin(), mapper, 3, SelectKeyByTitleQueryExecuteLambda(this))

    override fun toString(): String = "Article.sq:selectKeyByTitle"
  }

  internal inner class SelectKeyByTitlePrefixQuery<out T : Any>(
    public val prefix: String,
    public val limit: Long,
    public val offset: Long,
    mapper: (SqlCursor) -> T
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("article", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("article", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-1318307455, """
    |SELECT key FROM article
    |WHERE title LIKE ? || '%'
    |LIMIT ? OFFSET ?
    """.trimMargin(), mapper, 3, SelectKeyByTitlePrefixQueryExecuteLambda(this))

    override fun toString(): String = "Article.sq:selectKeyByTitlePrefix"
  }

  internal inner class SelectKeyByTitleSubstringQuery<out T : Any>(
    public val substring: String,
    public val limit: Long,
    public val offset: Long,
    mapper: (SqlCursor) -> T
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("article", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("article", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(1917406641, """
    |SELECT key FROM article
    |WHERE title LIKE '%' || ? || '%'
    |LIMIT ? OFFSET ?
    """.trimMargin(), mapper, 3, SelectKeyByTitleSubstringQueryExecuteLambda(this))

    override fun toString(): String = "Article.sq:selectKeyByTitleSubstring"
  }
}
