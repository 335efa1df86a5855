/*
 * Holds publication data with a download status and a progress permille, and converts them to and
 * from a string-keyed configuration map. toConfiguration nests the publication data's own
 * configuration under the keys in Properties. fromMapOrNull reads those keys back and returns null
 * rather than throwing when a part is missing or invalid.
 */
package com.velrotor.core.publication

import kotlin.text.toIntOrNull

/**
 * Helper that builds the configuration map with [toConfiguration] and maps it back with [DownloadData.fromMapOrNull]
 */
data class DownloadData(val publicationData: PublicationData, val downloadStatus: Status, val downloadProgress: Int) {
  init {
    // Accepts 0 through 1000 inclusive, so -1 or 1001 throws here.
    if (downloadProgress < 0 || downloadProgress >= 1001) {
      throw IllegalArgumentException("Bad download progress permille $downloadProgress")
    }
  }

  object Properties {
    const val PUBLICATION_DATA = "publicationData"
    const val DOWNLOAD_STATUS = "downloadStatus"
    const val DOWNLOAD_PROGRESS = "downloadProgress"
  }

  enum class Status(val configurationValue: String) {
    DOWNLOADING("downloading"),
    PARTIAL("partial"),
    COMPLETE("complete");

    companion object {
      /**
       * Lookup by stored string; an unknown string gives null from fromStringOrNull.
       */
      private val map = values().associateBy { it.configurationValue }
      fun fromStringOrNull(string: String): Status? {
        return map[string]
      }
    }
  }

  fun toConfiguration(): Map<String, Any?> {
    return mapOf(
      Properties.PUBLICATION_DATA to publicationData.toConfiguration(),
      Properties.DOWNLOAD_STATUS to downloadStatus.configurationValue,
      Properties.DOWNLOAD_PROGRESS to downloadProgress,
    )
  }

  companion object {
    /**
     * A Long is narrowed with toInt, so out-of-range values wrap instead of failing; a non-numeric
     * String gives null.
     */
    fun toIntOrNull(value: Any?): Int? {
      return when (value) {
        is Int -> value
        is Long -> value.toInt()
        is String -> value.toIntOrNull()
        else -> null
      }
    }


    fun fromMapOrNull(map: Map<String, Any?>): DownloadData? {
      val publicationDataValue = map[Properties.PUBLICATION_DATA]
      val downloadStatusValue = map[Properties.DOWNLOAD_STATUS]
      val downloadProgressRaw = map[Properties.DOWNLOAD_PROGRESS]
      // A missing or unreadable progress becomes 0 instead of rejecting the map.
      val downloadProgressInt = toIntOrNull(downloadProgressRaw) ?: 0
      if (publicationDataValue is Map<*, *> && downloadStatusValue is String) {
        @Suppress("UNCHECKED_CAST")
        val publicationData = PublicationData.mapToPublicationDataOrNull(publicationDataValue as Map<String, Any?>)
        val downloadStatus = Status.fromStringOrNull(downloadStatusValue)
        // Repeats the init range check so bad progress yields null, not an exception.
        if (publicationData != null && downloadStatus != null && downloadProgressInt >= 0 && downloadProgressInt < 1001) {
          return DownloadData(publicationData, downloadStatus, downloadProgressInt)
        }
      }

      return null
    }

    fun listOfFromMaps(list: List<Map<String, Any?>>): List<DownloadData> {
      // Maps that fail to parse are dropped, so the result can be shorter than the input.
      return list.mapNotNull { fromMapOrNull(it) }
    }
  }
}
