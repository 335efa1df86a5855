/*
 * Runs the authenticated part of a publication download. A response that is null, unsuccessful, or
 * rejected by the validation core finalizes the active download as NotAuthorized, carrying the
 * response message or null. Otherwise it marks articles as downloading now, starts loading
 * articles, then fetches spread data from the response URLs.
 */
package com.velrotor.core

import com.velrotor.core.publication.PublicationKey
import com.velrotor.core.serverapi.Authenticate

suspend fun PublicationCore.doStartDownloadCoroutine(
    authenticateResponse: Authenticate.Response?,
    publicationKey: PublicationKey,
    activeDownload: PublicationCore.ActiveDownload
) {
    val validatedResponse = authenticateResponse is Authenticate.SuccessfulResponse &&
        Core.validationCore.validatedOrFalse(authenticateResponse)
    if (!validatedResponse) {
        val downloadResult =
            PublicationCore.DownloadResult.NotAuthorized(authenticateResponse?.message)
        finalizeActiveDownload(activeDownload, downloadResult)
        return
    }
    setArticlesDownloadNow(publicationKey)
    val parameters = Core.articleCore.createPublicationParameters(publicationKey, false)
    Core.articleCore.loadArticles(
        parameters,
        ArticlesLoadedCallback(publicationKey)
    )
    // The cast cannot fail here, because the early return has already handled every response that
    // is not successful.
    val urls = (authenticateResponse as Authenticate.SuccessfulResponse).urls
    val downloadPages = SpreadDataDownloader(activeDownload)
    downloadPages.execute(
        SpreadDownloadCallback(this, urls, activeDownload)
    )
}
