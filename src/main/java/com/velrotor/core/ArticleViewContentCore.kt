package com.velrotor.core

import com.velrotor.core.db.ArticleContent
import com.velrotor.core.util.DecodedJsonUtil
import com.velrotor.core.util.JsonUtil

/**
 * Shared logic between platforms related to article content.
 */
object ArticleViewContentCore {
    /**
     * The wrapper for a list of [ArticleContent].
     */
    data class ArticleListWrapperData(
        val customer: String,
        val catalog: String,
        val folder: String,
        val title: String,
        val published: String,
        val edition: String
    ) {

        /**
         * Numeric catalog and folder ids are stored in their decimal string form, so 1234L becomes
         * "1234".
         */
        constructor(
            customer: String,
            catalog: Long,
            folder: Long,
            title: String,
            published: String,
            edition: String

        ) : this(customer, catalog.toString(), folder.toString(), title, published, edition)

        companion object {
            // This is the default when an article is not opened from an edition. Every wrapper
            // field is then "".
            val EMPTY_VALUES = ArticleListWrapperData("", "", "", "", "", "")
        }
    }

    fun articleViewMap(articleContent: ArticleContent): Map<String, Any?> {
        // The audio, category_number and subarticles entries are always the same fixed values.
        // Only the first category is used, and an article without categories gets "". Blurbs,
        // subtitles and supertitles are joined with a blank line between entries.
        val map = mutableMapOf<String, Any>(
            "key" to articleContent.key,
            "title" to articleContent.title,
            "published_timestamp" to articleContent.published,
            "published" to formatTimestamp(articleContent.published),
            "audio" to mapOf<String, Any>(),
            "blurb" to articleContent.blurbs.joinToString(separator = "\n\n"),
            "bylines" to articleViewBylines(articleContent.bylines),
            "category_name" to (articleContent.categories.firstOrNull() ?: ""),
            "category_number" to "1",
            "content" to articleContent.body,
            "external_id" to (articleContent.externalId ?: ""),
            "images" to articleViewImages(articleContent.images),
            "priority" to (articleContent.priority?.toString() ?: ""),
            "subarticles" to emptyList<Any>(),
            "subtitle" to articleContent.subtitles.joinToString(separator = "\n\n"),
            "supertitle" to articleContent.supertitles.joinToString(separator = "\n\n")
        )

        // "custom_slots" is left out of the map when there are no slots, so consumers must treat
        // the key as optional rather than as an empty list.
        if (articleContent.customSlots.isNotEmpty()) {
            map["custom_slots"] = articleViewCustomSlots(articleContent.customSlots)
        }

        // "refid" and "page" are added only when the article belongs to a spread. Otherwise the
        // keys are absent rather than null.
        articleContent.spreadRefId?.let { refId ->
            map["refid"] = refId
        }
        articleContent.spreadPage?.let { page ->
            map["page"] = page
        }

        return map
    }

    fun articleViewJson(articleContent: ArticleContent): String {
        return JsonUtil.encodeMap(articleViewMap(articleContent))
    }

    private fun articleViewBylines(bylines: List<ArticleContent.Byline>): List<Map<String, Any?>> {
        val array = mutableListOf<Map<String, Any?>>()
        // Each byline yields up to three entries, in the order author, email, phone. A byline
        // whose name, email and phone are all null contributes nothing.
        for (byline in bylines) {
            byline.name?.let { name ->
                array.add(articleViewByline("author", name))
            }
            byline.email?.let { email ->
                array.add(articleViewByline("email", email))
            }
            byline.phone?.let { phone ->
                array.add(articleViewByline("phone", phone))
            }
        }
        return array
    }

    private fun articleViewByline(type: String, content: String): Map<String, Any?> =
        mapOf(
            "type" to type,
            "content" to content
        )

    /**
     * Images keep their input order apart from dropped entries.
     */
    private fun articleViewImages(images: List<ArticleContent.Image>): List<Map<String, Any?>> {
        val mappedImages = images.mapNotNull { image: ArticleContent.Image ->
            // Fall back to a default size when no medium alternative exists
            val (width: Int, height: Int) = image.mediumOrNull?.let { Pair(it.width, it.height) }
                ?: Pair(
                    1024,
                    576
                )
            // An image without both a small and a large URL is dropped from the list. The output
            // can therefore be shorter than the input list.
            val small = image.mediumLargeSimpleOrNull()?.url ?: return@mapNotNull null
            val large = image.largeMediumSimpleOrNull()?.url ?: return@mapNotNull null
            val caption = image.captionOrNull?.caption ?: ""

            // "medium" reuses the small URL, so the width and height above describe the medium
            // alternative, not this URL.
            mapOf(
                "type" to "articleimage",
                "placement" to "p:0",
                "width" to width,
                "height" to height,
                "small" to small,
                "medium" to small,
                "large" to large,
                "caption" to caption
            )
        }
        return mappedImages
    }

