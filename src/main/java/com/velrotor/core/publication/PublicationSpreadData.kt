/*
 * Describes a spread's file type and versions, and round-trips it through a string-keyed map.
 */
package com.velrotor.core.publication

data class PublicationSpreadData(
    val fileType: String,
    val version: Int,
    val enrichmentVersion: Int,
) {
    fun toConfiguration(): Map<String, Any?> {
        return mapOf(
            "fileType" to fileType,
            "version" to version,
            "enrichmentVersion" to enrichmentVersion,
        )
    }

    companion object {
        /**
         * Accepts numbers stored as Int, Long or String: "12" gives 12, while "1.5" and any other
         * type give null.
         */
        fun toIntOrNull(value: Any?): Int? {
            return when (value) {
                is Int -> value
                is Long -> value.toInt()
                is String -> value.toIntOrNull()
                else -> null
            }
        }

        /**
         * A missing or mistyped key returns null from the whole function through the elvis return.
         */
        fun fromMapOrNull(map: Map<String, Any?>): PublicationSpreadData? {
            return PublicationSpreadData(
                fileType = map["fileType"] as? String ?: return null,
                version = toIntOrNull(map["version"]) ?: return null,
                enrichmentVersion = toIntOrNull(map["enrichmentVersion"]) ?: return null,
            )
        }
    }
}
