package com.velrotor.core

import com.velrotor.core.publication.FullPublicationData
import com.velrotor.core.serverapi.Authenticate

/**
 * Once the spread data is stored, downloads the publication's pages with the given template URLs.
 */
internal class SpreadDownloadCallback(
    private val publicationCore: PublicationCore,
    private val urls: Authenticate.Response.TemplateUrls,
    private val activeDownload: PublicationCore.ActiveDownload,
) : suspend (FullPublicationData, Long) -> Unit {
    override suspend fun invoke(fullPublicationData: FullPublicationData, publicationDatabaseId: Long) {
        publicationCore.PageDownloader(fullPublicationData, publicationDatabaseId, urls, activeDownload).execute()
    }
}
