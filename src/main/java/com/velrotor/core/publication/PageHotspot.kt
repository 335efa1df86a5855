/*
 * Models a tappable region on a publication page as a sealed hierarchy: shared geometry and label
 * fields plus a content string that depends on the kind. Type names each kind and acts as a
 * factory. A caller can look up a kind by name with valueOfOrNull, then call its createInstance
 * with a Properties bundle and raw content to get the matching subclass.
 */
package com.velrotor.core.publication

sealed class PageHotspot(
    val page: Int,
    val zPosition: Int,
    val boundingBox: Rectangle,
    val contour: String,
    val label: String?
) {
    /**
     * Lets subclasses pass one Properties value instead of five separate arguments.
     */
    constructor(properties: Properties) : this(
        properties.page,
        properties.zPosition,
        properties.boundingBox,
        properties.contour,
        properties.label
    )

    abstract val type: Type
    abstract val content: String

    data class Properties(
        val page: Int,
        val zPosition: Int,
        val boundingBox: Rectangle,
        val contour: String,
        val label: String?
    )

    enum class Type {
        ARTICLE {
            override fun createInstance(properties: Properties, content: String): ArticlePageHotspot {
                return ArticlePageHotspot(properties, content)
            }
        },
        URL {
            override fun createInstance(properties: Properties, content: String): UrlPageHotspot {
                return UrlPageHotspot(properties, content)
            }
        },
        PAGE {
            override fun createInstance(properties: Properties, content: String): PagePageHotspot {
                // The destination page is parsed from content, so a non-numeric string such as
                // "abc" throws NumberFormatException here.
                return PagePageHotspot(properties, content.toInt())
            }
        },
        AD {
            override fun createInstance(properties: Properties, content: String): AdPageHotspot {
                return AdPageHotspot(properties, content)
            }
        },
        CUSTOM {
            override fun createInstance(properties: Properties, content: String): CustomPageHotspot {
                return CustomPageHotspot(properties, content)
            }
        };

        abstract fun createInstance(properties: Properties, content: String): PageHotspot

        companion object {
            /**
             * Matching is exact and case-sensitive, so "URL" gives URL, while "url" or an unknown
             * name gives null.
             */
            fun valueOfOrNull(value: String): Type? {
                return try {
                    valueOf(value)
                } catch (_: IllegalArgumentException) {
                    null
                }
            }
        }
    }
}