    /**
     * Values are typed Any?, so a slot's fields may pass through as null.
     */
    private fun articleViewCustomSlots(customSlots: List<ArticleContent.CustomSlot>): List<Map<String, Any?>> {
        val mappedSlots = customSlots.map {
            mapOf(
                "slot" to it.slot,
                "placement" to it.placement,
                "content" to it.content
            )
        }
        return mappedSlots
    }

    // Example: "Friday 15/01 2021 06:18"
    private fun formatTimestamp(timestamp: Long): String =
        DateHelper(
            timestamp,
            DateHelper.EpochUnit.Seconds
        ).format("EEEE dd/MM yyyy HH:mm")

    /**
     * Use this instead of the singular one if list of articles will need to be swiped.
     * @param articleListWrapperData pass the edition also if the article is being opened from an edition.
     */
    fun articleViewWrapperMap(
        articleContents: List<ArticleContent>,
        articleListWrapperData: ArticleListWrapperData = ArticleListWrapperData.EMPTY_VALUES
    ): Map<String, Any> {
        // Articles keep the order of the input list.
        val articlesMap =
            articleContents.map { articleViewMap(it) }
        val wrapperMap = mapOf(
            "customer" to articleListWrapperData.customer,
            "catalog" to articleListWrapperData.catalog,
            "folder" to articleListWrapperData.folder,
            "title" to articleListWrapperData.title,
            "published" to articleListWrapperData.published,
            "edition" to articleListWrapperData.edition,
            "articles" to articlesMap
        )
        return wrapperMap
    }

    fun articleViewWrapperJson(
        articleContents: List<ArticleContent>,
        articleListWrapperData: ArticleListWrapperData = ArticleListWrapperData.EMPTY_VALUES
    ): String {
        return JsonUtil.encodeMap(articleViewWrapperMap(articleContents, articleListWrapperData))
    }

    /**
     * A single article is wrapped in a one-element list, so the "articles" entry is always an
     * array.
     */
    fun articleViewWrapperMap(
        articleContent: ArticleContent,
        articleListWrapperData: ArticleListWrapperData = ArticleListWrapperData.EMPTY_VALUES
    ) =
        articleViewWrapperMap(listOf(articleContent), articleListWrapperData)

    fun articleViewWrapperJson(
        articleContent: ArticleContent,
        articleListWrapperData: ArticleListWrapperData = ArticleListWrapperData.EMPTY_VALUES
    ): String =
        JsonUtil.encodeMap(
            articleViewWrapperMap(
                articleContent,
                articleListWrapperData
            )
        )

    /**
     * Use this to load a new article when using [ArticleViewController]
     */
    fun loadArticleMap(articleKey: String): Map<String, String> =
        mapOf(
            "type" to "key",
            "key" to articleKey
        )

    /**
     * Use this to load a new article when using [ArticleViewController]
     */
    fun loadArticleJson(articleKey: String): String {
        return JsonUtil.encodeMap(
            loadArticleMap(
                articleKey
            )
        )
    }

    /**
     * Handle "postMessage" received from WebView that loads article.
     * @param receiver implement this to handle the result
     */
    class IncomingPostMessageDispatcher(val receiver: IncomingPostMessageReceiver) {

