/*
 * Builds search requests for a remote Solr2 endpoint and delivers each parsed response, or null on
 * failure, through a callback. The parameter classes check their values in init blocks and then
 * turn themselves into URL query maps. Solr2FetcherParameters adds the title, publication, page,
 * date and query entries and merges in the lazily built map of StaticSolr2FetcherParameters.
 * Solr2Fetcher copies that map, adds an offset, appends it to a fixed base URL and hands the URL
 * to one shared JsonFetcher. Both success and failure callbacks pass through the single
 * serialCoroutineActions instance held by this object, and Solr2FetcherResult keeps its fetcher so
 * that a caller can page onward.
 */
package com.velrotor.core

import com.velrotor.core.util.StringValueEnum.AbstractCompanion
import com.velrotor.core.publication.PublicationKey
import com.velrotor.core.publication.TitleKey
import com.velrotor.core.serverapi.JsonFetcher
import com.velrotor.core.serverapi.Solr2
import com.velrotor.core.util.SerialCoroutineActions
import com.velrotor.core.util.StringValueEnum
import com.velrotor.core.util.UrlUtil

object PublicationSearchCore {

    /**
     * Searches for publications.
     * No matter how often the [Solr2Fetcher] is invoked simultaneously, all callbacks will be invoked serially, so there
     * won't be any race conditions, if they access e.g. shared data.
     *
     * Instantiate it once with a parameters set, and then you can call the fetch() whenever you need.
     */
    class Solr2Fetcher(val parameters: Solr2FetcherParameters) {

        /**
         * The results are returned serially, so there will be no race conditions even if this is invoked simultaneously from
         * different threads.
         */
        fun fetch(result: (Solr2FetcherResult?) -> Unit) {
            // Offset 0 requests the first batch of results.
            fetch(0, result)
        }

        fun fetch(offset: Long, result: (Solr2FetcherResult?) -> Unit) {
            // A negative offset fails at once, so the callback is never called and no request is
            // sent.
            if (offset < 0)
                throw IllegalArgumentException("Negative offset")
            // The map is copied into a mutable one because getUrlQueryMap returns a read-only map
            // and the offset must be added. Since offset is written last, it replaces any earlier
            // entry with that key.
            val urlQueryMap = mutableMapOf<String, String>()
            urlQueryMap.putAll(parameters.getUrlQueryMap())
            urlQueryMap["offset"] = offset.toString()
            // baseUrl already ends with "?...&", so this query string can be appended directly.
            val query = UrlUtil.mapAsQueryString(urlQueryMap)
            // solr2Fetcher lives in the companion, so every Solr2Fetcher instance shares it. The
            // first lambda receives the parsed Solr2.Response and the second one runs on error.
            solr2Fetcher.fetch("$baseUrl$query", {
                serialCoroutineActions {
                    // The fetcher is stored in the result so that fetchNextOffset can repeat the
                    // request with the same parameters.
                    result(Solr2FetcherResult(this, it))
                }
            }, {
                // On failure the callback receives null, so callers must treat null as "no results
                // available".
                Core.errorLog("Error fetching search results.")
                serialCoroutineActions {
                    result(null)
                }
            })
        }

        companion object {
            /**
             * Built once, when the class is first used, from the application build parameters. The
             * trailing "&" joins it to the per-request query.
             */
            private val baseUrl =
                "https://device.search-service.example/content/search/solr2.php?" +
                        "${Core.applicationBuild.allVlParametersUrlQuery}&"

            private val httpParameters = HttpCore.HttpParameters().apply {
                // 10 minutes
                acceptedStaleness = 600L
                // 30 minutes
                maxStaleness = 1800L
            }
            /**
             * One JsonFetcher serves all instances: it parses bodies with Solr2.Response::parse
             * and runs at MEDIUM priority with the staleness settings above.
             */
            private val solr2Fetcher =
                JsonFetcher(
                    Solr2.Response::parse,
                    httpParameters,
                    HttpCore.Priority.MEDIUM,
                    Solr2Fetcher::class
                )
        }
    }

