package com.velrotor.core.serverapi

import com.velrotor.core.Provisional
import com.velrotor.core.util.DecodedJsonUtil.expectList
import com.velrotor.core.util.DecodedJsonUtil.parseListOfLongs
import com.velrotor.core.util.DecodedJsonUtil.throwException

object ArchiveTeaser {

    /**
     * Wrapper for a sequence of years and the provisionals for the archive item for each of those years.
     * The parser will accept null items.
     */
    class Response private constructor(
        val years: List<Int>, // for each year, duplicates are not rejected
        val items: List<Provisional?>, // [N] is the Provisional for year [N], or null for unknown
    ) {
        fun itemByYearMap(): Map<Int, Provisional?> {
            // Positions pair up, so items[N] belongs to years[N]. With duplicate years the later
            // entry wins in the map.
            return years.zip(items).toMap()
        }
        companion object {
            fun parse(map: Map<String, Any?>): Response {
                val yearsArg = parseListOfLongs(map["years"]).map { it.toInt() }
                val itemsArg = expectList(map["items"]).map {
                    // Explicit null entries stay null without being passed to provisionalOrNull.
                    if (it != null) Provisional.provisionalOrNull(it) else null
                }
                // Pairing is positional, so lists of unequal length are rejected.
                if (yearsArg.size != itemsArg.size) {
                    throwException("year/items size mismatch")
                }
                return Response(
                    years = yearsArg,
                    items = itemsArg,
                )
            }
        }
    }

}
