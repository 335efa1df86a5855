package com.velrotor.core

/**
 * Used where only page readiness matters, not the download outcome.
 */
internal object IgnoreDownloadResult : (PublicationCore.DownloadResult) -> Unit {
    override fun invoke(downloadResult: PublicationCore.DownloadResult) {
        // Do nothing (we are not interested in the download result)
    }
}
