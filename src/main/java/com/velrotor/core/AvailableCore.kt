/*
 * Fetches lists of provisional issues for one or more titles over a date range, serving them from
 * an in-memory cache of date-range entries and loading pages from the network to fill gaps.
 * requestRange registers a RequestTracker under a randomized key and schedules fulfill on the
 * configuration loop. fulfill asks AvailableCache about each title, merges the results, and either
 * hands them to the consumer or calls continueRequest. continueRequest builds a backward or
 * forward URL from the edge of what is cached, load defers doLoad to idle time, and doLoad merges
 * the parsed page into the cache before calling back into fulfill on the loop. The cycle ends when
 * the cache covers the range, when both search directions are marked done, or when a URL would be
 * loaded a second time. Dates are compared as strings and parsed with LocalDate.parse, so they
 * must be in its ISO format.
 */
package com.velrotor.core

import com.velrotor.core.publication.PublicationKey
import com.velrotor.core.publication.TitleKey
import kotlinx.datetime.DateTimeUnit
import kotlinx.datetime.LocalDate
import kotlinx.datetime.plus
import kotlin.random.Random
import kotlin.random.nextUInt

/**
 * The only instance state is the tracker map; AvailableCache is a nested object, so every instance
 * reads and writes the same cache.
 */
class AvailableCore {
    /**
     * createUrl fills the bracketed placeholders; the limit and the included fields are fixed in
     * the template.
     */
    private val availableUrl = "https://api.newsstand.example/content/available5.php?date=[date]&titles=[titles]&limit=40&date_direction=[direction]&date_offset=[offset]&include=content_version,sections"

    enum class ResultResponse {
        CANCEL, CONTINUE
    }

    enum class Result {
        COMPLETE, FAILED, INCOMING
    }

    /**
     * firstDate and lastDate hold the requested bounds and are never changed here. The two flags
     * close each search direction, and visitedUrls records every URL already loaded for this
     * request so that continueRequest can detect a repeat.
     */
    data class RequestTracker(var titles: String, var firstDate: String, var lastDate: String, var forwardSearchDone: Boolean, var backwardSearchDone: Boolean, var visitedUrls: MutableList<String>, val consumer: (Result, List<Provisional>) -> ResultResponse)

    /**
     * Keyed by the randomized identifier from requestRange. createRequest adds entries and fulfill
     * removes them once the consumer has been called.
     */
    private var activeRequests = mutableMapOf<String, RequestTracker>()

    object AvailableCache {
        /**
         * firstDate and lastDate bound the span of days the entry covers. mergeTitle's contains
         * checks keep items free of equal duplicates.
         */
        data class CacheEntry(val title: String, var firstDate: String, var lastDate: String, val items: MutableList<Provisional>)

        /**
         * Maps a title key to its entries in insertion order. Lookups take the first entry whose
         * range holds a given date.
         */
        val cache = mutableMapOf<String, MutableList<CacheEntry>>()

