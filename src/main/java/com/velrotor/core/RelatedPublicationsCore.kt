/*
 * Fetches lists of related publications from a server endpoint by turning a validated set of
 * filter parameters into a URL query and passing it to one shared JSON fetcher. Callers go through
 * RelatedPublicationsCore.fetch, which builds a RelatedFetcher for a single request. That fetcher
 * adds an offset to the parameter map, appends the query to a fixed base URL, and delivers the
 * parsed items, or an empty list on error, through one shared SerialCoroutineSuspendActions
 * instance. RelatedFetcherParameters checks its field combinations when constructed, so an invalid
 * set throws before any request is made.
 */
package com.velrotor.core

import com.velrotor.core.publication.PublicationKey
import com.velrotor.core.publication.TitleKey
import com.velrotor.core.serverapi.JsonFetcher
import com.velrotor.core.serverapi.Related
import com.velrotor.core.util.SerialCoroutineSuspendActions
import com.velrotor.core.util.StringValueEnum
import com.velrotor.core.util.UrlUtil

object RelatedPublicationsCore {

    /**
     * Lives in the singleton object, so every RelatedFetcher sends its callbacks through this same
     * instance.
     */
    private val serialCoroutineSuspendActions = SerialCoroutineSuspendActions()

    fun fetch(
        parameters: RelatedFetcherParameters,
        callback: (List<Provisional>) -> Unit
    ) {
        RelatedFetcher(parameters).fetch(callback)
    }

    fun fetch(
        offset: Int,
        parameters: RelatedFetcherParameters,
        callback: (List<Provisional>) -> Unit
    ) {
        RelatedFetcher(parameters).fetch(offset, callback)
    }

    class RelatedFetcher(val parameters: RelatedFetcherParameters) {

        fun fetch(callback: (List<Provisional>) -> Unit) {
            // Offset 0 requests the first page of results.
            fetch(0, callback)
        }

        fun fetch(
            offset: Int,
            callback: (List<Provisional>) -> Unit
        ) {
            // Throws IllegalArgumentException before any URL is built, so a negative offset never
            // reaches the server.
            require(offset >= 0) { "Negative offset" }

            val urlQueryMap: MutableMap<String, String> = mutableMapOf()
            urlQueryMap.putAll(parameters.getUrlQueryMap())
            // Written after the parameter entries, so it replaces any "offset" key with the same
            // name.
            urlQueryMap.put("offset", offset.toString())

            val query = UrlUtil.mapAsQueryString(urlQueryMap)
            // The base URL already ends in "&", so the generated query continues its existing
            // query string directly.
            val url = baseUrl + query

            relatedFetcher.fetch(url, { response ->
                // Run the consumer callback on the serial coroutine context
                serialCoroutineSuspendActions {
                    callback(response.items)
                }
            }, {
                // In the case of error, log and use empty lists for graceful degradation
                Core.errorLog("Error fetching related publications. Providing none.")
                // Run the consumer callback on the serial coroutine context
                serialCoroutineSuspendActions {
                    @Suppress("NAME_SHADOWING")
                    val callback: (List<Provisional>) -> Unit = callback
                    // Failures still reach the callback, as an empty list, so callers cannot tell
                    // an error apart from a request with no results.
                    callback(emptyList())
                }
            })

        }

        companion object {

            /**
             * Built once, when the companion is first used, from the application build's query
             * parameters.
             */
            private val baseUrl =
                "https://device.e-pages.dk/content/related/related.php?" +
                        Core.applicationBuild.allVlParametersUrlQuery + "&"

            private val httpParameters = HttpCore.HttpParameters().apply {
                acceptedStaleness = 60
                // This gives 1800, thirty times the accepted staleness.
                maxStaleness = 60 * 30
            }

            /**
             * Shared by all RelatedFetcher instances and parsed with Related.Response::parse, so
             * one fetcher handles every related request at low priority.
             */
            private val relatedFetcher =
                JsonFetcher(Related.Response::parse, httpParameters, requestPriority = HttpCore.Priority.LOW, logPrefix = "RelatedFetcher")

        }

    }