    /**
     * A data class, so two instances with the same field values compare equal.
     */
    data class Solr2FetcherParameters(
        /**
         * Parameters that don't depend on component configuration
         */
        val staticParameters: StaticSolr2FetcherParameters,

        val query: String,
        val titles: List<TitleKey>? = null,
        val publication: PublicationKey? = null,
        val pages: List<Int>? = null,
        val minDate: String? = null,
        val maxDate: String? = null
    ) {

        /**
         * stringValue is the text sent as date_order.
         */
        enum class DateOrder(override val stringValue: String) : StringValueEnum {
            ASC("asc"),
            DESC("desc");

            /**
             * Supplies fromStringValue, which the static configuration factory uses.
             */
            companion object : AbstractCompanion<DateOrder>(DateOrder.values())
        }

        /**
         * Splits an optional (min, max) pair into minDate and maxDate; a null pair leaves both
         * unset.
         */
        constructor(
            staticParameters: StaticSolr2FetcherParameters,
            query: String,
            titles: List<TitleKey>? = null,
            publication: PublicationKey? = null,
            pages: List<Int>? = null,
            minMaxDate: Pair<String, String>? = null
        ) : this(
            staticParameters,
            query,
            titles,
            publication,
            pages,
            minMaxDate?.first,
            minMaxDate?.second
        )

        init {
            // At least one scope is required. An empty titles list counts as missing, so
            // emptyList() with no publication throws.
            if (titles.isNullOrEmpty() && publication == null)
                throw IllegalArgumentException("Missing titles or publication")
            // Null pages means no page filter. An empty list is rejected, like any list with three
            // or more entries.
            if (pages != null && pages.size !in 1..2)
                throw IllegalArgumentException("Only 1 or 2 pages allowed")
            if (minDate != null && maxDate != null)
                // Checked only when both dates are set. The comparison is by string order, so it
                // holds only for formats whose text order matches their value order.
                if (minDate > maxDate)
                    throw IllegalArgumentException("minDate > maxDate")
            // The bounds are inclusive: a 2-character query throws, while lengths 3 and 50 pass.
            checkRange(query.length, QUERY_LENGTH_RANGE, "query length")
        }

        /**
         * Only the fields that are set become entries, except query, which is always present.
         */
        fun getUrlQueryMap(): Map<String, String> {
            val map = mutableMapOf<String, String>()
            if (!titles.isNullOrEmpty())
                map["titles"] = TitleKey.listUrlValue(titles)
            if (publication != null) {
                map["customer"] = publication.customer
                map["catalog"] = publication.catalog.toString()
            }
            if (!pages.isNullOrEmpty())
                // For example, pages [4, 5] becomes "4,5".
                map["pages"] = pages.joinToString(",")
            if (minDate != null)
                map["min_date"] = minDate
            if (maxDate != null)
                map["max_date"] = maxDate
            map["query"] = query
            // With map + map, entries from the right side win on a shared key. The two key sets
            // here do not overlap, so this simply merges them.
            return map + staticParameters.urlQueryMap
        }

        companion object {
            /**
             * Creates a Solr2FetcherParameters instance with values as they appear in the configuration.
             */
            fun fromConfigurationValues(
                staticParameters: StaticSolr2FetcherParameters,
                query: String,
                titlesString: String? = null,
                publicationString: String? = null,
                pages: List<Long>? = null,
                minDate: String? = null,
                maxDate: String? = null
            ): Solr2FetcherParameters {
                // A null string stays null, so the init checks decide whether the missing scope is
                // acceptable.
                val titleKeys = titlesString?.let {
                    TitleKey.listFromUrlValue(it)
                }
                val publicationKey = publicationString?.let {
                    PublicationKey.fromUrlValue(it)
                }
                // Configuration numbers arrive as Long and are converted to Int for the
                // constructor.
                return Solr2FetcherParameters(
                    staticParameters,
                    query,
                    titleKeys,
                    publicationKey,
                    pages?.map { it.toInt() },
                    minDate,
                    maxDate
                )
            }

            fun fromConfigurationValues(staticParameters: StaticSolr2FetcherParameters, map: Map<String, Any?>): Solr2FetcherParameters {
                val query = map["query"]
                val titles = map["titles"]
                val publication = map["publication"]
                val pages = map["pages"]
                val minDate = map["min_date"]
                val maxDate = map["max_date"]
                // query is mandatory and must be a String. Every other key may be absent, but a
                // present value of the wrong type throws.
                if (query !is String
                    || (titles != null && titles !is String)
                    || (publication != null && publication !is String)
                    || (pages != null && pages !is List<*>)
                    || (minDate != null && minDate !is String)
                    || (maxDate != null && maxDate !is String)
                ) {
                    throw IllegalArgumentException("Incompatible or missing arguments for ${Solr2FetcherParameters::class.simpleName}! Cannot instantiate.")
                }
                // filterIsInstance drops elements that are not Long. For example, [1L, "x"]
                // becomes [1], and a list with no Long at all becomes empty, which the init block
                // then rejects.
                return fromConfigurationValues(
                    staticParameters,
                    query,
                    titles,
                    publication,
                    pages?.filterIsInstance<Long>(),
                    minDate,
                    maxDate
                )
            }

            fun fromConfigurationValues(map: Map<String, Any?>): Solr2FetcherParameters {
                // The same map supplies both the static keys and the per-search keys.
                return fromConfigurationValues(StaticSolr2FetcherParameters.fromConfigurationValues(map), map)
            }
        }
    }