        /**
         * Handles the incoming json from web content.
         * @return true if message was handled successfully
         */
        fun dispatch(json: String): Boolean {
            val map = Core.platform.parseJSON(json) ?: return false

            Core.log("ArticleViewContentCore: $map")
            // Only an unparsable payload or an unknown type returns false. A missing or malformed
            // field makes a getter throw, and that exception leaves dispatch instead of returning
            // false.
            when (val type = DecodedJsonUtil.expectString(map["type"])) {
                "opened-article" -> receiver.openedArticle(getKey(map))

                "closed-gallery" -> receiver.closedGallery(getKey(map))

                "opened-gallery" -> receiver.openedGallery(getKey(map))

                "audio" -> receiver.toggleAudio(
                    getKey(map),
                    getBoolean(map, "play"),
                    getUrl(map)
                )

                "share-article" -> receiver.shareArticle(getKey(map))

                "initialized-content" -> receiver.initializedContent()

                "failed-swipe" -> receiver.failedSwipe(getDirection(map))

                "open-audio-player" -> receiver.openAudioPlayer(getKey(map))

                "darkmode" -> receiver.toggleDarkMode(getBoolean(map, "darkmode"))

                "font-size" -> receiver.setFontSize(getInt(map, "value"))

                "playlist" -> receiver.togglePlaylist(
                    getKey(map),
                    getBoolean(map, "value"),
                    getUrl(map)
                )

                "bookmark" -> {
                    // Bookmark messages are logged a second time here, after the general log
                    // above.
                    Core.log("ArticleViewContentCore: bookmark $map")
                    receiver.toggleBookmark(getKey(map), getBoolean(map, "value"))
                }

                else -> {
                    Core.errorLog("Unsupported postMessage type '$type'")
                    return false
                }
            }
            return true
        }

        /**
         * A key that is only whitespace is rejected in the same way as an empty one.
         */
        private fun getKey(map: Map<String, Any?>): String =
            DecodedJsonUtil.expectString(map["key"]).takeIf { it.isNotBlank() }
                ?: throw Exception("Got blank key from $map")

        /**
         * Only the exact lowercase values "previous" and "next" are accepted.
         */
        private fun getDirection(map: Map<String, Any?>): IncomingPostMessageReceiver.Direction =
            when (val direction = DecodedJsonUtil.expectString(map["direction"])) {
                "previous" -> IncomingPostMessageReceiver.Direction.PREVIOUS
                "next" -> IncomingPostMessageReceiver.Direction.NEXT
                else -> throw Exception("Got unexpected direction '${direction}'")
            }

        private fun getUrl(map: Map<String, Any?>): String =
            DecodedJsonUtil.expectString(map["url"]).takeIf { it.isNotBlank() }
                ?: throw Exception("Got blank url from $map")

        /**
         * A String counts as true only when it equals "true", ignoring case, so "yes" or "1" give
         * false. A missing key gives null, and null throws.
         */
        private fun getBoolean(map: Map<String, Any?>, mapKey: String): Boolean =
            when (val value = map[mapKey]) {
                is Boolean -> value
                is String -> value.toBoolean()
                else -> throw Exception("Unexpected boolean for $mapKey: $value")
            }

        /**
         * A Long above Int range wraps when narrowed. A non-numeric String throws
         * NumberFormatException. Any other type throws, including a Double such as 14.0.
         */
        private fun getInt(map: Map<String, Any?>, mapKey: String): Int =
            when (val value = map[mapKey]) {
                is Int -> value
                is Long -> value.toInt()
                is String -> value.toInt()
                else -> throw Exception("Unexpected int for $mapKey: $value")
            }
    }

    interface IncomingPostMessageReceiver {
        /**
         * User has opened an article.
         */
        fun openedArticle(key: String)

        /**
         * User has closed an article gallery.
         */
        fun closedGallery(key: String)

        /**
         * User has opened an article gallery.
         */
        fun openedGallery(key: String)

        /**
         * User pressed the start or stop audio button.
         */
        fun toggleAudio(key: String, play: Boolean, url: String)

        /**
         * User has shared an article.
         */
        fun shareArticle(key: String)

        /**
         * Content has been initialized.
         */
        fun initializedContent()

        /**
         * Swipe to switch article has failed, implement this to handle.
         */
        fun failedSwipe(direction: Direction)

        /**
         * User has opened the audio player inside an article.
         */
        fun openAudioPlayer(key: String)

        /**
         * User wants to toggle dark mode.
         * @param activate dark mode should be active
         */
        fun toggleDarkMode(activate: Boolean)

        /**
         * Update the font size in articles
         * @param fontSize the size is currently relative to some base font-size,
         * so actual height can't be known when calling this
         */
        fun setFontSize(fontSize: Int)

        /**
         * User wants to increase or decrease playlist count on an article.
         * @param add false = remove
         * @param url url to article image
         */
        fun togglePlaylist(key: String, add: Boolean, url: String)

        /**
         * User wants to bookmark or unbookmark article.
         * @param add false = unbookmark
         */
        fun toggleBookmark(key: String, add: Boolean)

        /**
         * @see [failedSwipe]
         */
        enum class Direction {
            PREVIOUS,
            NEXT
        }
    }
}
