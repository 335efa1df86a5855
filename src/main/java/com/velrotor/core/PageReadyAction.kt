/*
 * Announces a ready page to a progress listener, passing the page number and its string values
 * keyed by spread file type.
 */
package com.velrotor.core

import com.velrotor.core.publication.DownloadProgressListener
import com.velrotor.core.publication.SpreadFileType

private class PageReadyAction(private val page: Int, private val fileByType: Map<SpreadFileType, String>) : Function1<DownloadProgressListener, Unit> {
    override fun invoke(downloadProgressListener: DownloadProgressListener) = downloadProgressListener.pageReady(page, fileByType)
}
