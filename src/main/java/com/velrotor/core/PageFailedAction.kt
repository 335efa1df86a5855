/*
 * Tells each progress listener it is applied to that the captured page number failed.
 */
package com.velrotor.core

import com.velrotor.core.publication.DownloadProgressListener

private class PageFailedAction(private val page: Int) : Function1<DownloadProgressListener, Unit> {
    override fun invoke(downloadProgressListener: DownloadProgressListener) = downloadProgressListener.pageFailed(page)
}
