/*
 * Stateless single instance that tells each progress listener it is applied to that its download
 * was enqueued.
 */
package com.velrotor.core

import com.velrotor.core.publication.DownloadProgressListener

private object EnqueuedAction : Function1<DownloadProgressListener, Unit> {
    override fun invoke(downloadProgressListener: DownloadProgressListener) = downloadProgressListener.enqueued()
}
