/*
 * Reads and writes rows of the publication table through a SqlDriver, turning each row into a
 * Publication or into any value the caller chooses. Each read method builds a private Query
 * subclass that holds its bind arguments, runs its SQL when executed and passes each cursor row
 * through a mapper. The Int columns go through publicationAdapter on the way in and on the way
 * out. Each write method runs one statement and then calls notifyQueries for the "publication"
 * table, and every Query here registers its listeners under that same table name, so any write
 * prompts live queries to re-run.
 */
package com.velrotor.core.db

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver

/**
 * Transactions come from TransacterImpl, which keeps the driver used by every statement below.
 * publicationAdapter supplies the converters for pages, spread_version, spread_enrichments_version
 * and pages_downloaded, which are Int in Kotlin but bound and read as Long. Reads call decode and
 * writes call encode on the same adapter, so changing one converter changes both directions.
 */
class PublicationQueries(
  driver: SqlDriver,
  internal val publicationAdapter: Publication.Adapter,
) : TransacterImpl(driver) {
  /**
   * Returns one page of all publications and maps each row with the caller's mapper. The row
   * lambda reads columns by position 0 to 16 from SELECT *, so it depends on the table's column
   * order, and a column added or moved in the table would shift these indexes. Every column except
   * download_completed is forced non-null with !!, so a NULL in any of them throws when the row is
   * mapped. download_completed stays nullable and reaches the mapper as null after
   * updateForDownloadById clears it.
   */
  public fun <T : Any> selectAllPaged(
    limit: Long,
    offset: Long,
    mapper: (
      id: Long,
      customer: String,
      folder_id: Long,
      catalog: Long,
      display_name: String,
      pages: Int,
      publication_date: String,
      spread_file_type: String,
      spread_version: Int,
      spread_enrichments_version: Int,
      auto_delete: Boolean,
      pages_downloaded: Int,
      spread_enrichments_imported: Boolean,
      articles_imported: Boolean,
      download_count: Long,
      download_started: Long,
      download_completed: Long?,
    ) -> T,
  ): Query<T> = SelectAllPagedQuery(limit, offset) { cursor ->
    mapper(
      cursor.getLong(0)!!,
      cursor.getString(1)!!,
      cursor.getLong(2)!!,
      cursor.getLong(3)!!,
      cursor.getString(4)!!,
      publicationAdapter.pagesAdapter.decode(cursor.getLong(5)!!),
      cursor.getString(6)!!,
      cursor.getString(7)!!,
      publicationAdapter.spread_versionAdapter.decode(cursor.getLong(8)!!),
      publicationAdapter.spread_enrichments_versionAdapter.decode(cursor.getLong(9)!!),
      cursor.getBoolean(10)!!,
      publicationAdapter.pages_downloadedAdapter.decode(cursor.getLong(11)!!),
      cursor.getBoolean(12)!!,
      cursor.getBoolean(13)!!,
      cursor.getLong(14)!!,
      cursor.getLong(15)!!,
      cursor.getLong(16)
    )
  }

  /**
   * Convenience overload that builds a Publication from the 17 values in the same order. Example:
   * limit 20 and offset 40 yield at most the 41st to 60th rows in the query's sort order, and
   * fewer or none when the table is shorter.
   */
  public fun selectAllPaged(limit: Long, offset: Long): Query<Publication> = selectAllPaged(limit,
      offset) { id, customer, folder_id, catalog, display_name, pages, publication_date,
      spread_file_type, spread_version, spread_enrichments_version, auto_delete, pages_downloaded,
      spread_enrichments_imported, articles_imported, download_count, download_started,
      download_completed ->
    Publication(
      id,
      customer,
      folder_id,
      catalog,
      display_name,
      pages,
      publication_date,
      spread_file_type,
      spread_version,
      spread_enrichments_version,
      auto_delete,
      pages_downloaded,
      spread_enrichments_imported,
      articles_imported,
      download_count,
      download_started,
      download_completed
    )
  }

  /**
   * Uses the same row mapping as selectAllPaged, restricted to one customer and folder_id. The
   * arguments are bound in this order: customer, folder_id, limit, offset.
   */
  public fun <T : Any> selectByTitlePaged(
    customer: String,
    folder_id: Long,
    limit: Long,
    offset: Long,
    mapper: (
      id: Long,
      customer: String,
      folder_id: Long,
      catalog: Long,
      display_name: String,
      pages: Int,
      publication_date: String,
      spread_file_type: String,
      spread_version: Int,
      spread_enrichments_version: Int,
      auto_delete: Boolean,
      pages_downloaded: Int,
      spread_enrichments_imported: Boolean,
      articles_imported: Boolean,
      download_count: Long,
      download_started: Long,
      download_completed: Long?,
    ) -> T,
  ): Query<T> = SelectByTitlePagedQuery(customer, folder_id, limit, offset) { cursor ->
    mapper(
      cursor.getLong(0)!!,
      cursor.getString(1)!!,
      cursor.getLong(2)!!,
      cursor.getLong(3)!!,
      cursor.getString(4)!!,
      publicationAdapter.pagesAdapter.decode(cursor.getLong(5)!!),
      cursor.getString(6)!!,
      cursor.getString(7)!!,
      publicationAdapter.spread_versionAdapter.decode(cursor.getLong(8)!!),
      publicationAdapter.spread_enrichments_versionAdapter.decode(cursor.getLong(9)!!),
      cursor.getBoolean(10)!!,
      publicationAdapter.pages_downloadedAdapter.decode(cursor.getLong(11)!!),
      cursor.getBoolean(12)!!,
      cursor.getBoolean(13)!!,
      cursor.getLong(14)!!,
      cursor.getLong(15)!!,
      cursor.getLong(16)
    )
  }

  /**
   * The lambda parameter is named folder_id_ so it does not shadow this function's folder_id
   * argument. customer is shadowed, which changes nothing here because the row's customer equals
   * the filter value.
   */
  public fun selectByTitlePaged(
    customer: String,
    folder_id: Long,
    limit: Long,
    offset: Long,
  ): Query<Publication> = selectByTitlePaged(customer, folder_id, limit, offset) { id, customer,
      folder_id_, catalog, display_name, pages, publication_date, spread_file_type,
      spread_version, spread_enrichments_version, auto_delete, pages_downloaded,
      spread_enrichments_imported, articles_imported, download_count, download_started,
      download_completed ->
    Publication(
      id,
      customer,
      folder_id_,
      catalog,
      display_name,
      pages,
      publication_date,
      spread_file_type,
      spread_version,
      spread_enrichments_version,
      auto_delete,
      pages_downloaded,
      spread_enrichments_imported,
      articles_imported,
      download_count,
      download_started,
      download_completed
    )
  }

  /**
   * Looks up a single row by id. The returned Query yields zero rows when the id is absent, so a
   * caller using executeAsOne instead of executeAsOneOrNull gets an exception in that case.
   */
  public fun <T : Any> selectById(id: Long, mapper: (
    id: Long,
    customer: String,
    folder_id: Long,
    catalog: Long,
    display_name: String,
    pages: Int,
    publication_date: String,
    spread_file_type: String,
    spread_version: Int,
    spread_enrichments_version: Int,
    auto_delete: Boolean,
    pages_downloaded: Int,
    spread_enrichments_imported: Boolean,
    articles_imported: Boolean,
    download_count: Long,
    download_started: Long,
    download_completed: Long?,
  ) -> T): Query<T> = SelectByIdQuery(id) { cursor ->
    mapper(
      cursor.getLong(0)!!,
      cursor.getString(1)!!,
      cursor.getLong(2)!!,
      cursor.getLong(3)!!,
      cursor.getString(4)!!,
      publicationAdapter.pagesAdapter.decode(cursor.getLong(5)!!),
      cursor.getString(6)!!,
      cursor.getString(7)!!,
      publicationAdapter.spread_versionAdapter.decode(cursor.getLong(8)!!),
      publicationAdapter.spread_enrichments_versionAdapter.decode(cursor.getLong(9)!!),
      cursor.getBoolean(10)!!,
      publicationAdapter.pages_downloadedAdapter.decode(cursor.getLong(11)!!),
      cursor.getBoolean(12)!!,
      cursor.getBoolean(13)!!,
      cursor.getLong(14)!!,
      cursor.getLong(15)!!,
      cursor.getLong(16)
    )
  }

  /**
   * The row's id is bound to id_ because the name id is already taken by this function's argument.
   */
  public fun selectById(id: Long): Query<Publication> = selectById(id) { id_, customer,
      folder_id, catalog, display_name, pages, publication_date, spread_file_type,
      spread_version, spread_enrichments_version, auto_delete, pages_downloaded,
      spread_enrichments_imported, articles_imported, download_count, download_started,
      download_completed ->
    Publication(
      id_,
      customer,
      folder_id,
      catalog,
      display_name,
      pages,
      publication_date,
      spread_file_type,
      spread_version,
      spread_enrichments_version,
      auto_delete,
      pages_downloaded,
      spread_enrichments_imported,
      articles_imported,
      download_count,
      download_started,
      download_completed
    )
  }

  /**
   * Returns every row for a customer and catalog pair. Nothing here limits the result to one row,
   * and the SQL has no ORDER BY, so the rows come back in whatever order the database yields.
   */
  public fun <T : Any> selectByPublication(
    customer: String,
    catalog: Long,
    mapper: (
      id: Long,
      customer: String,
      folder_id: Long,
      catalog: Long,
      display_name: String,
      pages: Int,
      publication_date: String,
      spread_file_type: String,
      spread_version: Int,
      spread_enrichments_version: Int,
      auto_delete: Boolean,
      pages_downloaded: Int,
      spread_enrichments_imported: Boolean,
      articles_imported: Boolean,
      download_count: Long,
      download_started: Long,
      download_completed: Long?,
    ) -> T,
  ): Query<T> = SelectByPublicationQuery(customer, catalog) { cursor ->
    mapper(
      cursor.getLong(0)!!,
      cursor.getString(1)!!,
      cursor.getLong(2)!!,
      cursor.getLong(3)!!,
      cursor.getString(4)!!,
      publicationAdapter.pagesAdapter.decode(cursor.getLong(5)!!),
      cursor.getString(6)!!,
      cursor.getString(7)!!,
      publicationAdapter.spread_versionAdapter.decode(cursor.getLong(8)!!),
      publicationAdapter.spread_enrichments_versionAdapter.decode(cursor.getLong(9)!!),
      cursor.getBoolean(10)!!,
      publicationAdapter.pages_downloadedAdapter.decode(cursor.getLong(11)!!),
      cursor.getBoolean(12)!!,
      cursor.getBoolean(13)!!,
      cursor.getLong(14)!!,
      cursor.getLong(15)!!,
      cursor.getLong(16)
    )
  }

  /**
   * Follows the same naming pattern: customer_ and catalog_ keep the row values apart from the
   * function arguments.
   */
  public fun selectByPublication(customer: String, catalog: Long): Query<Publication> =
      selectByPublication(customer, catalog) { id, customer_, folder_id, catalog_, display_name,
      pages, publication_date, spread_file_type, spread_version, spread_enrichments_version,
      auto_delete, pages_downloaded, spread_enrichments_imported, articles_imported,
      download_count, download_started, download_completed ->
    Publication(
      id,
      customer_,
      folder_id,
      catalog_,
      display_name,
      pages,
      publication_date,
      spread_file_type,
      spread_version,
      spread_enrichments_version,
      auto_delete,
      pages_downloaded,
      spread_enrichments_imported,
      articles_imported,
      download_count,
      download_started,
      download_completed
    )
  }

  /**
   * Reads only the id column at position 0, so this lookup uses no adapter and does not depend on
   * the order of the other columns.
   */
  public fun selectIdByPublication(customer: String, catalog: Long): Query<Long> =
      SelectIdByPublicationQuery(customer, catalog) { cursor ->
    cursor.getLong(0)!!
  }

  /**
   * Creates a row at the start of a download. Only the ten listed columns are bound. The rest,
   * including auto_delete, pages_downloaded, the two imported flags, download_count and
   * download_completed, are left to the table's own defaults. The new id is not returned, but
   * selectIdByPublication with the same customer and catalog can read it back.
   */
  public fun insertForDownload(
    customer: String,
    folder_id: Long,
    catalog: Long,
    display_name: String,
    pages: Int,
    publication_date: String,
    spread_file_type: String,
    spread_version: Int,
    spread_enrichments_version: Int,
    download_started: Long,
  ) {
    // The ten placeholders map in order to bind indexes 0 to 9, and the count 10 passed here has
    // to equal the number of placeholders.
    driver.execute(917054118,
        """
    |INSERT INTO publication(
    |customer, folder_id, catalog, display_name, pages, publication_date,
    |spread_file_type, spread_version, spread_enrichments_version,
    |download_started
    |) VALUES(
    |?,?,?,?,?,?,
    |?,?,?,
    |?
    |)
    """.trimMargin(), 10) {
          bindString(0, customer)
          bindLong(1, folder_id)
          bindLong(2, catalog)
          bindString(3, display_name)
          // Int values go through the adapter's encode before binding, which mirrors the decode
          // used when rows are read.
          bindLong(4, publicationAdapter.pagesAdapter.encode(pages))
          bindString(5, publication_date)
          bindString(6, spread_file_type)
          bindLong(7, publicationAdapter.spread_versionAdapter.encode(spread_version))
          bindLong(8, publicationAdapter.spread_enrichments_versionAdapter.encode(spread_enrichments_version))
          bindLong(9, download_started)
        }
    // Emitting "publication" notifies every query registered through addListener on that table,
    // including queries over rows this insert did not touch.
    notifyQueries(917054118, { emit -> emit("publication") })
  }

  /**
   * Sets auto_delete on one row. An unknown id updates nothing, but notifyQueries still runs, so
   * listeners re-query anyway.
   */
  public fun updateAutoDeleteById(auto_delete: Boolean, id: Long) {
    driver.execute(-1400872217, """UPDATE publication SET auto_delete = ? WHERE id = ?""", 2) {
          bindBoolean(0, auto_delete)
          bindLong(1, id)
        }
    notifyQueries(-1400872217, { emit -> emit("publication") })
  }

  /**
   * Sets auto_delete on every row that matches the customer and catalog, which can be several rows
   * or none.
   */
  public fun updateAutoDeleteByPublication(
    auto_delete: Boolean,
    customer: String,
    catalog: Long,
  ) {
    driver.execute(810619360,
        """UPDATE publication SET auto_delete = ? WHERE customer = ? AND catalog = ?""", 3) {
          bindBoolean(0, auto_delete)
          bindString(1, customer)
          bindLong(2, catalog)
        }
    notifyQueries(810619360, { emit -> emit("publication") })
  }

  /**
   * Increments inside the SQL instead of reading the value and writing it back, so the read and
   * the add happen in one statement. Example: pages_downloaded 4 becomes 5. Nothing here caps the
   * value at pages.
   */
  public fun increasePagesDownloadedById(id: Long) {
    driver.execute(716076041,
        """UPDATE publication SET pages_downloaded = pages_downloaded + 1 WHERE id = ?""", 1) {
          bindLong(0, id)
        }
    notifyQueries(716076041, { emit -> emit("publication") })
  }

  /**
   * Records when a download finished. Passing null puts download_completed back to NULL, the same
   * state that updateForDownloadById leaves.
   */
  public fun completeDownloadById(download_completed: Long?, id: Long) {
    driver.execute(-1556591899,
        """UPDATE publication SET download_completed = ? WHERE id = ?""", 2) {
          bindLong(0, download_completed)
          bindLong(1, id)
        }
    notifyQueries(-1556591899, { emit -> emit("publication") })
  }

  /**
   * Restarts a download on an existing row. Besides the bound metadata, the SQL resets
   * pages_downloaded to 0, clears both imported flags, sets download_completed to NULL and adds
   * one to download_count. Example: a row with download_count 2, pages_downloaded 12 and a
   * completion time ends with download_count 3, pages_downloaded 0 and no completion time.
   */
  public fun updateForDownloadById(
    folder_id: Long,
    display_name: String,
    pages: Int,
    publication_date: String,
    spread_file_type: String,
    spread_version: Int,
    spread_enrichments_version: Int,
    download_started: Long,
    id: Long,
  ) {
    // There are nine placeholders: bind index 7 is download_started and index 8 is the WHERE id. A
    // new placeholder inserted into the SET list shifts both of them.
    driver.execute(1400821640,
        """
    |UPDATE publication SET
    |folder_id=?, display_name=?, pages=?, publication_date=?,
    |spread_file_type=?, spread_version=?, spread_enrichments_version=?,
    |pages_downloaded=0, spread_enrichments_imported=0, articles_imported=0,
    |download_count=download_count+1, download_started=?, download_completed=NULL
    |WHERE id = ?
    """.trimMargin(), 9) {
          bindLong(0, folder_id)
          bindString(1, display_name)
          bindLong(2, publicationAdapter.pagesAdapter.encode(pages))
          bindString(3, publication_date)
          bindString(4, spread_file_type)
          bindLong(5, publicationAdapter.spread_versionAdapter.encode(spread_version))
          bindLong(6, publicationAdapter.spread_enrichments_versionAdapter.encode(spread_enrichments_version))
          bindLong(7, download_started)
          bindLong(8, id)
        }
    notifyQueries(1400821640, { emit -> emit("publication") })
  }

  /**
   * Removes the row. An unknown id deletes nothing but still triggers the notification.
   */
  public fun deleteById(id: Long) {
    driver.execute(-815860433, """DELETE FROM publication WHERE id = ?""", 1) {
          bindLong(0, id)
        }
    notifyQueries(-815860433, { emit -> emit("publication") })
  }

  /**
   * Holds limit and offset so each execution re-binds the same values, which means a new page
   * needs a new Query from selectAllPaged.
   */
  private inner class SelectAllPagedQuery<out T : Any>(
    public val limit: Long,
    public val offset: Long,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    /**
     * Every Query in this class listens on the "publication" name, the same name each write method
     * emits.
     */
    override fun addListener(listener: Listener) {
      driver.addListener("publication", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("publication", listener = listener)
    }

    /**
     * The sort runs from publication_date down to id DESC, and the final key gives rows that share
     * all earlier keys a fixed order by id. Paging is by offset, so rows inserted or deleted
     * between page fetches shift the rows that later pages return.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(1171182530, """
    |SELECT * FROM publication
    |ORDER BY publication_date DESC, customer ASC, folder_id ASC, id DESC
    |LIMIT ? OFFSET ?
    """.trimMargin(), mapper, 2) {
      // limit is bound before offset to match the order of LIMIT ? OFFSET ? in the SQL.
      bindLong(0, limit)
      bindLong(1, offset)
    }

    override fun toString(): String = "Publication.sq:selectAllPaged"
  }

  /**
   * Carries the customer and folder filter together with the paging values for selectByTitlePaged.
   */
  private inner class SelectByTitlePagedQuery<out T : Any>(
    public val customer: String,
    public val folder_id: Long,
    public val limit: Long,
    public val offset: Long,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("publication", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("publication", listener = listener)
    }

    /**
     * Within one customer and folder, only publication_date and id order the rows, with the
     * highest publication_date first.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(1061119522, """
    |SELECT * FROM publication
    |WHERE customer = ? AND folder_id = ?
    |ORDER BY publication_date DESC, id DESC
    |LIMIT ? OFFSET ?
    """.trimMargin(), mapper, 4) {
      bindString(0, customer)
      bindLong(1, folder_id)
      bindLong(2, limit)
      bindLong(3, offset)
    }

    override fun toString(): String = "Publication.sq:selectByTitlePaged"
  }

  /**
   * Holds the id that selectById filters on.
   */
  private inner class SelectByIdQuery<out T : Any>(
    public val id: Long,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("publication", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("publication", listener = listener)
    }

    /**
     * Binds the single id placeholder at index 0, and the SQL has no LIMIT.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(58561536, """SELECT * FROM publication WHERE id = ?""", mapper, 1) {
      bindLong(0, id)
    }

    override fun toString(): String = "Publication.sq:selectById"
  }

  private inner class SelectByPublicationQuery<out T : Any>(
    public val customer: String,
    public val catalog: Long,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("publication", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("publication", listener = listener)
    }

    /**
     * Uses the same WHERE clause as selectIdByPublication, so both find the same rows for a given
     * pair.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(1338445031, """
    |SELECT * FROM publication
    |WHERE customer = ? AND catalog = ?
    """.trimMargin(), mapper, 2) {
      bindString(0, customer)
      bindLong(1, catalog)
    }

    override fun toString(): String = "Publication.sq:selectByPublication"
  }

  /**
   * Is generic in T, even though selectIdByPublication always maps its rows to Long.
   */
  private inner class SelectIdByPublicationQuery<out T : Any>(
    public val customer: String,
    public val catalog: Long,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("publication", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("publication", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-1125189876, """
    |SELECT id FROM publication
    |WHERE customer = ? AND catalog = ?
    """.trimMargin(), mapper, 2) {
      bindString(0, customer)
      bindLong(1, catalog)
    }

    /**
     * Returns the label printed for this Query, for example in logs.
     */
    override fun toString(): String = "Publication.sq:selectIdByPublication"
  }
}
