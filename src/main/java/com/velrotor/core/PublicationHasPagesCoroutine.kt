/*
 * Makes sure the listener hears page progress. It joins the active download for the key if there
 * is one, and otherwise starts a new download whose result is ignored.
 */
package com.velrotor.core

import com.velrotor.core.publication.PublicationKey

suspend fun PublicationCore.publicationHasPagesCoroutine(
    publicationKey: PublicationKey,
    pageReadyListener: PagesReadyListener
) {
    val activeDownload = activeDownloads[publicationKey]
    if (activeDownload == null) {
        startDownload(
            publicationKey,
            pageReadyListener,
            IgnoreDownloadResult
        )
    } else activeDownload.addListener(pageReadyListener)
}