        fun mergeTitle(title: String, firstDate: String, lastDate: String, items: List<Provisional>) {
            // merge with existing entry or add a new one
            val cacheEntries = if(cache.containsKey(title)) cache[title] !! else mutableListOf()

            /**
             * The entry holding firstDate is preferred, and the one holding lastDate is used only
             * if none holds firstDate. Ranges that merely sit next to each other, with no overlap,
             * are not joined here; rangeStartingAt links them when reading.
             */
            val existingEntry = entryContaining(firstDate, cacheEntries) ?: entryContaining(lastDate, cacheEntries)
            val laterEntry = entryContaining(lastDate, cacheEntries)
            if(existingEntry == null) {
                // With no overlap, the new range becomes its own entry, holding a mutable copy of
                // the items.
                cacheEntries.add(CacheEntry(title, firstDate, lastDate, items.toMutableList()))
            } else {
                if(firstDate < existingEntry.firstDate) existingEntry.firstDate = firstDate
                if(lastDate > existingEntry.lastDate) existingEntry.lastDate = lastDate
                // add the items that the entry does not hold yet
                items.forEach {
                    // contains uses Provisional's equals, so items equal to ones already held are
                    // skipped.
                    if(!existingEntry.items.contains(it)) existingEntry.items.add(it)
                }
                // a range that also reaches into a newer entry absorbs that entry
                if(laterEntry != null && laterEntry !== existingEntry) {
                    laterEntry.items.forEach {
                        if(!existingEntry.items.contains(it)) existingEntry.items.add(it)
                    }
                    if(laterEntry.lastDate > existingEntry.lastDate) existingEntry.lastDate = laterEntry.lastDate
                    // Removal is by identity, so a distinct entry that is merely equal to
                    // laterEntry is kept.
                    cacheEntries.removeAll { it === laterEntry }
                }
            }

            /**
             * Stores the list when it was newly created above; for an existing title it stores the
             * same list again.
             */
            cache[title] = cacheEntries
        }

        /**
         * After removal, the next items() call for this title reports EMPTY, which makes fulfill
         * load from the network.
         */
        fun removeTitle(title: String) {
            cache.remove(title)
        }

        /**
         * Returns COMPLETE when the consecutive entries starting at the one holding firstDate
         * reach lastDate. Returns PARTIAL when they stop short, or when only an entry overlapping
         * an edge of the range is found. Returns EMPTY otherwise. Items come back whole per entry,
         * not filtered by date; fulfill does the filtering.
         */
        fun items(title: String, firstDate: String, lastDate: String) : CacheResult {
            // method flowchart
            //
            // Have the title in the cache?
            //   No:  return no results, empty list
            //   Yes: Can you find a first match close to firstDate?
            //         Yes and no end date
            //         No: Any entries in range? Return results. Otherwise a match falling between, but ignored results, empty list
            //   Yes and a date range... Can you find that range?
            //         Yes: return results from one entry
            //         No: Find the first matching entry and then append additional entries that directly follow it
            //             Then, find the entry that does contain the final entry

            if(!cache.containsKey(title)) return CacheResult(CacheResultStatus.EMPTY, title,"", "", listOf())

            val cacheEntries = cache[title]!!
            val rangeEntryForFirstDate = entryContaining(firstDate, cacheEntries)
            // Example: entry day 6-10, request day 3-8. No entry holds day 3, but day 6 lies
            // within 3-8, so that entry is returned as PARTIAL with bounds 6-10.
            if(rangeEntryForFirstDate == null) {
                // No entry for first date. Can we find any nearby entries in range?
                val entryWithItemsInRange = entryWithItemsInRange(firstDate, lastDate, cacheEntries)
                return if(entryWithItemsInRange != null) {
                    // Match!
                    CacheResult(CacheResultStatus.PARTIAL, title,entryWithItemsInRange.firstDate, entryWithItemsInRange.lastDate, entryWithItemsInRange.items)
                } else {
                    CacheResult(CacheResultStatus.EMPTY,title,"","", listOf())
                }
            }

            val matchingProvisionals = mutableListOf<Provisional>()

            // When both ends fall in one entry, its whole item list is returned with the entry's
            // own bounds rather than the requested ones.
            if(inRange(lastDate, rangeEntryForFirstDate)) {
                matchingProvisionals.addAll(rangeEntryForFirstDate.items)
                return CacheResult(CacheResultStatus.COMPLETE, title, rangeEntryForFirstDate.firstDate, rangeEntryForFirstDate.lastDate, matchingProvisionals)
            }

            // A range starting at the first entry probably neatly covers our range.
            // We might still need to filter it down a bit.
            val rangeFollowingFirstEntry = rangeStartingAt(rangeEntryForFirstDate, cacheEntries)
            // The list always holds at least the source entry, so last() does not throw.
            val rangeEntryForLastDate = rangeFollowingFirstEntry.last()
            // Example: entries day 1-5 and 6-10, request 3-8. rangeStartingAt returns both because
            // day 6 follows day 5, and 8 is at most 10, so the result is COMPLETE with bounds
            // 1-10.
            if(lastDate <= rangeEntryForLastDate.lastDate) {
                // Yes! We can assemble the range
                rangeFollowingFirstEntry.forEach { entry ->
                    // must be careful - we might need just a few items
                    if(entry.firstDate < firstDate && entry.lastDate < firstDate) return@forEach
                    // An entry is skipped only when both of its bounds lie before firstDate, or
                    // both lie after lastDate.
                    if(entry.firstDate > lastDate && entry.lastDate > lastDate) return@forEach
                    matchingProvisionals.addAll(entry.items)
                }

                return CacheResult(CacheResultStatus.COMPLETE, title, rangeEntryForFirstDate.firstDate, rangeEntryForLastDate.lastDate, matchingProvisionals)
            }

            // The consecutive range ends before lastDate, so the result is partial.
            rangeFollowingFirstEntry.forEach { entry ->
                matchingProvisionals.addAll(entry.items)
            }
            // The bounds are those of the consecutive run, so this lastDate is earlier than the
            // requested one; continueRequest then loads forward from it.
            return CacheResult(CacheResultStatus.PARTIAL, title, rangeEntryForFirstDate.firstDate, rangeEntryForLastDate.lastDate, matchingProvisionals)
        }

