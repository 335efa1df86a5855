/*
 * Reads and writes rows of the page_hotspot table through an SqlDriver, converting the Int columns
 * to and from stored Long values with the adapters in Page_hotspot.Adapter. Each select comes in
 * two forms: a generic one that takes a mapper lambda, and a convenience one that builds a row
 * class through that mapper. Both forms wrap a private Query subclass whose execute runs the SQL
 * with bound arguments. Those queries listen on the "page_hotspot" table name, and insert and
 * deleteByPublicationId emit that same name after they run, so any write makes live queries fetch
 * again.
 */
package com.velrotor.core.db

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver

import com.velrotor.core.db.pageHotspot.SelectByPublicationId

public class PageHotspotQueries(
  driver: SqlDriver,
  private val page_hotspotAdapter: Page_hotspot.Adapter,
) : TransacterImpl(driver) {
  /**
   * Cursor indices 0 to 9 follow the SELECT column order. Only label, at index 7, may be null;
   * every other column is forced non-null with !!, so a NULL there throws. The six numeric columns
   * are read as Long and decoded to Int by their own adapter.
   */
  public fun <T : Any> selectByPublicationIdAndPage(
    publication_id: Long,
    page: Int,
    mapper: (
      page: Int,
      z_position: Int,
      bb_left: Int,
      bb_top: Int,
      bb_right: Int,
      bb_bottom: Int,
      contour: String,
      label: String?,
      type: String,
      content: String,
    ) -> T,
  ): Query<T> = SelectByPublicationIdAndPageQuery(publication_id, page) { cursor ->
    mapper(
      page_hotspotAdapter.pageAdapter.decode(cursor.getLong(0)!!),
      page_hotspotAdapter.z_positionAdapter.decode(cursor.getLong(1)!!),
      page_hotspotAdapter.bb_leftAdapter.decode(cursor.getLong(2)!!),
      page_hotspotAdapter.bb_topAdapter.decode(cursor.getLong(3)!!),
      page_hotspotAdapter.bb_rightAdapter.decode(cursor.getLong(4)!!),
      page_hotspotAdapter.bb_bottomAdapter.decode(cursor.getLong(5)!!),
      cursor.getString(6)!!,
      cursor.getString(7),
      cursor.getString(8)!!,
      cursor.getString(9)!!
    )
  }

  /**
   * The lambda names its first parameter page_ so it does not shadow the outer page argument.
   */
  public fun selectByPublicationIdAndPage(publication_id: Long, page: Int):
      Query<SelectByPublicationIdAndPage> = selectByPublicationIdAndPage(publication_id, page) {
      page_, z_position, bb_left, bb_top, bb_right, bb_bottom, contour, label, type, content ->
    SelectByPublicationIdAndPage(
      page_,
      z_position,
      bb_left,
      bb_top,
      bb_right,
      bb_bottom,
      contour,
      label,
      type,
      content
    )
  }

  /**
   * Decodes rows exactly as selectByPublicationIdAndPage does, but covers every page of the
   * publication.
   */
  public fun <T : Any> selectByPublicationId(publication_id: Long,
      mapper: (
    page: Int,
    z_position: Int,
    bb_left: Int,
    bb_top: Int,
    bb_right: Int,
    bb_bottom: Int,
    contour: String,
    label: String?,
    type: String,
    content: String,
  ) -> T): Query<T> = SelectByPublicationIdQuery(publication_id) { cursor ->
    mapper(
      page_hotspotAdapter.pageAdapter.decode(cursor.getLong(0)!!),
      page_hotspotAdapter.z_positionAdapter.decode(cursor.getLong(1)!!),
      page_hotspotAdapter.bb_leftAdapter.decode(cursor.getLong(2)!!),
      page_hotspotAdapter.bb_topAdapter.decode(cursor.getLong(3)!!),
      page_hotspotAdapter.bb_rightAdapter.decode(cursor.getLong(4)!!),
      page_hotspotAdapter.bb_bottomAdapter.decode(cursor.getLong(5)!!),
      cursor.getString(6)!!,
      cursor.getString(7),
      cursor.getString(8)!!,
      cursor.getString(9)!!
    )
  }

  public fun selectByPublicationId(publication_id: Long): Query<SelectByPublicationId> =
      selectByPublicationId(publication_id) { page, z_position, bb_left, bb_top, bb_right,
      bb_bottom, contour, label, type, content ->
    SelectByPublicationId(
      page,
      z_position,
      bb_left,
      bb_top,
      bb_right,
      bb_bottom,
      contour,
      label,
      type,
      content
    )
  }

  /**
   * publication_id is bound as a raw Long, and the six Int fields go through their adapters'
   * encode. label may be null and is then bound as NULL.
   */
  public fun insert(
    publication_id: Long,
    page: Int,
    z_position: Int,
    bb_left: Int,
    bb_top: Int,
    bb_right: Int,
    bb_bottom: Int,
    contour: String,
    label: String?,
    type: String,
    content: String,
  ) {
    // Bind indices 0 to 10 match the 11 placeholders in column-list order, and 11 is the parameter
    // count passed to the driver.
    driver.execute(1954464479, """
        |INSERT INTO page_hotspot
        |(publication_id, page, z_position, bb_left, bb_top, bb_right, bb_bottom, contour, label, type, content)
        |VALUES(?,?,?,?,?,?,?,?,?,?,?)
        """.trimMargin(), 11) {
          bindLong(0, publication_id)
          bindLong(1, page_hotspotAdapter.pageAdapter.encode(page))
          bindLong(2, page_hotspotAdapter.z_positionAdapter.encode(z_position))
          bindLong(3, page_hotspotAdapter.bb_leftAdapter.encode(bb_left))
          bindLong(4, page_hotspotAdapter.bb_topAdapter.encode(bb_top))
          bindLong(5, page_hotspotAdapter.bb_rightAdapter.encode(bb_right))
          bindLong(6, page_hotspotAdapter.bb_bottomAdapter.encode(bb_bottom))
          bindString(7, contour)
          bindString(8, label)
          bindString(9, type)
          bindString(10, content)
        }
    // Runs only after execute returns without throwing, so listeners re-query only when the row
    // was written.
    notifyQueries(1954464479) { emit ->
      emit("page_hotspot")
    }
  }

  /**
   * Removes the hotspots on every page of the publication. If no rows match, nothing is deleted,
   * but listeners are still notified.
   */
  public fun deleteByPublicationId(publication_id: Long) {
    driver.execute(-1983402177, """
        |DELETE FROM page_hotspot WHERE publication_id = ?
        """.trimMargin(), 1) {
          bindLong(0, publication_id)
        }
    notifyQueries(-1983402177) { emit ->
      emit("page_hotspot")
    }
  }

  /**
   * Keeps its arguments as fields so every execute binds them again, which lets a re-run after a
   * table notification use the same filter.
   */
  private inner class SelectByPublicationIdAndPageQuery<out T : Any>(
    public val publication_id: Long,
    public val page: Int,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("page_hotspot", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("page_hotspot", listener = listener)
    }

    /**
     * page is encoded with the same adapter that insert uses, so the comparison matches the stored
     * values. Rows come back lowest z_position first.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-1622307496, """
    |SELECT page, z_position, bb_left, bb_top, bb_right, bb_bottom, contour, label, type, content
    |FROM page_hotspot WHERE publication_id = ? AND page = ?
    |ORDER BY z_position ASC
    """.trimMargin(), mapper, 2) {
      bindLong(0, publication_id)
      bindLong(1, page_hotspotAdapter.pageAdapter.encode(page))
    }

    override fun toString(): String = "PageHotspot.sq:selectByPublicationIdAndPage"
  }

  /**
   * Same listener wiring as the per-page query, with a single bound argument.
   */
  private inner class SelectByPublicationIdQuery<out T : Any>(
    public val publication_id: Long,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("page_hotspot", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("page_hotspot", listener = listener)
    }

    /**
     * Rows are sorted by page and then by z_position. For example, stored rows (page 2, z 1),
     * (page 1, z 3), (page 1, z 0) come back as (1,0), (1,3), (2,1).
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(587355086, """
    |SELECT page, z_position, bb_left, bb_top, bb_right, bb_bottom, contour, label, type, content
    |FROM page_hotspot WHERE publication_id = ?
    |ORDER BY page ASC, z_position ASC
    """.trimMargin(), mapper, 1) {
      bindLong(0, publication_id)
    }

    override fun toString(): String = "PageHotspot.sq:selectByPublicationId"
  }
}
