/*
 * Immutable row for one publication record, compared field by field. It holds identity, customer,
 * folder and catalog ids, a page count, spread file settings, and download progress counters and
 * flags.
 */
package com.velrotor.core.db

import app.cash.sqldelight.ColumnAdapter

public data class Publication(
  public val id: Long,
  public val customer: String,
  public val folder_id: Long,
  public val catalog: Long,
  public val display_name: String,
  public val pages: Int,
  public val publication_date: String,
  public val spread_file_type: String,
  public val spread_version: Int,
  public val spread_enrichments_version: Int,
  public val auto_delete: Boolean,
  public val pages_downloaded: Int,
  public val spread_enrichments_imported: Boolean,
  public val articles_imported: Boolean,
  public val download_count: Long,
  public val download_started: Long,
  public val download_completed: Long?,
) {
  /**
   * Only the four Int-typed columns take adapters here; each decodes the stored Long into Int and
   * encodes it back.
   */
  public class Adapter(
    public val pagesAdapter: ColumnAdapter<Int, Long>,
    public val spread_versionAdapter: ColumnAdapter<Int, Long>,
    public val spread_enrichments_versionAdapter: ColumnAdapter<Int, Long>,
    public val pages_downloadedAdapter: ColumnAdapter<Int, Long>,
  )
}
