/*
 * Converts between untyped configuration maps and a years-ago count paired with a Provisional.
 * Parsing is lenient: any entry that cannot be read is dropped rather than raising an error.
 */
package com.velrotor.core.publication

import com.velrotor.core.Provisional

data class ArchiveTeaserData(
    val yearsAgo: Int,
    val provisional: Provisional,
) {
    object Properties {
        const val YEARS_AGO = "years_ago"
        const val PROVISIONAL = "provisional"
    }

    companion object {
        /**
         * Accepts Int, Long narrowed with toInt, which wraps values outside Int range, or a
         * numeric String; for example "3" gives 3 and "3.0" gives null.
         */
        private fun toIntOrNull(value: Any?): Int? = when (value) {
            is Int -> value
            is Long -> value.toInt()
            is String -> value.toIntOrNull()
            else -> null
        }

        /**
         * Returns null when years_ago is missing or unparsable, when provisional is not a map, or
         * when Provisional.provisionalOrNull rejects that map.
         */
        fun fromMapOrNull(map: Map<String, Any?>): ArchiveTeaserData? {
            val yearsAgo = toIntOrNull(map[Properties.YEARS_AGO]) ?: return null
            val provisionalMap = map[Properties.PROVISIONAL] as? Map<String, Any?> ?: return null
            val provisional = Provisional.provisionalOrNull(provisionalMap) ?: return null
            return ArchiveTeaserData(
                yearsAgo = yearsAgo,
                provisional = provisional,
            )
        }

        fun listOfFromMaps(maps: List<Map<String, Any?>>): List<ArchiveTeaserData> = maps
            .mapNotNull { fromMapOrNull(it) }

        /**
         * Elements that are not maps are skipped before parsing, so a mixed list yields only the
         * entries that parse.
         */
        fun listOf(values: List<Any?>): List<ArchiveTeaserData> = listOfFromMaps(
            values.filterIsInstance<Map<String, Any?>>()
        )
    }

    /**
     * Writes the same two keys that fromMapOrNull reads, with provisional nested as its own
     * configuration map.
     */
    fun toConfiguration(): Map<String, Any?> = mapOf(
        Properties.YEARS_AGO to yearsAgo,
        Properties.PROVISIONAL to provisional.toConfiguration()
    )
}
