/*
 * Processes a fetched spread response. It converts the response to full publication data and
 * rejects it when the page count is zero or negative. Otherwise it stores the data in the database
 * and passes both the data and the returned id to the success callback.
 */
package com.velrotor.core

import com.velrotor.core.publication.FullPublicationData
import com.velrotor.core.serverapi.Spread

private class SpreadResponseHandler(
        private val downloader: PublicationCore.SpreadDataDownloader,
        private val core: PublicationCore,
        private val successCallback: suspend (FullPublicationData, Long) -> Unit
) : suspend (Spread.Response) -> Unit {
    override suspend fun invoke(r: Spread.Response) {
        val fullData = downloader.responseToFullPublicationData(r)
        // For example, pages = 0 finalizes the download as failed, with no database write and no
        // callback.
        if (fullData.publicationData.pages <= 0) {
            core.finalizeActiveDownload(downloader.activeDownload, PublicationCore.DownloadResult.GenericallyFailed("Non-positive page count"))
            return
        } else {
            val populatedId = downloader.populateDatabase(fullData)
            successCallback(fullData, populatedId)
        }
    }
}