    /**
     * The parameters don't depend on component configuration.
     */
    data class StaticSolr2FetcherParameters(
        val limit: Int = DEFAULT_LIMIT,
        val language: String? = null,
        val maxTextSnippets: Int? = null,
        val textSnippetLength: Int? = null,
        val mergeContiguousTextSnippets: Boolean? = null,
        val hlPre: String? = null,
        val hlPost: String? = null,
        val dateOrder: Solr2FetcherParameters.DateOrder? = null
    )
    {
        /**
         * Splits an optional highlight (pre, post) pair into hlPre and hlPost.
         */
        constructor(
            limit: Int = DEFAULT_LIMIT,
            language: String? = null,
            maxTextSnippets: Int? = null,
            textSnippetLength: Int? = null,
            mergeContiguousTextSnippets: Boolean? = null,
            hlPrePost: Pair<String,String>? = null,
            dateOrder: Solr2FetcherParameters.DateOrder? = null,
        ) : this(
            limit,
            language,
            maxTextSnippets,
            textSnippetLength,
            mergeContiguousTextSnippets,
            hlPrePost?.first,
            hlPrePost?.second,
            dateOrder
        )

        init {
            // limit must fall within 1..99 inclusive.
            checkRange(limit, LIMIT_RANGE, "limit")
        }

        /**
         * Computed on first access and then reused. limit is always included, and each optional
         * key only when its value is not null.
         */
        val urlQueryMap : Map<String,String> by lazy {
            buildMap {
                put("limit", limit.toString())
                language?.let { put("language", it) }
                maxTextSnippets?.let { put("max_text_snippets", it.toString()) }
                textSnippetLength?.let {  put("text_snippet_length", it.toString()) }
                mergeContiguousTextSnippets?.let { put("merge_contiguous_text_snippets", it.toString()) }
                hlPre?.let { put("hl_pre", it) }
                hlPost?.let { put("hl_post", it) }
                dateOrder?.let { put("date_order", it.stringValue) }
            }
        }

        companion object {
            fun fromConfigurationValues(
                limit: Long? = null,
                language: String? = null,
                maxTextSnippets: Long? = null,
                textSnippetLength: Long? = null,
                mergeContiguousTextSnippets: Boolean? = null,
                hlPre: String? = null,
                hlPost: String? = null,
                dateOrderString: String? = null
            ): StaticSolr2FetcherParameters {
                // A missing limit falls back to DEFAULT_LIMIT, which is 20.
                return StaticSolr2FetcherParameters(
                    limit?.toInt() ?: DEFAULT_LIMIT,
                    language,
                    maxTextSnippets?.toInt(),
                    textSnippetLength?.toInt(),
                    mergeContiguousTextSnippets,
                    hlPre,
                    hlPost,
                    dateOrderString?.let {
                        Solr2FetcherParameters.DateOrder.fromStringValue(it)
                    }
                )
            }

            fun fromConfigurationValues(map: Map<String, Any?>): StaticSolr2FetcherParameters {
                val limit = map["limit"]
                val language = map["language"]
                val maxTextSnippets = map["max_text_snippets"]
                val textSnippetLength = map["text_snippet_length"]
                val mergeContiguousTextSnippets = map["merge_contiguous_text_snippets"]
                val hlPre = map["hl_pre"]
                val hlPost = map["hl_post"]
                val dateOrder = map["date_order"]
                // All keys are optional, but any present value of the wrong type makes the whole
                // call throw.
                if ((limit != null && limit !is Long)
                    || (language != null && language !is String)
                    || (maxTextSnippets != null && maxTextSnippets !is Long)
                    || (textSnippetLength != null && textSnippetLength !is Long)
                    || (mergeContiguousTextSnippets != null && mergeContiguousTextSnippets !is Boolean)
                    || (hlPre != null && hlPre !is String)
                    || (hlPost != null && hlPost !is String)
                    || (dateOrder != null && dateOrder !is String)
                    ) {
                    throw IllegalArgumentException("Incompatible or missing arguments for ${StaticSolr2FetcherParameters::class.simpleName}! Cannot instantiate.")
                }
                return fromConfigurationValues(
                    limit,
                    language,
                    maxTextSnippets,
                    textSnippetLength,
                    mergeContiguousTextSnippets,
                    hlPre,
                    hlPost,
                    dateOrder
                )
            }
        }
    }

