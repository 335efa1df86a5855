/*
 * Fetches archive teasers for a set of title keys and year offsets, and hands a caller a map keyed
 * by year offset. Both public fetch overloads create a short-lived ArchiveTeaserFetcher, whose
 * constructor checks the arguments before any request is made. Every request goes through one
 * JsonFetcher held in the companion object. Both the success and the error callback are passed
 * through the single serialCoroutineSuspendActions owned by ArchiveTeaserCore.
 */
package com.velrotor.core

import com.velrotor.core.publication.TitleKey
import com.velrotor.core.serverapi.ArchiveTeaser
import com.velrotor.core.serverapi.JsonFetcher
import com.velrotor.core.util.SerialCoroutineSuspendActions
import com.velrotor.core.util.UrlUtil

object ArchiveTeaserCore {

    private val serialCoroutineSuspendActions = SerialCoroutineSuspendActions()

    fun fetch(titles: List<TitleKey>, yearsAgo: List<Int>, callback: (Map<Int, Provisional?>) -> (Unit)) {
        // Uses a deviation of 0 days, so only the exact offsets are asked for.
        ArchiveTeaserFetcher(titles, yearsAgo, 0).fetch(callback)
    }

    // The maxDeviationDays is how much the server is allowed to deviate from when the archive editions
    // was published compared to ((yearsAgo.now) - yearsAgo.years)
    fun fetch(titles: List<TitleKey>, yearsAgo: List<Int>, maxDeviationDays: Int, callback: (Map<Int, Provisional?>) -> (Unit)) {
        ArchiveTeaserFetcher(titles, yearsAgo, maxDeviationDays).fetch(callback)
    }

    class ArchiveTeaserFetcher(
        val titles: List<TitleKey>,
        val yearsAgo: List<Int>,
        val maxDeviationDays: Int
    ){
        companion object {
            /**
             * These staleness limits are in seconds (600 and 1800) and apply to every archive
             * teaser request.
             */
            private val httpParameters = HttpCore.HttpParameters().apply {
                acceptedStaleness = 60L * 10 // 10 minutes
                maxStaleness = 60L * 30 // 30 minutes
            }
            private val archiveTeaserFetcher = JsonFetcher(ArchiveTeaser.Response::parse, httpParameters = httpParameters, requestPriority = HttpCore.Priority.LOW, classLogPrefix = ArchiveTeaserFetcher::class)
        }
        init {
            // Bad input throws from the constructor, so fetch never runs with empty lists or a
            // deviation outside 0..365; for example, maxDeviationDays = 400 throws.
            if (titles.isEmpty() || yearsAgo.isEmpty()) {
                throw IllegalArgumentException("Empty list of titles or yearsAgo")
            }
            if (maxDeviationDays < 0 || maxDeviationDays > 365) {
                throw IllegalArgumentException("Out of range maxDeviationDays $maxDeviationDays")
            }
        }
        fun fetch(callback: (Map<Int, Provisional?>) -> (Unit)) {
            // The year offsets are joined with commas, so yearsAgo [1, 5] becomes years=1,5.
            val params = mapOf(
                "titles" to TitleKey.listUrlValue(titles),
                "years" to yearsAgo.joinToString(","),
                "max_deviation_days" to maxDeviationDays.toString()
            )
            val url = "https://device.publisher.example/content/archive_teaser.php?" + UrlUtil.mapAsQueryString(params)
            archiveTeaserFetcher.fetch(
                url,
                { archiveTeaserResponse ->
                    val maps = archiveTeaserResponse.itemByYearMap()
                    serialCoroutineSuspendActions.invoke { callback(maps) }
                },
                {
                    // On failure the callback still runs, but with an empty map, so callers get no
                    // teasers.
                    Core.errorLog("Error fetching archive teasers. Providing none.")
                    serialCoroutineSuspendActions.invoke { callback(emptyMap()) }
                }
            )
        }
    }
}
