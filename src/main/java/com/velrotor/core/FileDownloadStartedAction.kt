/*
 * Passes the page download controller it was built with to each progress listener it is applied
 * to, marking a file download start.
 */
package com.velrotor.core

import com.velrotor.core.publication.DownloadProgressListener

private class FileDownloadStartedAction(private val downloadController: PublicationCore.PageDownloadControllerImpl) : Function1<DownloadProgressListener, Unit> {
    override fun invoke(downloadProgressListener: DownloadProgressListener) = downloadProgressListener.fileDownloadStarted(downloadController)
}
