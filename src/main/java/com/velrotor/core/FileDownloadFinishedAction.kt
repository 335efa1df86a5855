/*
 * Holds one pages-downloaded result and hands that same result to each progress listener it is
 * applied to, marking a finished file.
 */
package com.velrotor.core

import com.velrotor.core.publication.DownloadProgressListener

private class FileDownloadFinishedAction(private val pagesDownloadedResult: DownloadProgressListener.PagesDownloadedResult) : Function1<DownloadProgressListener, Unit> {
    override fun invoke(downloadProgressListener: DownloadProgressListener) = downloadProgressListener.fileDownloadFinished(pagesDownloadedResult)
}
