/*
 * Turns a decoded JSON map from an authentication call into a typed Response, choosing
 * SuccessfulResponse when both a "key" string and a "urls" map are present and FailedResponse
 * otherwise. Both variants carry the optional message, user data and user tracking read from the
 * same map. On success, the urls map becomes VectorTemplateUrls when vector and backdrop templates
 * exist, or otherwise VectorLessTemplateUrls built from the archive template. Callers get a
 * concrete page URL by substituting a page number for the [PAGE] placeholder in a template.
 * ContextualResponse pairs any parsed response with the PublicationKey it belongs to.
 */
package com.velrotor.core.serverapi

import com.velrotor.core.publication.PublicationKey
import com.velrotor.core.util.DecodedJsonUtil.expectMap
import com.velrotor.core.util.DecodedJsonUtil.expectString
import com.velrotor.core.util.DecodedJsonUtil.throwException

object Authenticate {

    data class ContextualResponse<T: Response>(
        val publicationKey: PublicationKey,
        val response: T,
    )

    /**
     * Base class for API response.
     * Parsed as SuccessfulResponse when both key and urls are present, otherwise as FailedResponse.
     */
    sealed class Response protected constructor(
        val message: String?,
        val userData: UserData?,
        val userTracking: UserTracking?,
    ) {
        /**
         * Lets callers branch on the outcome without a type check; it is true only for
         * SuccessfulResponse.
         */
        abstract val successful: Boolean

        /**
         * Holds URL templates rather than final URLs; every accessor needs a page number to
         * produce a usable address.
         */
        sealed class TemplateUrls protected constructor(
            val teaser: String,
        ) {
            abstract val hasVector: Boolean
            fun teaserUrl(page: Int): String = replacePlaceholders(teaser, page)

            companion object {
                // Replaces every occurrence of the literal [PAGE], so "p/[PAGE]/x[PAGE].jpg" with
                // page 7 becomes "p/7/x7.jpg"; a template without the placeholder comes back
                // unchanged.
                fun replacePlaceholders(placeHolderUrl: String, page: Int): String =
                    placeHolderUrl.replace("[PAGE]", "$page")
            }
        }

        class VectorTemplateUrls(
            teaser: String,
            val vector: String,
            val jpeg1024: String,
            val jpeg1536: String?,
            val webp1024: String?,
            val webp2048: String?,
        ) : TemplateUrls(teaser) {
            override val hasVector = true
            fun vectorUrl(page: Int): String = TemplateUrls.replacePlaceholders(vector, page)
            fun jpeg1024Url(page: Int): String = TemplateUrls.replacePlaceholders(jpeg1024, page)
            /**
             * The backdrop size variants are optional, so these return null when the server sent
             * no template for that size instead of failing.
             */
            fun jpeg1536Url(page: Int): String? = jpeg1536?.let { TemplateUrls.replacePlaceholders(it, page) }
            fun webp1024Url(page: Int): String? = webp1024?.let { TemplateUrls.replacePlaceholders(it, page) }
            fun webp2048Url(page: Int): String? = webp2048?.let { TemplateUrls.replacePlaceholders(it, page) }
        }

        class VectorLessTemplateUrls(
            teaser: String,
            val large: String,
        ) : TemplateUrls(teaser) {
            override val hasVector = false
            fun largeUrl(page: Int): String = TemplateUrls.replacePlaceholders(large, page)
        }

        companion object {

            /**
             * Each optional field is checked for type only when present; an absent key yields
             * null, while a present value of the wrong type is handed to the expect helpers.
             */
            fun parse(map: Map<String, Any?>): Response {
                val message = map["message"]?.let { expectString(it) }
                val userData = map["user_data"]?.let { parseUserData(expectMap(it)) }
                val key = map["key"]?.let { expectString(it) }
                val urlsMap = map["urls"]?.let { expectMap(it) }
                val userTracking = parseUserTracking(map)
                // A "key" without "urls", or the reverse, still yields FailedResponse, and any
                // message or user data is kept.
                return if (key != null && urlsMap != null) {
                    SuccessfulResponse(
                        message = message,
                        userData = userData,
                        userTracking = userTracking,
                        key = key,
                        urls = parseUrlsMap(urlsMap),
                    )
                } else {
                    FailedResponse(
                        message = message,
                        userData = userData,
                        userTracking = userTracking,
                    )
                }
            }

            /**
             * "teaser" is mandatory here, while the other entries are read as optional strings
             * before the variant is chosen.
             */
            private fun parseUrlsMap(urlsMap: Map<*, *>): TemplateUrls {
                val teaser = expectString(urlsMap["teaser"])
                val archive = urlsMap["archive"]?.let { expectString(it) }
                val vector = urlsMap["vector"]?.let { expectString(it) }
                val backdrop = urlsMap["backdrop"]?.let { expectString(it) }
                val jpeg1536 = urlsMap["backdrop_1536jpg"]?.let { expectString(it) }
                val webp1024 = urlsMap["backdrop_1024webp"]?.let { expectString(it) }
                val webp2048 = urlsMap["backdrop_2048webp"]?.let { expectString(it) }
                // Both vector and backdrop are needed for the vector variant; having only one of
                // them falls through to the archive path, and the backdrop_* sizes are then
                // discarded.
                return if (vector != null && backdrop != null) {
                    VectorTemplateUrls(
                        teaser = teaser,
                        vector = vector,
                        jpeg1024 = backdrop,
                        jpeg1536 = jpeg1536,
                        webp1024 = webp1024,
                        webp2048 = webp2048,
                    )
                } else {
                    // Without vector+backdrop, the archive template is the only remaining source,
                    // so its absence is reported with the whole urls map in the message.
                    if (archive == null) {
                        throwException("Missing vector+backdrop or archive URL(s) on $urlsMap")
                    }
                    VectorLessTemplateUrls(
                        teaser = teaser,
                        large = archive,
                    )
                }
            }

            /**
             * Splits user data into the access type and a map of every other entry, dropping the
             * "debug" entry.
             */
            private fun parseUserData(userData: Map<*, *>): UserData {
                val fields = mutableMapOf<String, Any?>()
                var accessType: String? = null
                for ((key, value) in userData) {
                    when (val keyStr = expectString(key)) {
                        "access_type" -> accessType = value as? String
                        "debug" -> {} // ignore
                        else -> fields[keyStr] = value
                    }
                }
                return UserData(
                    accessType = accessType,
                    fields = fields,
                )
            }

            /**
             * Tracking reads top-level keys of the response map, not entries inside user_data.
             */
            private fun parseUserTracking(map: Map<String, Any?>): UserTracking? {
                val userId = map["user_id"]?.let { expectString(it) }
                val userIdType = map["user_id_type"]?.let { expectString(it) }
                val userIdFields = map["user_id_fields"]?.let { expectMap(it) }
                // Both id and type are required; if either is missing, any user_id_fields present
                // are ignored and no tracking object is returned.
                if (userId == null || userIdType == null) {
                    return null
                }
                val fields = mutableMapOf<String, Any?>()
                userIdFields?.let {
                    for ((key, value) in it) {
                        // Entries with non-String keys are skipped silently here, whereas
                        // parseUserData passes every key through expectString.
                        if (key is String) {
                            fields[key] = value
                        }
                    }
                }
                return UserTracking(
                    userId = userId,
                    type = userIdType,
                    fields = fields,
                )
            }

        }

        data class UserTracking(
            val userId: String,
            val type: String,
            val fields: Map<String, Any?>,
        )

        data class UserData(
            val accessType: String?,
            val fields: Map<String, Any?>,
        )

    }

    class SuccessfulResponse(
        message: String?,
        userData: Response.UserData?,
        userTracking: Response.UserTracking?,
        val key: String,
        val urls: Response.TemplateUrls,
    ) : Response(
        message = message,
        userData = userData,
        userTracking = userTracking,
    ) {
        /**
         * Fixed per subclass so a Response can be checked without casting.
         */
        override val successful = true
    }

    class FailedResponse(
        message: String?,
        userData: Response.UserData?,
        userTracking: Response.UserTracking?,
    ) : Response(
        message = message,
        userData = userData,
        userTracking = userTracking,
    ) {
        override val successful = false
    }

}