    /**
     * Pairs a response with the fetcher that produced it, so the next page uses identical
     * parameters.
     */
    class Solr2FetcherResult(val fetcher : Solr2Fetcher, val response : Solr2.Response) {

        /**
         * Fetches the next batch of search results, if the next offset is not null
         */
        fun fetchNextOffset(result: (Solr2FetcherResult?) -> Unit) : Boolean {
            // A null nextOffset means there are no further results: the method returns false and
            // never calls the callback. When it returns true, the callback runs later, after the
            // new request finishes.
            if (response.nextOffset == null)
                return false
            fetcher.fetch(response.nextOffset, result)
            return true
        }
    }

    /**
     * Shared by every Solr2Fetcher, so callbacks from all searches go through this one instance.
     */
    private val serialCoroutineActions = SerialCoroutineActions()

    /**
     * Creates a new Solr2Fetcher on each call. The instances differ only in their parameters,
     * because the JsonFetcher is shared.
     */
    fun fetch(parameters : Solr2FetcherParameters, result: (Solr2FetcherResult?) -> Unit) {
        Solr2Fetcher(parameters).fetch(result)
    }

    fun fetch(offset : Long, parameters : Solr2FetcherParameters, result: (Solr2FetcherResult?) -> Unit) {
        Solr2Fetcher(parameters).fetch(offset, result)
    }

    /**
     * Used in the Solr2FetcherParameters init block. Its bounds equal MIN_QUERY_LENGTH and
     * MAX_QUERY_LENGTH.
     */
    val QUERY_LENGTH_RANGE = 3..50

    /**
     * Used in the StaticSolr2FetcherParameters init block. Its bounds equal MIN_LIMIT and
     * MAX_LIMIT.
     */
    val LIMIT_RANGE = 1..99

    /**
     * Throws IllegalArgumentException with exceptionText appended, for example "Out of range
     * limit".
     */
    private fun checkRange(value : Int, range: IntRange, exceptionText : String) {
        if (value !in range)
            throw IllegalArgumentException("Out of range $exceptionText")
    }

    const val MIN_QUERY_LENGTH = 3
    const val MAX_QUERY_LENGTH = 50

    /**
     * Used when neither the constructor nor the configuration gives a limit.
     */
    const val DEFAULT_LIMIT = 20
    const val MIN_LIMIT = 1
    const val MAX_LIMIT = 99
}
