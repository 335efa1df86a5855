/*
 * Continues a conditional download after cached data has been validated. If validation fails, the
 * callback gets ValidationFailed. If it passes, the download starts on the given core with the
 * listener, and its result later reaches the callback as DownloadStarted through
 * DownloadStartedCallback.
 */
package com.velrotor.core

import com.velrotor.core.publication.DownloadProgressListener
import com.velrotor.core.publication.PublicationKey

internal class ValidateCachedCallback(
    private val callback: (PublicationCore.ConditionalDownloadResult) -> Unit,
    private val core: PublicationCore,
    private val publicationKey: PublicationKey,
    private val listener: DownloadProgressListener
) : (Boolean) -> Unit {
    override fun invoke(validated: Boolean) {
        Core.log("conditionalDownload validateCached result: $validated")
        if (!validated) {
            callback(
                PublicationCore.ConditionalDownloadResult.ValidationFailed
            )
        } else {
            core.startDownload(
                publicationKey,
                listener,
                DownloadStartedCallback(callback)
            )
        }
    }
}
