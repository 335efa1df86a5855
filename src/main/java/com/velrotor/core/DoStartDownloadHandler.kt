/*
 * Handles a publication whose setup succeeded. It records a download statistics event, asks the
 * template core to ensure the title's package file, then starts page downloading for the given
 * database id. The package-file result is only passed to a logger, and page downloading starts
 * once the ensurePackageFile call returns.
 */
package com.velrotor.core

import com.velrotor.core.publication.FullPublicationData
import com.velrotor.core.serverapi.Authenticate

private class DoStartDownloadHandler(private val core: PublicationCore, private val templateUrls: Authenticate.Response.TemplateUrls, private val activeDownload: PublicationCore.ActiveDownload) : suspend (FullPublicationData, Long) -> Unit {
    override suspend fun invoke(fullData: FullPublicationData, databaseId: Long) {
        Core.statisticsCore.event(
                mapOf(
                        "vl_event" to "vl_event_download"
                        , "vl_param_publication_key" to fullData.publicationData.publicationKey
                        ,"vl_value_publication_customer" to fullData.publicationData.customer
                        ,"vl_value_publication_folder_id" to fullData.publicationData.folderId
                        , "vl_value_publication_id" to "${fullData.publicationData.catalog}"
                        , "vl_value_publication_title" to fullData.publicationData.displayName
                        , "vl_value_publication_date" to fullData.publicationData.publicationDate
                )
        )
        val titleKey = fullData.titleKey
        Core.articleViewTemplateCore.ensurePackageFile(titleKey,
                EnsurePackageFileLogger(
                        titleKey))
        // Builds the core's inner PageDownloader for this data, database id, template URLs and
        // active download, then runs it.
        core.PageDownloader(fullData, databaseId, templateUrls, activeDownload).execute()
    }
}