    data class RelatedFetcherParameters(
        val titles: List<TitleKey>? = null,
        val publications: List<PublicationKey>? = null,
        val tags: List<String>? = null,
        val matchTags: MatchTags? = null,
        val tagsCombinationMode: TagsCombinationMode = TagsCombinationMode.INTERSECTION,
        val maxItemsPerTitle: Int? = null,
        val dates: List<String>? = null,
        val limit: Int = 10
    ) {

        init {
            // At least one of titles, publications or tags must be non-empty; for example, passing
            // only dates throws.
            require(!(titles.isNullOrEmpty() && publications.isNullOrEmpty() && tags.isNullOrEmpty())) {
                "Missing titles or publications or tags"
            }
            // A single tag needs no matchTags, but two or more tags require one.
            require(!(tags != null && tags.count() > 1 && matchTags == null)) {
                "Missing matchTags for multiple tags"
            }
            // The range is inclusive, so 0 and 9 are accepted while 10 throws.
            require(!(maxItemsPerTitle != null && maxItemsPerTitle !in 0..9)) {
                "Out of range maxItemsPerTitle"
            }
            // The limit must lie between 1 and 99; for example, 100 throws.
            require(!(limit < 1 || limit >= 100)) {
                "Out of range limit"
            }
        }

        enum class MatchTags(override val stringValue: String) : StringValueEnum {
            ALL("all"),
            ANY("any");

            companion object : StringValueEnum.AbstractCompanion<MatchTags>(values())
        }

        enum class TagsCombinationMode(override val stringValue: String) : StringValueEnum {
            INTERSECTION("intersection"),
            UNION("union");

            companion object : StringValueEnum.AbstractCompanion<TagsCombinationMode>(values())
        }

        /**
         * Adds keys only for non-null or non-empty values, but tags_combination_mode and limit are
         * always present. For example, tags ["a","b"] with ANY and the defaults give tags=a,b,
         * match_tags=any, tags_combination_mode=intersection and limit=10.
         */
        fun getUrlQueryMap(): Map<String, String> {
            val map = mutableMapOf<String, String>()

            if (!titles.isNullOrEmpty()) {
                map["titles"] = TitleKey.listUrlValue(titles)
            }
            if (!publications.isNullOrEmpty()) {
                map["publications"] = PublicationKey.listUrlValue(publications)
            }
            if (!tags.isNullOrEmpty()) {
                map["tags"] = tags.joinToString(",")
            }
            if (matchTags != null) {
                map["match_tags"] = matchTags.stringValue
            }
            map["tags_combination_mode"] = tagsCombinationMode.stringValue
            if (!dates.isNullOrEmpty()) {
                map["dates"] = dates.joinToString(",")
            }
            if (maxItemsPerTitle != null) {
                map["max_items_per_title"] = maxItemsPerTitle.toString()
            }
            map["limit"] = limit.toString()

            return map
        }

        companion object {

            /**
             * Builds parameters from configuration string values.
             * Titles and publications use their url list format, tags and dates are comma-separated.
             * A missing tags combination mode falls back to INTERSECTION and a missing limit to 10.
             */
            fun fromConfigurationValues(
                titlesString: String? = null,
                publicationsString: String? = null,
                tagsString: String? = null,
                matchTagsString: String? = null,
                tagsCombinationModeString: String? = null,
                maxItemsPerTitle: Int? = null,
                datesString: String? = null,
                limit: Int?
            ): RelatedFetcherParameters {
                val titles = titlesString?.let { TitleKey.listFromUrlValue(it) }
                val publications = publicationsString?.let { PublicationKey.listFromUrlValue(it) }
                // The string is split on commas without trimming, so any spaces stay part of each
                // tag.
                val tags = tagsString?.split(",")
                val matchTags = matchTagsString?.let { MatchTags.fromStringValue(it) }
                val tagsCombinationMode = tagsCombinationModeString?.let {
                    TagsCombinationMode.fromStringValue(
                        it
                    )
                } ?: TagsCombinationMode.INTERSECTION
                val dates = datesString?.split(",")
                // Uses the same default of 10 as the constructor.
                val limitOrDefault = limit ?: 10

                // The constructor's init checks run here, so a configuration that breaks them
                // throws from this call.
                return RelatedFetcherParameters(
                    titles,
                    publications,
                    tags,
                    matchTags,
                    tagsCombinationMode,
                    maxItemsPerTitle,
                    dates,
                    limitOrDefault
                )
            }

        }

    }

}
