/*
 * Runs a publication search from the properties of one configuration node and publishes the
 * outcome as this source's data, in map form. Construction clears the data and subscribes to the
 * node's child changes. Each change calls refreshAction, which reads the node, drops internal
 * keys, translates the rest, checks the query and starts a fetch. The fetch callback compares the
 * generation it captured with refreshGeneration, so only the newest request may set data. Data and
 * Result turn into maps through toConfiguration and back through fromMapOrNull, with numbers
 * stored as Long.
 */
package com.velrotor.core

import com.velrotor.core.util.StringValueEnum.AbstractCompanion
import com.velrotor.core.publication.PublicationKey
import com.velrotor.core.publication.TitleKey
import com.velrotor.core.serverapi.Solr2
import com.velrotor.core.util.StringValueEnum
import kotlin.random.Random
import kotlin.random.nextUInt

class PublicationSearchSource(
    name: String,
    private val queryNodeId: String,
    private val fetcherParameters: PublicationSearchCore.StaticSolr2FetcherParameters,
) : DataVerseSource(name, emptyMap()) {

    /**
     * Appending a random unsigned number gives sources that share a name different subscriber ids.
     */
    private val subscriberId = name + Random.nextUInt().toString()

    /**
     * Increased on every refresh, so a search response can tell whether its query is still current.
     */
    private var refreshGeneration = 0

    init {
        Core.log("**** init ${this::class.simpleName} for node $queryNodeId")
        // Data is null until the first refresh produces results.
        setData(null)
        // The callback ignores which properties changed and always reruns the whole search.
        Core.configurationCore.subscribeToChildChanges(queryNodeId, subscriberId, ::propertiesUpdated)
    }

    private fun propertiesUpdated(changedProperties: List<String>) {
        refreshAction()
    }

    override fun refreshAction() {
        // The counter is raised before any early return, so an invalid query also outdates a fetch
        // in flight. For example, a fetch starts at generation 3, and the query is then shortened
        // below the range: the counter becomes 4 and data is set to null. When the response for 3
        // arrives, it is dropped and does not overwrite that null.
        refreshGeneration++
        val uiNodeProperties = Core.configurationCore.configurationWithId(queryNodeId) as? Map<*, *>
        // The cast yields null both when the node is absent and when it is not a map, and either
        // way the data is cleared.
        if (uiNodeProperties == null) {
            Core.errorLog("PublicationSearchSource - Query node is not a Map, but $uiNodeProperties")
            setData(null)
            return
        }
        // Properties whose name starts with '_' are internal and not passed on to the search
        val configurationMap = uiNodeProperties.keys
            .filter { (it as String)[0] != '_' }
            .map { key ->
                val property = Core.configurationCore.getPropertyForOptionProperty(key as String)
                // Keys are replaced by the names getPropertyForOptionProperty returns. If two keys
                // translate to the same name, toMap keeps the later pair.
                property to uiNodeProperties[key]!!
            }
            .toMap()
        Core.log("PublicationSearchSource: $configurationMap")

        // The lookup uses the translated names, so the query is found only under the key that
        // translates to "query".
        val query = configurationMap[QueryNodeProperties.QUERY] as? String
        if (query == null) {
            Core.errorLog("PublicationSearchSource - Missing query property")
            setData(null)
            return
        }
        val queryLength = query.length
        // A query whose length is outside the range clears the results instead of leaving stale
        // ones visible.
        if (queryLength !in PublicationSearchCore.QUERY_LENGTH_RANGE) {
            Core.log("Skipping search due to query length ${query.length}")
            setData(null)
            return
        }

        // Only starting the fetch is guarded. On an exception the data keeps its previous value,
        // while the raised generation still drops older responses.
        try {
            doRefresh(configurationMap)
        } catch (e: Exception) {
            Core.errorLog("PublicationSearchSource - Error refreshing from $configurationMap: $e")
        }
    }

    private fun doRefresh(configurationMap: Map<String, Any?>) {
        val parameters = PublicationSearchCore.Solr2FetcherParameters.fromConfigurationValues(fetcherParameters, configurationMap)
        // Captured now so the callback can tell whether another refresh has happened since.
        val generation = refreshGeneration
        PublicationSearchCore.fetch(parameters) { fetcherResult ->
            // A response for a query that has since been replaced is dropped.
            if (generation != refreshGeneration) return@fetch
            // A null fetch result means failure, and handleFailedResult returns null, so a failed
            // search clears the data.
            val data: Data? = if (fetcherResult != null) {
                handleSuccessfulResult(fetcherResult)
            } else {
                handleFailedResult()
            }

            setData(data)
        }
    }

    /**
     * Copies each search response entry field by field into a Result, keeping order and count, and
     * translates the snippet enum.
     */
    private fun handleSuccessfulResult(fetcherResult: PublicationSearchCore.Solr2FetcherResult): Data {
        val searchResponse = fetcherResult.response
        val maxResults = searchResponse.maxResults
        val nextOffset = searchResponse.nextOffset
        val results = searchResponse.results.map { result ->
            val publicationKey = result.publicationKey
            val titleKey = result.titleKey
            val publicationDate = result.publicationDate
            val displayName = result.displayName
            val pageNumber = result.page
            val pageTeaserImageUrl = result.pageTeaserImageUrl
            val textSnippets = result.textSnippets
            val imageSnippetUrls = result.imageSnippetUrls
            // The when is exhaustive, so a new Solr2 snippet type must be mapped here before this
            // compiles.
            val snippetType = when (result.preferredSnippetType) {
                Solr2.Result.SnippetType.TEXT -> SnippetType.TEXT
                Solr2.Result.SnippetType.IMAGE -> SnippetType.IMAGE
            }
            Result(
                publication = publicationKey,
                title = titleKey,
                publicationDate = publicationDate,
                displayName = displayName,
                page = pageNumber,
                pageTeaserImageUrl = pageTeaserImageUrl,
                textSnippets = textSnippets,
                imageSnippetUrls = imageSnippetUrls,
                preferredSnippetType = snippetType,
            )
        }

        return Data(
            maxResults = maxResults,
            nextOffset = nextOffset,
            results = results
        )
    }

    private fun handleFailedResult(): Data? {
        Core.errorLog("Got failed search result")
        return null
    }

    /**
     * Data is stored as its configuration map, and null is stored as null.
     */
    private fun setData(data: Data?) {
        Core.log("Setting data: $data")
        this.data = data?.toConfiguration()
    }


    /**
     * The map form of one search outcome. maxResults and nextOffset are passed through from the
     * response unchanged.
     */
    data class Data(
        val maxResults: Long,
        val nextOffset: Long?,
        val results: List<Result>,
    ) {

        object Properties {
            const val MAX_RESULTS = "maxResults"
            const val NEXT_OFFSET = "nextOffset"
            const val RESULTS = "results"
        }

        companion object {
            /**
             * Rejects the whole map if maxResults is not a Long or results is not a list. A
             * missing or null nextOffset is accepted, but a present non-Long value rejects the
             * map. Bad entries inside results are skipped: [validMap, "x", badMap] gives one
             * Result.
             */
            fun fromMapOrNull(map: Map<String, Any?>): Data? {
                val maxResults = map[Properties.MAX_RESULTS] as? Long ?: return null
                val nextOffset = if (map[Properties.NEXT_OFFSET] != null) {
                    (map[Properties.NEXT_OFFSET] as? Long) ?: return null
                } else null
                val resultsList = map[Properties.RESULTS] as? List<*> ?: return null
                val results = resultsList.mapNotNull { resultMap ->
                    if (resultMap !is Map<*, *>) null else {
                        @Suppress("UNCHECKED_CAST")
                        Result.fromMapOrNull(resultMap as Map<String, Any?>)
                    }
                }
                return Data(
                    maxResults = maxResults,
                    nextOffset = nextOffset,
                    results = results,
                )
            }
        }

        /**
         * NEXT_OFFSET is written even when it is null, and fromMapOrNull reads that back as null.
         */
        fun toConfiguration(): Map<String, Any?> {
            val resultConfigurations = results.map{ it.toConfiguration() }
            return mapOf(
                Properties.MAX_RESULTS to maxResults,
                Properties.NEXT_OFFSET to nextOffset,
                Properties.RESULTS to resultConfigurations,
            )
        }
    }

    /**
     * These string values are what Result.toConfiguration writes and fromStringValueOrNull reads
     * back.
     */
    enum class SnippetType(override val stringValue: String) : StringValueEnum {
        TEXT("text"),
        IMAGE("image");

        companion object : AbstractCompanion<SnippetType>(SnippetType.values())
    }

    data class Result(
        val publication: PublicationKey,
        val title: TitleKey,
        val publicationDate: String,
        val displayName: String,
        val page: Int,
        val pageTeaserImageUrl: String,
        val textSnippets: List<String>,
        val imageSnippetUrls: List<String>,
        val preferredSnippetType: SnippetType,
    ) {

        object Properties {
            const val PUBLICATION = "publication"
            const val TITLE = "title"
            const val PUBLICATION_DATE = "publicationDate"
            const val DISPLAY_NAME = "displayName"
            const val PAGE = "page"
            const val PAGE_TEASER_IMAGE_URL = "pageTeaserImageUrl"
            const val TEXT_SNIPPETS = "textSnippets"
            const val IMAGE_SNIPPET_URLS = "imageSnippetUrls"
            const val PREFERRED_SNIPPET_TYPE = "preferredSnippetType"
        }

        companion object {
            /**
             * Every field is required, and a missing or mistyped one returns null. page must be a
             * Long, matching what toConfiguration writes: 3L becomes 3, while an Int 3 is
             * rejected. In the snippet lists, non-string items are filtered out rather than
             * rejecting the entry.
             */
            fun fromMapOrNull(map: Map<String, Any?>): Result? {
                val publication = (map[Properties.PUBLICATION] as? String)?.let { PublicationKey.fromUrlValueOrNull(it) } ?: return null
                val title = (map[Properties.TITLE] as? String)?.let { TitleKey.fromUrlValueOrNull(it) } ?: return null
                val publicationDate = map[Properties.PUBLICATION_DATE] as? String ?: return null
                val displayName = map[Properties.DISPLAY_NAME] as? String ?: return null
                val page = (map[Properties.PAGE] as? Long)?.toInt() ?: return null
                val pageTeaserImageUrl = map[Properties.PAGE_TEASER_IMAGE_URL] as? String ?: return null
                val textSnippets = (map[Properties.TEXT_SNIPPETS] as? List<*>)?.filterIsInstance<String>() ?: return null
                val imageSnippetUrls = (map[Properties.IMAGE_SNIPPET_URLS] as? List<*>)?.filterIsInstance<String>() ?: return null
                val preferredSnippetType = map[Properties.PREFERRED_SNIPPET_TYPE]?.let { value ->
                    (value as? String)?.let(SnippetType.Companion::fromStringValueOrNull)
                } ?: return null
                return Result(
                    publication = publication,
                    title = title,
                    publicationDate = publicationDate,
                    displayName = displayName,
                    page = page,
                    pageTeaserImageUrl = pageTeaserImageUrl,
                    textSnippets = textSnippets,
                    imageSnippetUrls = imageSnippetUrls,
                    preferredSnippetType = preferredSnippetType,
                )
            }

            fun listOfFromMapInstances(listOfAny: List<Any?>): List<Result> {
                // Elements that are not maps are dropped. Then listOfFromMaps drops the maps that
                // fail to parse, so the result can be shorter than the input.
                val listOfMaps = listOfAny.mapNotNull { any -> if (any !is Map<*,*>) null else @Suppress("UNCHECKED_CAST") (any  as Map<String, Any?>) }
                return listOfFromMaps(listOfMaps)
            }

            fun listOfFromMaps(listOfMap: List<Map<String, Any?>>): List<Result> {
                return listOfMap.mapNotNull { map ->
                    fromMapOrNull(map)
                }
            }
        }

        /**
         * The keys are written with urlValue and parsed back with fromUrlValueOrNull. The page is
         * widened to Long because fromMapOrNull accepts only Long.
         */
        fun toConfiguration(): Map<String, Any?> {
            return mapOf(
                Properties.PUBLICATION to publication.urlValue(),
                Properties.TITLE to title.urlValue(),
                Properties.PUBLICATION_DATE to publicationDate,
                Properties.DISPLAY_NAME to displayName,
                Properties.PAGE to page.toLong(),
                Properties.PAGE_TEASER_IMAGE_URL to pageTeaserImageUrl,
                Properties.TEXT_SNIPPETS to textSnippets,
                Properties.IMAGE_SNIPPET_URLS to imageSnippetUrls,
                Properties.PREFERRED_SNIPPET_TYPE to preferredSnippetType.stringValue,
            )
        }
    }

    /**
     * QUERY is the only name this class reads directly. The whole translated map is handed to
     * fromConfigurationValues.
     */
    object QueryNodeProperties {
        const val QUERY = "query"
        const val PUBLICATION = "publication"
        const val PAGES = "pages"
        const val TITLES = "titles"
        const val MIN_DATE = "min_date"
        const val MAX_DATE = "max_date"
    }

}
