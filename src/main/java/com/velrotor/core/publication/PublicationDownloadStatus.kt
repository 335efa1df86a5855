/*
 * Records how many pages of a publication have been downloaded and converts that count to and from
 * a one-entry map under pagesDownloaded.
 */
package com.velrotor.core.publication

data class PublicationDownloadStatus(val pagesDownloaded: Int) {
    init {
        require(pagesDownloaded >= 0) { "pagesDownloaded must be non-negative" }
    }

    fun toConfiguration(): Map<String, Any?> {
        return mapOf("pagesDownloaded" to pagesDownloaded)
    }

    companion object {
        fun toIntOrNull(value: Any?): Int? {
            when (value) {
                is Int -> return value
                is Long -> return value.toInt()
                is String -> return value.toIntOrNull()
                else -> return null
            }
        }

        fun fromMapOrNull(map: Map<String, Any?>): PublicationDownloadStatus? {
            // A missing or non-numeric count returns null; "12" and 12L both give 12.
            val pagesDownloaded = toIntOrNull(map["pagesDownloaded"]) ?: return null
            return PublicationDownloadStatus(pagesDownloaded)
        }
    }
}