        /**
         * Inclusive on both ends. String order matches date order only when the date strings have
         * equal width.
         */
        fun inRange(date: String, entry: CacheEntry) = date >= entry.firstDate && date <= entry.lastDate

        /**
         * The first match in list order wins, so with overlapping entries the one added earlier is
         * returned.
         */
        fun entryContaining(date: String, cacheEntries: MutableList<CacheEntry>) = cacheEntries.firstOrNull { inRange(date, it) }

        fun searchForProvisional(publicationKey: PublicationKey): Provisional? {
            // sort of an expensive method, scans the cache looking for a provisional
            for(cacheEntries in cache) {
                // Only titles whose key parses to a TitleKey with the same customer as the key are
                // searched. The first hit in map iteration order is returned.
                val titleKey = TitleKey.fromUrlValueOrNull(cacheEntries.key)
                if(titleKey?.customer == publicationKey.customer) {
                    val hit = searchForProvisional(publicationKey, cacheEntries.value)
                    if(hit != null) return hit
                }
            }

            return null
        }

        // search for a specific issue in a cacheEntry
        fun searchForProvisional(publicationKey: PublicationKey, cacheEntries: List<CacheEntry>): Provisional? {
            // Compares with the typed key's equals; the first entry in list order that holds a
            // match wins.
            for(entry in cacheEntries) {
                for(p in entry.items) {
                    if(p.publicationKeyTyped == publicationKey) return p
                }
            }
            return null
        }

        // get any entry that matches the range partially
        fun entryWithItemsInRange(firstDate: String, lastDate: String, cacheEntries: MutableList<CacheEntry>) = cacheEntries.firstOrNull {
            val firstDateMatches = it.firstDate >= firstDate && it.firstDate <= lastDate
            val lastDateMatches = it.lastDate >= firstDate && it.lastDate <= lastDate
            return@firstOrNull firstDateMatches || lastDateMatches
        }

        /**
         * Chains entries by the day after each entry's lastDate, so day 1-5 leads to whichever
         * entry holds day 6. Each step reaches an entry with a later lastDate, so the loop stops
         * at the first gap.
         */
        fun rangeStartingAt(sourceEntry: CacheEntry, cacheEntries: MutableList<CacheEntry>) : MutableList<CacheEntry> {
            // return consecutive entries (even if those entries' contents might not be in range.)
            val result = mutableListOf<CacheEntry>()
            var entry: CacheEntry? = sourceEntry
            while (entry != null ) {
                // add entry
                result.add(entry)
                // get next day entry?
                val nextDate = LocalDate.parse(entry.lastDate).plus(DateTimeUnit.DAY).toString()
                entry = entryContaining(nextDate, cacheEntries)
            }
            return result
        }

