/*
 * Builds a publication record from a raw configuration map, reading typed fields at construction
 * so a missing key or a wrong type fails right away. The derived values are each computed once
 * from those fields: the folder-based title, the publication key, two cover images and one image
 * per section. Each section's page range comes from the next section's front page. Equality,
 * hashing and ordering use only customer and catalog. The companion turns arbitrary values or
 * lists into provisionals and drops entries whose construction throws, while the nested Image
 * converts to and from maps.
 */
package com.velrotor.core

import com.velrotor.core.publication.PublicationKey
import com.velrotor.core.publication.PublicationKeyData

class Provisional(map: Map<String, Any?>) :  Comparable<Provisional> {
    private val configuration = ConfigurationHelper(map)
    /**
     * These unchecked casts throw if the value is null or of another type, which is what
     * provisionalOrNull relies on to reject bad maps.
     */
    val displayName = configuration.getProperty("title") as String
    val customer = configuration.getProperty("customer") as String
    val catalog = configuration.getProperty("catalog")  as Long
    val date = configuration.getProperty("publication_date") as String
    val pages = configuration.getProperty("pages") as Long
    val spreadVersion = configuration.getProperty("spread_version") as Long
    /**
     * Combines customer and folder id, so customer "c1" with folder_id 42 gives "c1/42"; this
     * differs from displayName, which holds the configured title.
     */
    val title = "$customer/${configuration.getProperty("folder_id") as Long}"
    /**
     * Property initializers run top to bottom, so publicationKey must stay above the image
     * properties that pass it to NavigationHelper.
     */
    val publicationKeyTyped: PublicationKeyData = PublicationKey(customer, catalog)
    val publicationKey = publicationKeyTyped.urlValue()

    /**
     * Takes the first entry of image_alternatives and throws if the list is empty; -1 for number
     * and both pages marks a cover image rather than a section.
     */
    val smallImage = with(configuration.getList("image_alternatives")[0] as Map<String, Any>) {
        val imageSource = get("url") as String
        val imageTarget = "${customer}_${catalog}_1s.jpg"
        val imageWidth = get("width") as Long
        val imageHeight =  get("height") as Long
        val navigationPath = NavigationHelper.buildViewerSpread(publicationKey, "1")
        Image(imageSource, imageTarget, imageWidth, imageHeight, -1, -1, -1, navigationPath)
    }
    /**
     * Reads the same alternative as smallImage; only the target file suffix differs ("1m" instead
     * of "1s").
     */
    val mediumImage = with(configuration.getList("image_alternatives")[0] as Map<String, Any>) {
        val imageSource = get("url") as String
        val imageTarget = "${customer}_${catalog}_1m.jpg"
        val imageWidth = get("width") as Long
        val imageHeight =  get("height") as Long
        val navigationPath = NavigationHelper.buildViewerSpread(publicationKey, "1")
        Image(imageSource, imageTarget, imageWidth, imageHeight, -1, -1, -1, navigationPath)
    }

    /**
     * Produces one Image per section, in list order.
     */
    val sections =
        configuration.getList("sections").let { sectionConfigurations ->
            mutableListOf<Image>().apply {
                for (i in 0..sectionConfigurations.lastIndex) {
                    with(ConfigurationHelper(sectionConfigurations[i] as Map<String, Any>)) {
                        // A section ends one page before the next section's front page, and the
                        // last section ends at the publication's page count. Front pages 1, 5 and
                        // 12 with pages 20 give ranges 1–4, 5–11 and 12–20. A next section without
                        // front_page yields -1, and missing pages also yields -1.
                        val lastPage =  if (i < sectionConfigurations.lastIndex) (ConfigurationHelper(sectionConfigurations[i + 1] as Map<String, Any>) as ConfigurationHelper).getPropertyInt("front_page", 0) - 1
                                    else  this@Provisional.configuration.getPropertyInt("pages", -1)
                        with((getList("page_teaser_image_alternatives")[0]) as Map<String, Any>) {
                            // Defaults to page 1 when the section has no front_page.
                            val page = getPropertyInt("front_page", 1).toString()
                            // Replaces the [PAGE] placeholder with the front page, so front page 5
                            // in catalog 7 for customer c1 gives target "c1_7_5m.jpg"; number is i
                            // + 1, making it 1-based.
                            val imageSource = (get("url") as String).replace("[PAGE]", page)
                            val imageTarget = "${customer}_${catalog}_${page}m.jpg"
                            val imageWidth = get("width") as Long
                            val imageHeight = get("height") as Long
                            val navigationPath = NavigationHelper.buildViewerSpread(publicationKey, page)
                            add(Image(imageSource, imageTarget, imageWidth, imageHeight, i + 1, page.toInt(), lastPage, navigationPath)) // Don't forget, page is String
                        }
                    }
                }
            }.toList() }

