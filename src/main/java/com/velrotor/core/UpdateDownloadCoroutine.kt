/*
 * Decides whether to keep a publication or download it again. When no download is wanted, it only
 * runs the conditional article download and reports AlreadyDownloaded. Otherwise it first deletes
 * the publication's files for its pages, then validates cached data and starts the download with
 * the given listener and callback.
 */
package com.velrotor.core

import com.velrotor.core.publication.DownloadProgressListener
import com.velrotor.core.publication.PublicationData

internal suspend fun PublicationCore.updateDownloadCoroutine(
    publicationData: PublicationData,
    shouldDownload: Boolean,
    listener: DownloadProgressListener,
    callback: (PublicationCore.ConditionalDownloadResult) -> Unit
) {
    val publicationKey = publicationData.publicationKey
    Core.log("updateDownload($shouldDownload) on $publicationKey")
    if (!shouldDownload) {
        conditionalArticlesDownload(publicationKey)
        Core.log("callback: AlreadyDownloaded (old version)")
        callback(PublicationCore.ConditionalDownloadResult.AlreadyDownloaded)
    } else {
        deletePublicationFiles(publicationKey, publicationData.pages)
        validateCachedAndStartDownload(
            publicationKey,
            listener,
            callback
        )
    }
}