        /**
         * Writes one line per entry, giving the title, the bounds and the item count.
         */
        fun dumpCache(): String {
            val sb = StringBuilder()
            cache.forEach { (title, entries) -> entries.forEach { sb.append("AvailableCache $title ${it.firstDate} -> ${it.lastDate} (${it.items.size})"); sb.append('\n') } }
            return sb.toString()
        }

        enum class CacheResultStatus {
            COMPLETE,
            PARTIAL,
            EMPTY
        }

        data class CacheResult(val status: CacheResultStatus,
                               val title: String,
                               val firstDate: String,
                               val lastDate: String,
                               val items: List<Provisional>) {

            /**
             * Sorts newest first by comparing the date strings.
             */
            fun descendingOrder() = items.sortedByDescending { it.date }

            /**
             * Folds one title's result into another in fulfill. A result with no items returns
             * this one unchanged, status included, so a title with nothing cached does not lower a
             * COMPLETE status.
             */
            fun mergeWithResult(result: CacheResult): CacheResult {
                val mergedStatus: CacheResultStatus
                val mergedFirstDate: String
                val mergedLastDate: String

                if(result.items.isEmpty()) return this

                // The merged date range is the super-set of both ranges
                mergedFirstDate = if(this.firstDate != "" && this.firstDate < result.firstDate) this.firstDate else result.firstDate
                mergedLastDate = if(this.lastDate != "" && this.lastDate > result.lastDate) this.lastDate else result.lastDate

                // The status of the merged result
                if(this.status == CacheResultStatus.EMPTY && result.status == CacheResultStatus.EMPTY) {
                    mergedStatus = CacheResultStatus.EMPTY
                } else if(this.status == CacheResultStatus.COMPLETE && result.status == CacheResultStatus.COMPLETE) {
                    mergedStatus = CacheResultStatus.COMPLETE
                } else {
                    mergedStatus = CacheResultStatus.PARTIAL
                }

                // The items are concatenated without removing duplicates and sorted newest first.
                return CacheResult(mergedStatus, this.title, mergedFirstDate, mergedLastDate, (result.items + this.items).sortedByDescending { it.date })
            }
        }
    }

    /**
     * Each comma-separated title is trimmed and evicted first, so fulfill finds nothing cached for
     * those titles and has to load from the network.
     */
    fun removeCacheAndRequestRange(requestIdentifier: String, titles: String, firstDate: String, lastDate: String, consumer: (Result, List<Provisional>) -> ResultResponse) {

        titles.split(',')
            .map { it.trim() }
            .forEach { title ->
                AvailableCache.removeTitle(title)
            }

        requestRange(requestIdentifier, titles, firstDate, lastDate, consumer)
    }

    fun requestRange(titles: String, firstDate: String, lastDate: String, consumer: (Result, List<Provisional>) -> ResultResponse) {
        requestRange("anonymous", titles, firstDate, lastDate, consumer)
    }

    fun requestRange(requestIdentifier: String, titles: String, firstDate: String, lastDate: String, consumer: (Result, List<Provisional>) -> ResultResponse) {
        // create local requestIdentifier and create a tracker
        val localRequestIdentifier = requestIdentifier + Random.nextUInt().toString()
        createRequest(localRequestIdentifier, titles, firstDate, lastDate, consumer)

        // Have something to check on loop.
        Core.configurationCore.runOnLoop { fulfill(localRequestIdentifier) }
    }

    fun searchForProvisionalInCache(publicationKey: PublicationKey) : Provisional? {
        return AvailableCache.searchForProvisional(publicationKey)
    }

