/*
 * Ends the downloader's active download as a generic failure when fetching spread data fails.
 */
package com.velrotor.core

private class SpreadFetchFailureHandler(
        private val core: PublicationCore,
        private val downloader: PublicationCore.SpreadDataDownloader,
) : suspend () -> Unit {
    override suspend fun invoke() {
        core.finalizeActiveDownload(downloader.activeDownload, PublicationCore.DownloadResult.GenericallyFailed("Error fetching spread data"))
    }
}
