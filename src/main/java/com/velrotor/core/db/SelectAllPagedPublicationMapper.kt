/*
 * Builds a Publication from the seventeen values a cursor mapper reads, handing each argument to
 * the constructor parameter in the same position. Its parameter types match, in order, the lambda
 * SelectAllPagedCursorMapper expects, so it can serve as that mapper.
 */
package com.velrotor.core.db

private object SelectAllPagedPublicationMapper : Function17<Long, String, Long, Long, String, Int,
    String, String, Int, Int, Boolean, Int, Boolean, Boolean, Long, Long, Long?, Publication> {
    /**
     * Where a value lands is set by Publication's parameter names, not these argument names:
     * pages_downloaded_completed fills auto_delete, and the nullable _rowid fills
     * download_completed.
     */
    override operator fun invoke(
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
    ): Publication = Publication(
      id = id,
      customer = customer,
      folder_id = folder_id,
      catalog = catalog,
      display_name = display_name,
      pages = pages,
      publication_date = publication_date,
      spread_file_type = spread_file_type,
      spread_version = spread_version,
      spread_enrichments_version = spread_enrichments_version,
      auto_delete = pages_downloaded_completed,
      pages_downloaded = pages_downloaded,
      spread_enrichments_imported = main_download_completed,
      articles_imported = is_tampered,
      download_count = download_started,
      download_started = download_finished,
      download_completed = _rowid
    )
}
