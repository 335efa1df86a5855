/*
 * Fills ten statement parameters, indices 0 through 9, from values captured at construction.
 * invoke binds them in the same order as the constructor lists its value fields. Three Int fields
 * go through column adapters to become the Long values that bindLong takes.
 */
package com.velrotor.core.db

import app.cash.sqldelight.db.SqlPreparedStatement

/**
 * queries is kept only to reach the column adapters under publicationAdapter and is never bound
 * itself.
 */
private class InsertForDownloadBinder(
  private val customer: String,
  private val folderId: Long,
  private val catalog: Long,
  private val displayName: String,
  private val queries: PublicationQueries,
  private val pages: Int,
  private val publicationDate: String,
  private val spreadFileType: String,
  private val spreadVersion: Int,
  private val spreadEnrichmentsVersion: Int,
  private val downloadStarted: Long,
) : (SqlPreparedStatement) -> Unit {
    /**
     * Indices are zero-based and must follow the placeholder order in the insert SQL; shifting one
     * would store values in the wrong columns.
     */
    override operator fun invoke(execute: SqlPreparedStatement) {
        execute.bindString(index = 0, string = customer)
        execute.bindLong(index = 1, long = folderId)
        execute.bindLong(index = 2, long = catalog)
        execute.bindString(index = 3, string = displayName)
        // pages, spreadVersion and spreadEnrichmentsVersion are Ints, so each is passed through
        // its own adapter's encode before binding.
        execute.bindLong(index = 4, long = queries.publicationAdapter.pagesAdapter.encode(pages))
        execute.bindString(index = 5, string = publicationDate)
        execute.bindString(index = 6, string = spreadFileType)
        execute.bindLong(index =
        7, long = queries.publicationAdapter.spread_versionAdapter.encode(spreadVersion))
        execute.bindLong(index =
        8, long = queries.publicationAdapter.spread_enrichments_versionAdapter.encode(spreadEnrichmentsVersion))
        execute.bindLong(index = 9, long = downloadStarted)
    }
}