    internal fun fulfill(requestIdentifier: String) {
        // run on loop, activeRequests manipulated with no locks.
        val activeRequest = activeRequests[requestIdentifier] ?: return

        val titles = activeRequest.titles
        val firstDate = activeRequest.firstDate
        val lastDate = activeRequest.lastDate
        val consumer = activeRequest.consumer

        val titlesList = titles.split(',').map { it.trim() }

        val combinedCacheResult: AvailableCache.CacheResult
        // Each title is looked up separately with the same bounds, and the results are folded left
        // to right with mergeWithResult.
        if(titlesList.size == 1) {
            // simple case
            combinedCacheResult = AvailableCache.items(titlesList[0], firstDate, lastDate)
        } else {
            var partialResult = AvailableCache.items(titlesList[0], firstDate, lastDate)
            for(idx in 1 until titlesList.size) {
                partialResult = partialResult.mergeWithResult(AvailableCache.items(titlesList[idx], firstDate, lastDate))
            }

            combinedCacheResult = partialResult
        }

        when(combinedCacheResult.status) {
            AvailableCache.CacheResultStatus.COMPLETE -> {
                // Complete range, we are done.
                val sortedItems = combinedCacheResult.descendingOrder().filter { it.date >= firstDate && it.date <= lastDate }
                consumer(Result.COMPLETE, sortedItems)
                activeRequests.remove(requestIdentifier)
            }

            // For EMPTY, continueRequest gets lastDate for both bounds, which skips its edge
            // checks so loading starts backward from the requested end; for PARTIAL it gets the
            // cached bounds. Once both directions are done, any items found are delivered as
            // COMPLETE even if the range is not fully covered, and having no items gives FAILED.
            AvailableCache.CacheResultStatus.PARTIAL, AvailableCache.CacheResultStatus.EMPTY -> {
                // Is there anything more to load? Trigger loads, else fulfill and return.
                if(canContinueRequest(requestIdentifier)) {
                    // determine new offsets and call
                    if(combinedCacheResult.status == AvailableCache.CacheResultStatus.EMPTY) {
                        // Trigger a load from the requested last date.
                        continueRequest(requestIdentifier, lastDate, lastDate)
                    } else {
                        // Continue from the edges of the cached range.
                        continueRequest(requestIdentifier, combinedCacheResult.firstDate, combinedCacheResult.lastDate)
                    }
                } else if(combinedCacheResult.items.isNotEmpty()) {
                    // yes, we need to return a result
                    val sortedItems = combinedCacheResult.descendingOrder().filter { it.date >= firstDate && it.date <= lastDate }
                    consumer(Result.COMPLETE, sortedItems)
                    activeRequests.remove(requestIdentifier)
                } else {
                    // No items means fulfillment failed. Tell the consumer and call it a day.
                    consumer(Result.FAILED, emptyList())
                    activeRequests.remove(requestIdentifier)
                }
            }
        }
    }

    /**
     * Both search directions start open, with no URL visited yet.
     */
    private fun createRequest(requestIdentifier: String, titles: String, firstDate: String, lastDate: String, consumer: (Result, List<Provisional>) -> ResultResponse) {
        // create a tracker
        activeRequests[requestIdentifier] = RequestTracker(titles, firstDate, lastDate, false, false, mutableListOf<String>(), consumer)
    }

    /**
     * A missing tracker also returns false.
     */
    private fun canContinueRequest(requestIdentifier: String) : Boolean {
        val activeRequest = activeRequests[requestIdentifier] ?: return false
        return !(activeRequest.forwardSearchDone && activeRequest.backwardSearchDone)
    }

