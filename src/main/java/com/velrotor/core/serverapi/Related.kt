/*
 * Parses a paged response of Provisional items and its paging numbers from a decoded JSON map,
 * using the DecodedJsonUtil expect helpers.
 */
package com.velrotor.core.serverapi

import com.velrotor.core.Provisional
import com.velrotor.core.util.DecodedJsonUtil.expectList
import com.velrotor.core.util.DecodedJsonUtil.expectLong

class Related {

    /**
     * The private constructor means instances come only from parse.
     */
    class Response private constructor(
            val maxItemsPerTitle: Int,
            val limit: Int,
            val offset: Int,
            val nextOffset: Int?,
            val items: List<Provisional>
    ) {

        companion object {

            fun parse(map: Map<String, Any?>): Response {
                // Numbers are read as Long and narrowed with toInt, which keeps only the low 32
                // bits when a value lies outside the Int range. A missing or null next_offset
                // gives a null nextOffset.
                return Response(
                        expectLong(map["max_items_per_title"]).toInt(),
                        expectLong(map["limit"]).toInt(),
                        expectLong(map["offset"]).toInt(),
                        map["next_offset"]?.let { expectLong(it).toInt() },
                        Provisional.asProvisionals(expectList(map["items"]))
                )
            }

        }

    }

}
