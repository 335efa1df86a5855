/*
 * Maps the publication_section table to Kotlin calls: one query reads a publication's sections,
 * and two writes add or remove rows. The Int columns pass through the adapter's ColumnAdapter
 * pairs. Values are encoded to Long when bound and decoded from Long when read, while
 * publication_id and display_name pass unchanged. After running, each write signals listeners on
 * the publication_section table, so live SelectByPublicationIdQuery instances are told to re-run.
 */
package com.velrotor.core.db

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver
import com.velrotor.core.db.publicationSection.SelectByPublicationId

class PublicationSectionQueries(
  driver: SqlDriver,
  private val publication_sectionAdapter: Publication_section.Adapter,
) : TransacterImpl(driver) {
  /**
   * Cursor indices 0 to 5 follow the SELECT column order, and a NULL in any column makes the
   * non-null assertion throw before the mapper is called.
   */
  public fun <T : Any> selectByPublicationId(publication_id: Long, mapper: (
    first_page: Int,
    last_page: Int,
    number: Int,
    display_name: String,
    width: Int,
    height: Int,
  ) -> T): Query<T> = SelectByPublicationIdQuery(publication_id) { cursor ->
    mapper(
      publication_sectionAdapter.first_pageAdapter.decode(cursor.getLong(0)!!),
      publication_sectionAdapter.last_pageAdapter.decode(cursor.getLong(1)!!),
      publication_sectionAdapter.numberAdapter.decode(cursor.getLong(2)!!),
      cursor.getString(3)!!,
      publication_sectionAdapter.widthAdapter.decode(cursor.getLong(4)!!),
      publication_sectionAdapter.heightAdapter.decode(cursor.getLong(5)!!)
    )
  }

  /**
   * Default mapper that packs each row into a SelectByPublicationId value.
   */
  public fun selectByPublicationId(publication_id: Long): Query<SelectByPublicationId> =
      selectByPublicationId(publication_id) { first_page, last_page, number, display_name, width, height ->
    SelectByPublicationId(
      first_page,
      last_page,
      number,
      display_name,
      width,
      height
    )
  }

  public fun insert(
    publication_id: Long,
    first_page: Int,
    last_page: Int,
    number: Int,
    display_name: String,
    width: Int,
    height: Int,
  ) {
    // Bind indices 0 to 6 match the seven placeholders in column order, and each Int field is
    // encoded through its adapter before binding.
    driver.execute(-1115238136, """
        |INSERT INTO publication_section (publication_id, first_page, last_page, number, display_name, width, height)
        |VALUES(?,?,?,?,?,?,?)
        """.trimMargin(), 7) {
          bindLong(0, publication_id)
          bindLong(1, publication_sectionAdapter.first_pageAdapter.encode(first_page))
          bindLong(2, publication_sectionAdapter.last_pageAdapter.encode(last_page))
          bindLong(3, publication_sectionAdapter.numberAdapter.encode(number))
          bindString(4, display_name)
          bindLong(5, publication_sectionAdapter.widthAdapter.encode(width))
          bindLong(6, publication_sectionAdapter.heightAdapter.encode(height))
        }
    // Notifies only after the statement has run, so listeners re-read with the new row in place.
    notifyQueries(-1115238136) { emit ->
      emit("publication_section")
    }
  }

  public fun deleteByPublicationId(publication_id: Long) {
    // Removes every section of the publication. If no rows match, nothing changes, yet listeners
    // are still notified below.
    driver.execute(708733430, """DELETE FROM publication_section WHERE publication_id = ?""", 1) {
          bindLong(0, publication_id)
        }
    notifyQueries(708733430) { emit ->
      emit("publication_section")
    }
  }

  /**
   * Listeners attach to the table name that insert and delete emit, which ties this query's
   * refreshes to those writes.
   */
  private inner class SelectByPublicationIdQuery<out T : Any>(
    public val publication_id: Long,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("publication_section", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("publication_section", listener = listener)
    }

    /**
     * Rows come back sorted by first_page, so sections with first pages 30, 1 and 12 are read as
     * 1, 12, 30.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-1015476603,
        """
    |SELECT first_page, last_page, number, display_name, width, height
    |FROM publication_section WHERE publication_id = ? ORDER BY first_page
    """.trimMargin(), mapper, 1) {
      bindLong(0, publication_id)
    }

    override fun toString(): String = "PublicationSection.sq:selectByPublicationId"
  }
}