    private fun continueRequest(requestIdentifier: String, resultFirstDate: String, resultLastDate: String) {
        // updating the tracker in each fail and triggering a new search.
        val activeRequest = activeRequests[requestIdentifier] ?: return

        // When the bounds are equal, as in the EMPTY case, neither flag is set here. Example:
        // request day 5-9 and cached day 3-7. Day 3 precedes day 5, so the backward search is
        // marked done and the forward load starts from day 7.
        if(resultFirstDate != resultLastDate) {
            // We can test for some edge cases.
            if (resultFirstDate < activeRequest.firstDate) activeRequest.backwardSearchDone = true
            if (resultLastDate > activeRequest.lastDate) activeRequest.forwardSearchDone = true
        }

        // Backward search first, then forward search
        if(!activeRequest.backwardSearchDone) {
            val searchUrl = createUrl(resultFirstDate, activeRequest.titles, "0", emptyMap())
            // The URL depends only on the date, the titles and the direction. Seeing it again
            // means the edge did not move, so the direction is closed and fulfill re-checks the
            // cache.
            if(activeRequest.visitedUrls.contains(searchUrl)) {
                activeRequest.backwardSearchDone = true
                return fulfill(requestIdentifier)
            }
            activeRequest.visitedUrls.add(searchUrl)
            // The flag arrives false when the page held nothing older than resultFirstDate. That
            // closes the backward direction before fulfill runs again.
            return load(requestIdentifier, searchUrl, resultFirstDate,"0") { localRequestIdentifier, shouldSearchForward ->
                if(!shouldSearchForward) activeRequest.backwardSearchDone = true
                fulfill(localRequestIdentifier)
            }
        }

        if(!activeRequest.forwardSearchDone) {
            val searchUrl = createUrl(resultLastDate, activeRequest.titles, "1", emptyMap())
            if(activeRequest.visitedUrls.contains(searchUrl)) {
                activeRequest.forwardSearchDone = true
                return fulfill(requestIdentifier)
            }
            activeRequest.visitedUrls.add(searchUrl)
            // Likewise, a page with nothing newer than resultLastDate closes the forward
            // direction.
            return load(requestIdentifier, searchUrl, resultLastDate,"1") { localRequestIdentifier, shouldSearchForward ->
                if(!shouldSearchForward) activeRequest.forwardSearchDone = true
                fulfill(localRequestIdentifier)
            }
        }

        // Both directions are done, so fulfill will deliver what is cached or report FAILED.
        fulfill(requestIdentifier)
    }

    /**
     * Schedules doLoad for idle time; the continuation later runs on the loop.
     */
    private fun load(requestIdentifier: String, url: String, loadFromDate: String, direction: String, continuation:(String, Boolean)->Unit) {
        // load when idle
        Core.configurationCore.runOnIdle { doLoad(requestIdentifier, url, loadFromDate, direction, continuation) }
    }

