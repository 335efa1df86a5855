/*
 * Holds one publication's metadata and converts it to and from a string-keyed map for storage.
 * toConfiguration writes nested maps for spread data and download status, and
 * mapToPublicationDataOrNull reads them back. Numbers are accepted as Int, Long or numeric String,
 * so loosely typed stored values still parse. A missing or mistyped required field makes the read
 * return null, and the list variant drops such entries.
 */
package com.velrotor.core.publication

data class PublicationData(
    val customer: String,
    val catalog: Long,
    val folderId: Long,
    val pages: Int,
    val publicationDate: String,
    val displayName: String,
    val spreadData: PublicationSpreadData,
    val downloadStatus: PublicationDownloadStatus?,
    val downloadDate: String
) {
    init {
        // A publication with zero or negative pages is rejected with IllegalArgumentException at
        // construction.
        require(pages >= 1) { "pages must be positive" }
    }
    /**
     * Both keys are built on first access. Because they are declared in the body, they take no
     * part in the data class's equals, hashCode or copy.
     */
    val publicationKey by lazy { PublicationKey(customer, catalog) }
    val titleKey by lazy { TitleKey(customer, folderId) }

    /**
     * downloadDate is written, so reading this map back restores it.
     */
    fun toConfiguration(): Map<String, Any?> {
        return mapOf(
            "customer" to customer,
            "catalog" to catalog,
            "folderId" to folderId,
            "pages" to pages,
            "publicationDate" to publicationDate,
            "displayName" to displayName,
            "spreadData" to spreadData.toConfiguration(),
            "downloadStatus" to downloadStatus?.toConfiguration(),
            "downloadDate" to downloadDate
        )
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

        fun toLongOrNull(value: Any?): Long? {
            when (value) {
                is Int -> return value.toLong()
                is Long -> return value
                is String -> return value.toLongOrNull()
                else -> return null
            }
        }

        fun mapToPublicationDataOrNull(map: Map<String, Any?>): PublicationData? {
            val customer = map["customer"] as? String ?: return null
            val catalog = toLongOrNull(map["catalog"]) ?: return null
            val folderId = toLongOrNull(map["folderId"]) ?: return null
            val pages = toIntOrNull(map["pages"]) ?: return null
            val publicationDate = map["publicationDate"] as? String ?: return null
            val displayName = map["displayName"] as? String ?: return null
            val spreadData = PublicationSpreadData.fromMapOrNull(@Suppress("UNCHECKED_CAST") (map["spreadData"] as? Map<String, Any?> ?: return null)) ?: return null
            // A map without a string downloadDate falls back to publicationDate.
            val downloadDate = map["downloadDate"] as? String ?: publicationDate
            // An absent or null downloadStatus yields a null status. A present value that is not a
            // map, or that fails to parse, makes the whole result null.
            val downloadStatus = map["downloadStatus"]?.let {
                @Suppress("UNCHECKED_CAST") (it as? Map<String, Any?>)?.let { statusMap -> PublicationDownloadStatus.fromMapOrNull(statusMap) } ?: return null }

            return PublicationData(customer,
                                   catalog,
                                   folderId,
                                   pages,
                                   publicationDate,
                                   displayName,
                                   spreadData,
                                   downloadStatus,
                                   downloadDate)
        }

        fun mapsListToPublicationDataList(list: List<Map<String, Any?>>): List<PublicationData> {
            // Entries that fail to parse are skipped, so three maps with one bad one give two
            // results.
            return list.mapNotNull { mapToPublicationDataOrNull(it) }
        }
    }
}
