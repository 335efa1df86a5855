/*
 * Turns decoded JSON maps from a Solr search call into typed objects. Response.parse reads the
 * paging and snippet settings from the top-level map and passes each entry of "results" to
 * Result.parse. Result.parse reads one hit's fields and resolves its preferred snippet type
 * through SnippetType's string lookup. When a Result is constructed, it derives a publication key
 * from customer and catalog and a title key from customer and folder ID. DecodedJsonUtil's helpers
 * read every field, so its conversion rules apply throughout.
 */
package com.velrotor.core.serverapi

import com.velrotor.core.publication.PublicationKey
import com.velrotor.core.publication.PublicationKeyData
import com.velrotor.core.publication.TitleKey
import com.velrotor.core.publication.TitleKeyData
import com.velrotor.core.util.DecodedJsonUtil
import com.velrotor.core.util.StringValueEnum

/**
 * Holds the classes used in the Solr search implementation.
 */
class Solr2 {
    /**
     * A Response-class for a search call in the Solr/search system.
     */
    class Response(
        val offset: Long,
        val limit: Int,
        val maxTextSnippets: Int,
        val textSnippetLength: Int,
        val maxResults: Long,
        val nextOffset: Long?,
        val results: List<Result>) {
        companion object {
            /**
             * Expects the map of one search response, with snake_case keys such as "next_offset"
             * and "text_snippet_length".
             */
            fun parse(map: Map<String, *>) : Response {
                val offset = DecodedJsonUtil.expectLong(map["offset"])
                // The JSON number is read as a Long and then narrowed with toInt(), which keeps
                // only its low 32 bits; the snippet settings and each result's page are read the
                // same way.
                val limit = DecodedJsonUtil.expectLong(map["limit"]).toInt()
                // "max_snippets" takes precedence over "max_text_snippets"
                val maxTextSnippets = DecodedJsonUtil.expectLong(
                    map["max_snippets"] ?: map["max_text_snippets"]
                ).toInt()
                val textSnippetLength = DecodedJsonUtil.expectLong(map["text_snippet_length"]).toInt()
                val maxResults = DecodedJsonUtil.expectLong(map["max_results"])
                // Only nextOffset is read with the nullable helper, so the Response can carry a
                // null here while every other numeric field is read with expectLong.
                val nextOffset = DecodedJsonUtil.expectNullableLong(map["next_offset"])
                // Each element map of "results" is passed to Result.parse, which builds one Result
                // per hit.
                val results = DecodedJsonUtil.parseListOfMaps(map["results"], Result::parse)
                return Response(
                    offset,
                    limit,
                    maxTextSnippets,
                    textSnippetLength,
                    maxResults,
                    nextOffset,
                    results
                )
            }
        }
    }

    /**
     * "Model"/data class for representing an individual search-result in a
     * [com.velrotor.core.serverapi.Solr2.Response]. Contains information about the individual
     * hit's customer, folder ID etc.
     */
    class Result(
        val customer: String,
        val catalog: Long,
        val folderId: Long,
        val publicationDate: String,
        val title: String,
        val page: Int,
        val pageTeaserImageUrl: String,
        val textSnippets: List<String>,
        val imageSnippetUrls : List<String>,
        /**
         * The preferred snippet-type for this search-result.
         */
        val preferredSnippetType: SnippetType,
    ) {
        /**
         * The [PublicationKeyData] for this search-result.
         */
        val publicationKey: PublicationKeyData = PublicationKey(customer, catalog)

        /**
         * The [TitleKeyData] for this search-result.
         */
        val titleKey: TitleKeyData = TitleKey(customer, folderId)

        /**
         * The name to display for this [Result]. Currently, this is simply the [title].
         */
        val displayName get() = title

        /**
         * Pairs each constant with its wire string, so "text" maps to TEXT and "image" maps to
         * IMAGE.
         */
        enum class SnippetType(override val stringValue: String): StringValueEnum {
            TEXT("text"),
            IMAGE("image");
            /**
             * Builds the string lookup from all constants via values(); Result.parse uses it
             * through fromStringValue.
             */
            companion object: StringValueEnum.AbstractCompanion<SnippetType>(values())
        }

        companion object {
            /**
             * Reads one hit from its map; the keys mirror the constructor parameters in snake_case
             * form.
             */
            fun parse(map: Map<String, *>) : Result {
                val customer = DecodedJsonUtil.expectString(map["customer"])
                val catalog = DecodedJsonUtil.expectLong(map["catalog"])
                val folderId = DecodedJsonUtil.expectLong(map["folder_id"])
                val publicationDate = DecodedJsonUtil.expectString(map["publication_date"])
                val title = DecodedJsonUtil.expectString(map["title"])
                val page = DecodedJsonUtil.expectLong(map["page"]).toInt()
                val pageTeaserImageUrl = DecodedJsonUtil.expectString(map["page_teaser_image_url"])
                val textSnippets = DecodedJsonUtil.parseListOfStrings(map["text_snippets"])
                val imageSnippetUrls = DecodedJsonUtil.parseListOfStrings(map["image_snippet_urls"])
                // The string is read first and then resolved to a constant, so "image" becomes
                // IMAGE.
                val preferredSnippetType = SnippetType.fromStringValue(
                    DecodedJsonUtil.expectString(map["preferred_snippet_type"])
                )
                // Constructing the Result also computes publicationKey from (customer, catalog)
                // and titleKey from (customer, folderId).
                return Result(
                    customer, 
                    catalog, 
                    folderId, 
                    publicationDate, 
                    title, 
                    page, 
                    pageTeaserImageUrl, 
                    textSnippets, 
                    imageSnippetUrls, 
                    preferredSnippetType
                )
            }
        }
    }
}
