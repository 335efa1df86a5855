/*
 * Turns the current cursor row into a caller-chosen T by reading columns 0 to 16 and passing them
 * to mapper in that order. Columns 5, 8, 9 and 11 hold Longs that are decoded to Int through the
 * adapters reached via queries. The column order must match the query's selected columns, since
 * nothing here checks names.
 */
package com.velrotor.core.db

import app.cash.sqldelight.db.SqlCursor

private class SelectAllPagedCursorMapper<T : Any>(
  private val mapper: (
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
    pages_downloaded_completed: Boolean,
    pages_downloaded: Int,
    main_download_completed: Boolean,
    is_tampered: Boolean,
    download_started: Long,
    download_finished: Long,
    _rowid: Long?,
  ) -> T,
  private val queries: PublicationQueries,
) : Function1<SqlCursor, T> {
    /**
     * Every column but 16 is asserted non-null with !!, so a SQL NULL there throws
     * NullPointerException; column 16 may be null and reaches mapper as _rowid.
     */
    override operator fun invoke(cursor: SqlCursor): T = mapper(
      cursor.getLong(0)!!,
      cursor.getString(1)!!,
      cursor.getLong(2)!!,
      cursor.getLong(3)!!,
      cursor.getString(4)!!,
      queries.publicationAdapter.pagesAdapter.decode(cursor.getLong(5)!!),
      cursor.getString(6)!!,
      cursor.getString(7)!!,
      queries.publicationAdapter.spread_versionAdapter.decode(cursor.getLong(8)!!),
      queries.publicationAdapter.spread_enrichments_versionAdapter.decode(cursor.getLong(9)!!),
      cursor.getBoolean(10)!!,
      queries.publicationAdapter.pages_downloadedAdapter.decode(cursor.getLong(11)!!),
      cursor.getBoolean(12)!!,
      cursor.getBoolean(13)!!,
      cursor.getLong(14)!!,
      cursor.getLong(15)!!,
      cursor.getLong(16)
    )
}
