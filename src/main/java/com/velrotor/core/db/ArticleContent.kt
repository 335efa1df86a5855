/*
 * Wraps one article's key, title and publish time, and reads every other field from a source map
 * that ArticleSourceCache loads on first use. The companion builds instances from loosely typed
 * maps and lists, dropping entries with missing or wrongly typed fields. Typed accessors check
 * each source value's runtime type and return null or empty instead of failing. Image data is
 * parsed into alternatives and captions, with single-image fallbacks. Conversion to view maps and
 * JSON is passed to ArticleViewContentCore.
 */
package com.velrotor.core.db

import com.velrotor.core.ArticleViewContentCore
import com.velrotor.core.BookmarkableContent
import com.velrotor.core.Core
import com.velrotor.core.DateHelper

/**
 * Helper class to access and parse the data map given from articles.
 */
class ArticleContent(
    val key: String,
    override val title: String,
    val published: Long
): BookmarkableContent {
    companion object {
        /**
         * All three fields must have exactly the checked runtime types: a published value stored
         * as an Int instead of a Long fails the check, is logged and gives null.
         */
        fun createFromMapOrNull(map: Map<String, Any?>): ArticleContent? {
            val key = map["key"]
            val title = map["title"]
            val published = map["published"]
            if (key is String && title is String && published is Long) {
                return ArticleContent(key, title, published)
            } else {
                Core.errorLog("Unable to instantiate ArticleContent from map: $map")
                return null
            }
        }
        /**
         * Invalid entries are dropped, so the result can be shorter than the input, for example
         * three maps with one missing "title" give two articles.
         */
        fun createListOfFromMaps(list: List<Map<String, Any?>>): List<ArticleContent> {
            return list.mapNotNull { createFromMapOrNull(it) }
        }
        /**
         * Any value that is not a List, including null or a map, gives an empty list instead of an
         * error.
         */
        fun createListOfFromMaps(any: Any?): List<ArticleContent> {
            return when (any) {
                is List<*> -> createListOfFromMaps(any as List<Map<String, Any>>)
                else -> emptyList()
            }
        }
    }
    /**
     * Loaded once, on first access of any property or method that reads it; key, title and
     * published never touch it, so building many instances from lists costs no cache loads.
     */
    val data: Map<String, Any?> by lazy {
        ArticleSourceCache.loadSourceMapped(key)
    }
    /**
     * A list body uses only its first element as text, so ["<p>a</p>", "<p>b</p>"] gives
     * "<p>a</p>"; an empty list, a missing key or any other type gives "".
     */
    val body: String by lazy {
        when(val bodyAny = data["body"]) {
            is String -> bodyAny
            is List<*> -> if (bodyAny.isNotEmpty()) bodyAny[0].toString() else ""
            else -> ""
        }
    }
    /**
     * A "categories" list wins over a single "category" string, which is wrapped, so category
     * "sport" with no list gives ["sport"].
     */
    val categories: List<String> by lazy {
        when (val categoriesAny = data["categories"]) {
            is List<*> -> categoriesAny as List<String>
            else -> when (val categoryAny = data["category"]) {
                is String -> listOf(categoryAny)
                else -> emptyList()
            }
        }
    }
    // Falls back to the medium alternative of the first image map in "images"
    val mainImage: SimpleImage? by lazy {
        // Only the first map in "images" is tried, so if it has no "medium" alternative the result
        // is null even when a later image has one.
        bestSingleImage
            ?: listOrNull("images")?.firstOrNull { it is Map<*, *> }?.let {
                imageOrNullFromMap(it as Map<*, *>)?.mediumToSimpleImageOrNull()
            }
    }
    data class Byline(
        val name: String?,
        val email: String?,
        val phone: String?
    )
    val bylines: List<Byline> by lazy {
        /**
         * Non-map entries are skipped, and entries whose name, email and phone are all blank or
         * missing are dropped.
         */
        listOrEmpty("bylines").filterIsInstance<Map<*, *>>().mapNotNull { bylineOrNullFromMap(it) }
    }
    override val mainImageUrl: String?
        get() = mainImage?.url
    /**
     * Computed again on each access. Valid entries of "images" win; only when none parse does the
     * single main image become a one-element list.
     */
    val images: List<Image>
        get() =
            listOrNull("images")
                ?.filterIsInstance<Map<*, *>>()
                ?.mapNotNull { imageOrNullFromMap(it) }
                ?.takeIf { it.isNotEmpty() }
                ?: bestSingleImage?.toImageOrNull()?.let { listOf(it) }
                ?: emptyList()
    val subtitles: List<String>
        get() = listOrEmpty("subtitles").filterIsInstance<String>()
    val supertitles: List<String>
        get() = listOrEmpty("supertitles").filterIsInstance<String>()
    val blurbs: List<String>
        get() = listOrEmpty("blurbs").filterIsInstance<String>()
    val bylineNames: List<String>
        get() = bylines.mapNotNull { it.name }.filter { it.isNotBlank() }
    val link: String?
        get() = stringOrNull("link")
    val description: String?
        get() = stringOrNull("description")
    override val bookmarkDetails: List<String>
        get() {
            // Parts are added in a fixed order: date, description, byline names, first supertitle,
            // first subtitle. Only the date is always present.
            val bookmarkParts = mutableListOf<String>()
            // published is read as epoch seconds.
            DateHelper(
                epoch = published,
                unit = DateHelper.EpochUnit.Seconds
            ).format("d. MMM yyyy").let {
                bookmarkParts.add(it)
            }
            description?.takeIf { it.isNotBlank() }?.let { bookmarkParts.add(it) }
            // Names are joined with " , ", so bylines "A" and "B" give "A , B".
            if (bylineNames.any()) bookmarkParts.add(bylineNames.joinToString(" , "))
            if (supertitles.any()) bookmarkParts.add(supertitles.first())
            if (subtitles.any()) bookmarkParts.add(subtitles.first())
            return bookmarkParts
        }
    val spread: Map<String, Any?>?
        get() = mapOrNull("spread")
    /**
     * Only a Long page number is returned; any other type gives null.
     */
    val spreadPage: Long?
        get() = spread?.get("page") as? Long
    val spreadRefId: String?
        get() = spread?.get("refid") as? String
    val priority: Long?
        get() = longOrNull("priority")
    val guid: String?
        get() = stringOrNull("guid")
    val externalId: String?
        get() = stringOrNull("external_id")
    override val premium: Boolean
        get() = booleanOrNull("premium") ?: false
    data class CustomSlot(
        val slot: String,
        val placement: String,
        val content: String
    )
    val customSlots: List<CustomSlot>
        get() = listOrEmpty("custom_slots")
            .filterIsInstance<Map<*, *>>()
            .mapNotNull { customSlotOrNullFromMap(it) }
    /**
     * This accessor and the ones below return a value only when its runtime type matches and do no
     * conversion, so "5" stored as a string gives null from longOrNull.
     */
    fun stringOrNull(property: String): String? {
        return when (val value = data[property]) {
            is String -> value
            else -> null
        }
    }
    fun longOrNull(property: String): Long? {
        return when (val value = data[property]) {
            is Long -> value
            else -> null
        }
    }
    fun booleanOrNull(property: String): Boolean? {
        return when (val value = data[property]) {
            is Boolean -> value
            else -> null
        }
    }
    fun listOrNull(property: String): List<Any>? {
        return when(val value = data[property]) {
            is List<*> -> value as List<Any>
            else -> null
        }
    }
    fun listOrEmpty(property: String): List<Any> {
        return listOrNull(property) ?: emptyList()
    }
    fun mapOrNull(property: String): Map<String, Any?>? {
        return when(val value = data[property]) {
            is Map<*, *> -> value as Map<String, Any>
            else -> null
        }
    }
    fun mapOrEmpty(property: String): Map<String, Any?> {
        return mapOrNull(property) ?: emptyMap()
    }
    data class SimpleImage(
        val url: String,
        val caption: String?,
        val width: Int? = null,
        val height: Int? = null
    ) {
        /**
         * Stored dimensions are used only when both are present; otherwise both become 1024x576,
         * so width 800 with no height still gives 1024x576.
         */
        fun toImageOrNull(alternativeKey: String = Image.DEFAULT_SIMPLE_IMAGE_KEY): Image {
            val w = if (width != null && height != null) width else 1024
            val h = if (width != null && height != null) height else 576
            return Image(
                alternatives = listOf(
                    Image.Alternative(
                        key = alternativeKey,
                        url = url,
                        width = w,
                        height = h
                    )
                ),
                captions = caption?.let { listOf(Image.Caption(caption = caption)) }
            )
        }
    }
    // The first key holding a map decides the result, even if that map is not a valid image
    private val bestSingleImage: SimpleImage? get() = listOf(
            "main_image",
            "image"
        ).firstNotNullOfOrNull {
            // "main_image" is checked before "image", and the result is recomputed on each access.
            when(val obj = data[it]) {
                is Map<*, *> -> obj
                else -> null
            }
        }?.let { simpleImageOrNullFromMap(it) }
    /**
     * The url must be non-blank. Width and height may be missing but must be positive if present.
     * They are read as Long, so Int values count as missing.
     */
    private fun simpleImageOrNullFromMap(map: Map<*, *>): SimpleImage? {
        val url = map["url"] as? String
        val width = map["width"] as? Long
        val height = map["height"] as? Long
        val caption = map["caption"] as? String
        return if (url != null && (width == null || width > 0) && (height == null || height > 0) && url.isNotBlank()) {
            SimpleImage(url, caption, width?.toInt(), height?.toInt())
        } else {
            null
        }
    }
    data class Image(
        val alternatives: List<Alternative>,
        val captions: List<Caption>?
    ) {
        companion object {
            const val DEFAULT_SIMPLE_IMAGE_KEY = "simple"
        }
        val largeOrNull: Alternative?
            get() = alternativeOrNull("large")
        val mediumOrNull: Alternative?
            get() = alternativeOrNull("medium")
        val simpleOrNull: Alternative?
            get() = alternativeOrNull("simple")
        val captionOrNull: Caption?
            get() = captions?.firstOrNull()
        /**
         * These helpers try keys in the order given by the name, so an image with only "simple"
         * and "medium" gives "medium" from largeMediumSimpleOrNull.
         */
        fun largeMediumSimpleOrNull(): Alternative? = firstAlternativeOrNull(listOf("large", "medium", "simple"))
        fun largeSimpleMediumOrNull(): Alternative? = firstAlternativeOrNull(listOf("large", "simple", "medium"))
        fun mediumLargeSimpleOrNull(): Alternative? = firstAlternativeOrNull(listOf("medium", "large", "simple"))
        fun mediumSimpleLargeOrNull(): Alternative? = firstAlternativeOrNull(listOf("medium", "simple", "large"))
        fun simpleMediumLargeOrNull(): Alternative? = firstAlternativeOrNull(listOf("simple", "medium", "large"))
        fun simpleLargeMediumOrNull(): Alternative? = firstAlternativeOrNull(listOf("simple", "large", "medium"))
        fun firstAlternativeOrNull(alternativeKeys: List<String>): Alternative? {
            return alternativeKeys.firstNotNullOfOrNull { alternativeOrNull(it) }
        }
        fun alternativeOrNull(alternativeKey: String): Alternative? {
            // If several alternatives share a key, the first one wins.
            return alternatives.firstOrNull { it.key == alternativeKey }
        }
        fun toSimpleImageOrNull(alternativeKey: String): SimpleImage? {
            // The caption comes from the image's first caption, whichever alternative is picked.
            val alternative = alternativeOrNull(alternativeKey) ?: return null
            return SimpleImage(
                url = alternative.url,
                caption = captionOrNull?.caption,
                width = alternative.width,
                height = alternative.height
            )
        }
        fun largeToSimpleImageOrNull(): SimpleImage? = toSimpleImageOrNull("large")
        fun mediumToSimpleImageOrNull(): SimpleImage? = toSimpleImageOrNull("medium")
        data class Alternative(
            val key: String,
            val url: String,
            val width: Int,
            val height: Int
        )
        data class Caption(
            val caption: String,
            val copyright: String? = null,
            val cutline: String? = null
        )
    }
    /**
     * An image is null unless at least one alternative is valid. Captions become null, not an
     * empty list, when none are valid.
     */
    private fun imageOrNullFromMap(map: Map<*, *>): Image? {
        val rawAlternatives = map["alternatives"] as? List<*>
        val rawCaptions = map["captions"] as? List<*>
        val alternatives = rawAlternatives?.filterIsInstance<Map<*, *>>()?.mapNotNull {
            alternativeOrNullFromMap(it)
        }
        return if (alternatives.isNullOrEmpty()) {
            null
        } else {
            val captions = rawCaptions?.filterIsInstance<Map<*, *>>()?.mapNotNull {
                captionOrNullFromMap(it)
            }?.takeIf { it.isNotEmpty() }
            Image(alternatives, captions)
        }
    }
    private fun alternativeOrNullFromMap(map: Map<*, *>): Image.Alternative? {
        val key = map["key"] as? String
        val url = map["url"] as? String
        val width = map["width"] as? Long
        val height = map["height"] as? Long
        // All four fields are required, both dimensions must be above zero and both strings
        // non-blank; a width of 0 drops that alternative.
        return if (key != null && url != null && width != null && height != null && width > 0 && height > 0 && key.isNotBlank() && url.isNotBlank()) {
            Image.Alternative(key, url, width.toInt(), height.toInt())
        } else {
            null
        }
    }
    private fun captionOrNullFromMap(map: Map<*, *>): Image.Caption? {
        val caption = map["caption"] as? String
        val copyright = map["copyright"] as? String
        val cutline = map["cutline"] as? String
        return if (caption != null && caption.isNotBlank()) {
            Image.Caption(caption, copyright, cutline)
        } else {
            null
        }
    }
    private fun bylineOrNullFromMap(map: Map<*, *>): Byline? {
        val name = map["name"] as? String
        val email = map["email"] as? String
        val phone = map["phone"] as? String
        // One non-blank field is enough, so a map with only a phone gives Byline(null, null,
        // phone).
        return if ((name != null && name.isNotBlank()) || (email != null && email.isNotBlank()) || (phone != null && phone.isNotBlank())) {
            Byline(name, email, phone)
        } else {
            null
        }
    }
    private fun customSlotOrNullFromMap(map: Map<*, *>): CustomSlot? {
        val slot = map["slot"] as? String
        val placement = map["placement"] as? String
        val content = map["content"] as? String
        return if (slot != null && slot.isNotBlank() && placement != null && placement.isNotBlank() && content != null && content.isNotBlank()) {
            CustomSlot(slot, placement, content)
        } else {
            null
        }
    }
    // Publication key - unique key to identify the publication in which an article belongs too
    // This is based on the assumption that any given article will only appear once in a
    // publication, so only the first feed of the article is used.
    fun feed(): String? {
        val feeds = Core.getInstance().articleCore.feedsInArticleGroupByArticle(key)
        return feeds.firstOrNull()
    }
    /**
     * The feed is split on "_" and must give exactly three parts starting with "cc", so "cc_x_y"
     * gives "x/y", while "cc_x" or "cc_x_y_z" give null.
     */
    fun publicationKey(): String? {
        return feed()?.split("_")?.takeIf {
            // First part easier to read than first index
            it.size == 3 && it.first() == "cc"
        }?.let {
            "${it[1]}/${it[2]}"
        }
    }
    /**
     * Reading categories, body and data here forces the source map to load.
     */
    fun toMapWithParsedData(): Map<String, Any?> {
        return mapOf<String, Any>(
            "key" to key,
            "title" to title,
            "published" to published,
            "categories" to categories,
            "body" to body,
            "data" to data
        )
    }
    /**
     * Uses only constructor fields, so the source map is not loaded.
     */
    fun toBasicMap(): Map<String, Any?> {
        return mapOf<String, Any>(
            "key" to key,
            "title" to title,
            "published" to published
        )
    }
    fun toArticleViewMap(): Map<String, Any?> {
        // Building the view map is handed to ArticleViewContentCore with this article.
        return ArticleViewContentCore.articleViewMap(this)
    }
    fun toArticleViewJson(): String {
        return ArticleViewContentCore.articleViewJson(this)
    }
    fun toArticleViewWrapperMap(
        articleViewWrapperData: ArticleViewContentCore.ArticleListWrapperData = ArticleViewContentCore.ArticleListWrapperData.EMPTY_VALUES
    ): Map<String, Any> {
        return ArticleViewContentCore.articleViewWrapperMap(this, articleViewWrapperData)
    }
    fun toArticleViewWrapperJson(
        articleViewWrapperData: ArticleViewContentCore.ArticleListWrapperData = ArticleViewContentCore.ArticleListWrapperData.EMPTY_VALUES
    ): String {
        ArticleViewContentCore.articleViewWrapperJson(this)
        // The returned JSON uses the given wrapper data, which defaults to EMPTY_VALUES.
        return ArticleViewContentCore.articleViewWrapperJson(this, articleViewWrapperData)
    }
    override fun toString(): String {
        // Leaves out the source map, so logging an article does not trigger a cache load.
        return "ArticleContent(key='$key', title='$title', published=$published)"
    }
}