    private fun doLoad(requestIdentifier: String, url: String, loadFromDate: String, direction: String, continuation:(String, Boolean)->Unit) {
        // The same request options are used for every page load; HttpCore decides what they mean.
        val parameters = HttpCore.HttpParameters(
            mapOf("priority" to "high",
                "cache-policy" to "immediately",
                "accepted-staleness" to 120,
                "timeout" to 4
            ))
        Core.getInstance().httpCore.loadContentURL(url, parameters) { result, request ->
            if(result == HttpCore.Request.Status.DONE) {
                // DONE without content is logged and treated as a load that found nothing further,
                // which closes the direction.
                if(request.content == null) {
                    Core.errorLog("AvailableCore $requestIdentifier caught HttpCore bug, request for $request returned DONE without valid content")
                    Core.configurationCore.runOnLoop { continuation(requestIdentifier, false) }
                    return@loadContentURL
                }
                val response = Core.platform.parseJSON(request.content!!)
                // JSON that cannot be parsed closes the direction in the same way.
                if(response == null) {
                    Core.configurationCore.runOnLoop { continuation(requestIdentifier, false) }
                    return@loadContentURL
                }
                response.let { map ->
                    val provisionals = mutableListOf<Provisional>()
                    // A response without an "items" list counts as no items. Null values are dropped
                    // before each map is parsed.
                    val responseContent = map["items"] as? List<Map<String, Any?>> ?: emptyList()
                    // Keys with null values are left out of the copy, and items that
                    // provisionalOrNull rejects are dropped.
                    responseContent.forEach { item ->
                        val castItem = mutableMapOf<String, Any>()
                        item.forEach { key, value -> if(value != null) castItem[key] = value }
                        Provisional.provisionalOrNull(castItem)?.let { provisional ->
                            provisionals.add(provisional)
                        }
                    }

                    // These start values sort after and before any ISO date string, so the first
                    // provisional replaces both. With no provisionals they stay unchanged and both
                    // direction checks below give false.
                    var firstReturned = "9999-99-99"
                    var lastReturned = "0000-00-00"

                    // Return in batched operations for multi-loaded titles using the same cache update logic
                    val combinedProvisionals = mutableMapOf<String, Triple<String, String, MutableList<Provisional>>>()
                    provisionals.forEach { provisional ->
                        val title = provisional.title
                        val publicationDate = provisional.date
                        // Tracks the earliest date, the latest date and the items per title, so
                        // each title's slice merges into the cache under its own bounds.
                        val (first, last, items) = combinedProvisionals[title] ?: Triple("9999-99-99", "0000-00-00", mutableListOf<Provisional>())

                        combinedProvisionals[title] = Triple(if (publicationDate < first) publicationDate else first,
                            if (publicationDate > last) publicationDate else last,
                            items.apply { add(provisional) }
                        )

                        if (publicationDate > lastReturned) lastReturned = publicationDate
                        if (publicationDate < firstReturned) firstReturned = publicationDate
                    }

                    // The cache merge and the continuation are posted to the loop, the same place
                    // where fulfill and the trackers are handled.
                    Core.configurationCore.runOnLoop {
                        combinedProvisionals.forEach { (title, triple) ->
                            AvailableCache.mergeTitle(title, triple.first, triple.second, triple.third)
                        }

                        // True means the page reached past the load date in the searched
                        // direction, so that direction stays open. Example: loading backward from
                        // day 10 with the oldest item on day 4 gives true; if the oldest item is
                        // on day 10, the result is false and the direction closes.
                        if(direction == "0" && firstReturned < loadFromDate) continuation(requestIdentifier, true)
                        else if(direction == "1" && lastReturned > loadFromDate) continuation(requestIdentifier, true)
                        else continuation(requestIdentifier, false)
                    }
                }
            }
            // A failed or cancelled load reports false, which closes the direction.
            if(request.status == HttpCore.Request.Status.FAILED) {
                Core.configurationCore.runOnLoop { continuation(requestIdentifier, false) }
            }
            if(request.status == HttpCore.Request.Status.CANCELLED) {
                Core.configurationCore.runOnLoop { continuation(requestIdentifier, false) }
            }
        }
    }

    /**
     * Builds a backward-direction URL with no extra parameters.
     */
    fun createUrl(date: String, titles: String): String {
        return createUrl(date, titles, "0", emptyMap())
    }

    fun createUrl(date: String, titles: String, direction: String, parameters: Map<String, Any?>): String {
        // The date offset is always written as "0".
        var url = availableUrl
            .replace("[titles]", titles)
            .replace("[date]", date)
            .replace("[direction]", direction)
            .replace("[offset]", "0")

        // wildcard format: [wildcard]
        // missing wildcards are replaced with nothing
        val pattern = "\\[.*?]".toRegex()
        // Any bracketed token still left after the fixed placeholders is looked up in parameters.
        // Int and Long values become their string form, a String is used as is, and anything else,
        // including an absent key, becomes blank.
        pattern.findAll(url).forEach { matchResult ->
            val wildcard = matchResult.value.substring(1, matchResult.value.length-1)
            val replaceWith = when(val value = parameters[wildcard]) {
                is Int -> parameters[wildcard].toString()
                is Long -> parameters[wildcard].toString()
                is String -> value
                else -> ""
            }
            url = url.replace(matchResult.value, replaceWith)
        }
        return url
    }
}
