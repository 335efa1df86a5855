/*
 * Logs a download result and passes it to the wrapped callback as DownloadStarted, so a
 * conditional-download callback can receive plain download results.
 */
package com.velrotor.core

internal class DownloadStartedCallback(private val callback: (PublicationCore.ConditionalDownloadResult) -> Unit) :
    (PublicationCore.DownloadResult) -> Unit {
    override fun invoke(downloadResult: PublicationCore.DownloadResult) {
        Core.log("conditionalDownload startDownload result: $downloadResult")
        callback(
            PublicationCore.ConditionalDownloadResult.DownloadStarted(downloadResult)
        )
    }
}
