/*
 * Stores one snapshot string per article URL query, keyed by LoadArticlesParameters.urlQuery.
 * Setting a snapshot looks for an existing row and then either inserts or updates, so repeated
 * sets overwrite. Reads return null when there is no row. deleteOld prunes rows older than a
 * cutoff ten days back.
 */
package com.velrotor.core.db

import com.velrotor.core.ArticleCore
import kotlinx.datetime.Clock
import kotlinx.datetime.DateTimeUnit
import kotlinx.datetime.TimeZone
import kotlinx.datetime.minus

class ArticlesSnapshot {
    private val snapshotQueries = DatabaseCore.instance.database.articlesSnapshotQueries
    private val generalFunctions = GeneralFunctions()

    // Removes snapshots older than ten days
    fun deleteOld() {
        // Days are subtracted in the system time zone, so the cutoff keeps the same local clock
        // time across daylight-saving shifts. For example, noon now gives noon ten days earlier,
        // expressed as epoch seconds.
        val oldest = Clock.System.now()
            .minus(10, DateTimeUnit.DAY, TimeZone.currentSystemDefault())
            .epochSeconds

        snapshotQueries.deleteOlderThan(oldest)
    }

    fun setSnapshotByParameters(parameters: ArticleCore.LoadArticlesParameters, snapshot: String) {
        val urlQuery = parameters.urlQuery
        val exists = snapshotQueries.selectByQuery(urlQuery).executeAsOneOrNull() != null

        if (!exists) {
            snapshotQueries.insert(
                query = urlQuery,
                snapshot = snapshot
            )
        } else {
            snapshotQueries.updateByQuery(
                snapshot = snapshot,
                query = urlQuery
            )
        }
    }

    fun getSnapshotByParameters(parameters: ArticleCore.LoadArticlesParameters): String? {
        val urlQuery = parameters.urlQuery

        snapshotQueries.selectByQuery(urlQuery).executeAsOneOrNull()?.let {
            return it.snapshot
        }
        return null
    }
}
