/*
 * Turns a decoded JSON object, given as a map with snake_case keys, into a typed description of a
 * catalog spread: its metadata, sections, categories and per-page hotspots. Response.parse is the
 * entry point. It hands each nested list to DecodedJsonUtil together with the companion parse
 * function of the matching class, so parsing descends from Response to Section, Category and
 * HotspotsByPage, then to ArticleHotspot and EnrichmentHotspot, then to Contour. Both hotspot
 * kinds read their shared label and z position through Hotspot.parseBase before reading their own
 * fields. The classes hold only val properties and share no state, so the parse functions need no
 * call order.
 */
package com.velrotor.core.serverapi

import com.velrotor.core.util.DecodedJsonUtil

object Spread {
    class Response(
        val customer: String,
        val catalog: Long,
        val folderId: Long,
        val publicationDate: String,
        val spreadVersion: Int,
        val displayName: String,
        val pages: Int,
        val sections: List<Section>,
        val categories: List<Category>,
        val hotspots: List<HotspotsByPage>
    ) {
        /**
         * Sealed, so a when over a Hotspot can match its subclasses exhaustively, while code that
         * only needs outlines can call getAllContours without knowing the kind.
         */
        sealed class Hotspot(
            val label: String?,
            val zPosition: Int
        ) {

            abstract fun getAllContours(): List<Contour>

            companion object {
                // Returns (label, zPosition) for the subclasses to destructure. A missing label
                // key and an explicit JSON null both give a null label, because ?.let skips the
                // check. z_position is always read. Its Long is narrowed with toInt, which keeps
                // only the low 32 bits, so 4294967297 would become 1.
                fun parseBase(map: Map<String, Any?>) = Pair(
                    map["label"]?.let { DecodedJsonUtil.expectString(it) },
                    DecodedJsonUtil.expectLong(map["z_position"]).toInt()
                )
            }
        }

        class ArticleHotspot(
            label: String?,
            zPosition: Int,
            val refid: String,
            val subarticle: Boolean,
            val headlineContours: List<Contour>?,
            val imageContours: List<Contour>?,
            val generalContours: List<Contour>?
        ) : Hotspot(label, zPosition) {

            /**
             * Fills a new list on every call: headline contours first, then image, then general.
             * Any group that is null is skipped, so with all three absent the result is an empty
             * list, not null. The hotspot's own lists are not handed out.
             */
            override fun getAllContours(): List<Contour> {
                val contours = ArrayList<Contour>()
                headlineContours?.let { contours.addAll(it) }
                imageContours?.let { contours.addAll(it) }
                generalContours?.let { contours.addAll(it) }
                return contours
            }

            companion object {
                /**
                 * Each contour group key is optional, and an absent or null key gives a null list
                 * that getAllContours later skips. refid and subarticle are read in every case.
                 */
                fun parse(map: Map<String, Any?>): ArticleHotspot {
                    val (label, zPosition) = Hotspot.parseBase(map)
                    return ArticleHotspot(
                        label,
                        zPosition,
                        DecodedJsonUtil.expectString(map["refid"]),
                        DecodedJsonUtil.expectBoolean(map["subarticle"]),
                        map["headline_contours"]?.let {
                            DecodedJsonUtil.parseListOfStrings(it, Contour.Companion::parse)
                        },
                        map["image_contours"]?.let {
                            DecodedJsonUtil.parseListOfStrings(it, Contour.Companion::parse)
                        },
                        map["general_contours"]?.let {
                            DecodedJsonUtil.parseListOfStrings(it, Contour.Companion::parse)
                        }
                    )
                }
            }
        }

        class EnrichmentHotspot(
            label: String?,
            zPosition: Int,
            val url: String,
            val contours: List<Contour>
        ) : Hotspot(label, zPosition) {

            /**
             * Unlike ArticleHotspot, returns the stored list itself rather than a new one.
             */
            override fun getAllContours(): List<Contour> {
                return contours
            }

            companion object {
                /**
                 * contours is required here, unlike the three optional contour groups of an
                 * article hotspot.
                 */
                fun parse(map: Map<String, Any?>): EnrichmentHotspot {
                    val (label, zPosition) = Hotspot.parseBase(map)
                    return EnrichmentHotspot(
                        label,
                        zPosition,
                        // Falls back to a default address when no url is given
                        map["url"]?.let { DecodedJsonUtil.expectString(it) } ?: "https://www.publisher.example",
                        DecodedJsonUtil.parseListOfStrings(map["contours"], Contour.Companion::parse),
                    )
                }
            }
        }

        class Section(
            val firstPage: Int,
            val lastPage: Int,
            val number: Int,
            val displayName: String,
            val width: Int,
            val height: Int
        ) {
            companion object {
                /**
                 * Every numeric field goes through expectLong and then toInt. No check ties
                 * firstPage to lastPage or to the spread's page count.
                 */
                fun parse(map: Map<String, Any?>) = Section(
                    DecodedJsonUtil.expectLong(map["first_page"]).toInt(),
                    DecodedJsonUtil.expectLong(map["last_page"]).toInt(),
                    DecodedJsonUtil.expectLong(map["number"]).toInt(),
                    DecodedJsonUtil.expectString(map["display_name"]),
                    DecodedJsonUtil.expectLong(map["width"]).toInt(),
                    DecodedJsonUtil.expectLong(map["height"]).toInt()
                )
            }
        }

        /**
         * A missing articles or enrichments key stays null rather than becoming an empty list, so
         * callers must null-check before iterating.
         */
        class HotspotsByPage(
            val page: Int,
            val articles: List<ArticleHotspot>?,
            val enrichments: List<EnrichmentHotspot>?
        ) {
            companion object {
                fun parse(map: Map<String, Any?>) = HotspotsByPage(
                    DecodedJsonUtil.expectLong(map["page"]).toInt(),
                    map["articles"]?.let { DecodedJsonUtil.parseListOfMaps(it, ArticleHotspot.Companion::parse) },
                    map["enrichments"]?.let { DecodedJsonUtil.parseListOfMaps(it, EnrichmentHotspot.Companion::parse) }
                )
            }
        }

        class Category(
            val firstPage: Int,
            val lastPage: Int,
            val displayName: String
        ) {
            companion object {
                fun parse(map: Map<String, Any?>) = Category(
                    DecodedJsonUtil.expectLong(map["first_page"]).toInt(),
                    DecodedJsonUtil.expectLong(map["last_page"]).toInt(),
                    DecodedJsonUtil.expectString(map["display_name"])
                )
            }
        }

        class Contour(
            val path: String
        ) {
            companion object {
                /**
                 * Wraps the string unchanged, with no validation. It gives parseListOfStrings a
                 * String-to-Contour function reference.
                 */
                fun parse(string: String): Contour {
                    return Contour(string)
                }
            }
        }

        companion object {
            /**
             * sections, categories and hotspots are all required lists here, unlike the optional
             * lists inside HotspotsByPage. catalog and folder_id stay Long, while spread_version
             * and pages are narrowed to Int.
             */
            fun parse(map: Map<String, Any?>): Response {
                return Response(
                    DecodedJsonUtil.expectString(map["customer"]),
                    DecodedJsonUtil.expectLong(map["catalog"]),
                    DecodedJsonUtil.expectLong(map["folder_id"]),
                    DecodedJsonUtil.expectString(map["publication_date"]),
                    DecodedJsonUtil.expectLong(map["spread_version"]).toInt(),
                    DecodedJsonUtil.expectString(map["display_name"]),
                    DecodedJsonUtil.expectLong(map["pages"]).toInt(),
                    DecodedJsonUtil.parseListOfMaps(map["sections"], Section.Companion::parse),
                    DecodedJsonUtil.parseListOfMaps(map["categories"], Category.Companion::parse),
                    DecodedJsonUtil.parseListOfMaps(map["hotspots"], HotspotsByPage.Companion::parse),
                )
            }
        }
    }
}