    /**
     * Two provisionals with different titles or dates still count as equal when customer and
     * catalog match, in line with hashCode and compareTo.
     */
    override fun equals(other: Any?): Boolean {
        return  other is Provisional && customer == other.customer && catalog == other.catalog
    }

    override fun hashCode(): Int {
        return 31 * customer.hashCode() + catalog.hashCode()
    }

    /**
     * Orders by customer string first, then by catalog number.
     */
    override fun compareTo(other: Provisional): Int {
        return if (customer == other.customer) catalog.compareTo(other.catalog) else customer.compareTo(other.customer)
    }

    /**
     * Returns the helper's map plus the derived "publicationKey" entry; the computed images are
     * not included.
     */
    fun toConfiguration(): Map<String, Any?> {
        return configuration.toConfiguration().toMutableMap().apply {
            put("publicationKey", publicationKey)
        }.toMap()
    }

    data class Image(val url: String, val target: String, val width: Long, val height: Long, val number: Int, val firstPage: Int, val lastPage: Int, val navigationPath: String?) {
         fun toConfiguration(): Map<String, Any?> {
            // Leaves out the navigationPath key entirely when it is null, instead of storing a
            // null value.
            return navigationPath?.let{
                mapOf(
                    "url" to url,
                    "target" to target,
                    "width" to width,
                    "height" to height,
                    "number" to number,
                    "firstPage" to firstPage,
                    "lastPage" to lastPage,
                    "navigationPath" to navigationPath
                )
            } ?: mapOf(
                "url" to url,
                "target" to target,
                "width" to width,
                "height" to height,
                "number" to number,
                "firstPage" to firstPage,
                "lastPage" to lastPage
            )
        }

        companion object {
             /**
              * Logs and returns null for the first invalid field. Width and height may be a
              * numeric string, an Int or a Long, and are normalised to Long.
              */
             fun imageOrNull(map: Any?) : Image? {
                 return (map as? Map<*, *>)?.let { map ->
                    if ((map["url"] as? String) == null) {
                        Core.errorLog("ApplicationCoreConfigurationObjects Image.imageOrNull() not a valid map: $map missing url")
                        null
                    } else if ((map["target"] as? String) == null) {
                        Core.errorLog("ApplicationCoreConfigurationObjects Image.imageOrNull() not a valid map: $map missing target")
                        null
                    } else if ((map["width"] as? String)?.toLongOrNull() == null &&
                        (map["width"] as? Int)?.toLong() == null &&
                        (map["width"] as? Long) == null
                    ) {
                        Core.errorLog("ApplicationCoreConfigurationObjects Image.imageOrNull() not a valid map: $map missing width")
                        null
                    } else if ((map["height"] as? String)?.toLongOrNull() == null &&
                        (map["height"] as? Int)?.toLong() == null &&
                        (map["height"] as? Long) == null
                    ) {
                        Core.errorLog("ApplicationCoreConfigurationObjects Image.imageOrNull() not a valid map: $map missing height")
                        null
                    } else if (map["navigationPath"] != null && (map["navigationPath"] as? String) == null) {
                        Core.errorLog("ApplicationCoreConfigurationObjects Image.imageOrNull() not a valid map: $map invalid navigationPath")
                        null
                    } else {
                        // firstPage and lastPage are optional and accept the same three forms,
                        // defaulting to -1; a Long is narrowed with toInt.
                        val firstPage =
                            ((map["firstPage"] as? String))?.toIntOrNull()
                                ?: (map["firstPage"] as? Int)
                                ?: (map["firstPage"] as? Long)?.toInt()
                                ?: -1
                        val lastPage =
                            ((map["lastPage"] as? String))?.toIntOrNull()
                                ?: (map["lastPage"] as? Int)
                                ?: (map["lastPage"] as? Long)?.toInt()
                                ?: -1

                        // number is always -1 here because the map's "number" entry is not read
                        // back.
                        Image(
                            (map["url"] as String),
                            (map["target"] as String),
                            width = ((map["width"] as? String)?.toLongOrNull() ?: (map["width"] as? Int)?.toLong() ?: map["width"]) as Long,
                            height = ((map["height"] as? String)?.toLongOrNull() ?: (map["height"] as? Int)?.toLong() ?: map["height"]) as Long,
                            -1,
                            firstPage,
                            lastPage,
                            map["navigationPath"] as String?
                        )
                    }
                }
            }
         }


    }

    companion object {
        /**
         * Returns null both for non-map input and when the constructor throws any Exception.
         */
        fun provisionalOrNull(map: Any?) : Provisional? {
           return try {
               (map as? Map<String, Any>)?.let{ Provisional(it) } // Throws Exception if it does not work
           } catch (e:Exception) {
               null
           }
        }

        /**
         * Non-list input gives an empty list; elements that fail to convert are skipped without
         * logging.
         */
        fun asProvisionals(configuration : Any) : List<Provisional> =  (configuration as? List<*>)?.mapNotNull { provisionalOrNull(it) } ?: emptyList()
    }
}
