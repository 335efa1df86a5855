/*
 * Runs the page_category statements: a select by publication_id ordered by first_page, an insert,
 * and a delete by publication_id. Int page numbers pass through the table's adapter, encoded to
 * Long on write and decoded on read. Each write calls notifyQueries with the table name, and the
 * select registers driver listeners under that same name, so live selectByPublicationId queries
 * learn to re-run after any insert or delete.
 */
package com.velrotor.core.db

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver

import com.velrotor.core.db.pageCategory.SelectByPublicationId

public class PageCategoryQueries(
  driver: SqlDriver,
  private val page_categoryAdapter: Page_category.Adapter
) : TransacterImpl(driver) {
  /**
   * Cursor indices follow the SELECT column order: 0 first_page, 1 last_page, 2 display_name; the
   * !! assertions throw if any of them is NULL.
   */
  public fun <T : Any> selectByPublicationId(publication_id: Long, mapper: (
    first_page: Int,
    last_page: Int,
    display_name: String
  ) -> T): Query<T> = SelectByPublicationIdQuery(publication_id) { cursor ->
    mapper(
      page_categoryAdapter.first_pageAdapter.decode(cursor.getLong(0)!!),
      page_categoryAdapter.last_pageAdapter.decode(cursor.getLong(1)!!),
      cursor.getString(2)!!
    )
  }

  /**
   * Convenience overload that maps each row into a SelectByPublicationId value.
   */
  public fun selectByPublicationId(publication_id: Long): Query<SelectByPublicationId> =
      selectByPublicationId(publication_id) { first_page, last_page, display_name ->
    SelectByPublicationId(
      first_page,
      last_page,
      display_name
    )
  }

  public fun insert(
    publication_id: Long,
    first_page: Int,
    last_page: Int,
    display_name: String
  ) {
    driver.execute(1930942364,
        """INSERT INTO page_category (publication_id, first_page, last_page, display_name)
        |VALUES(?,?,?,?)""".trimMargin(), 4) {
          // Bind indices are zero-based and match the column list; the 4 above is the parameter
          // count.
          bindLong(0, publication_id)
          bindLong(1, page_categoryAdapter.first_pageAdapter.encode(first_page))
          bindLong(2, page_categoryAdapter.last_pageAdapter.encode(last_page))
          bindString(3, display_name)
        }
    notifyQueries(1930942364) { emit -> emit("page_category") }
  }

  public fun deleteByPublicationId(publication_id: Long) {
    // Notifies listeners even when no row matched the publication_id.
    driver.execute(1410656482, """DELETE FROM page_category WHERE publication_id = ?""", 1) {
          bindLong(0, publication_id)
        }
    notifyQueries(1410656482) { emit -> emit("page_category") }
  }

  /**
   * Keeps publication_id so each execute binds it again; listeners are keyed only by table, so a
   * write for any publication notifies every such query.
   */
  private inner class SelectByPublicationIdQuery<out T : Any>(
    public val publication_id: Long,
    mapper: (SqlCursor) -> T
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("page_category", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("page_category", listener = listener)
    }

    /**
     * Rows with equal first_page come back in no guaranteed order.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-313553551,
        """SELECT first_page, last_page, display_name
    |FROM page_category WHERE publication_id = ? ORDER BY first_page""".trimMargin(), mapper, 1) {
      bindLong(0, publication_id)
    }

    override fun toString(): String = "PageCategory.sq:selectByPublicationId"
  }
}
