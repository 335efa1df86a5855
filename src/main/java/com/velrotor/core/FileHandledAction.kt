/*
 * Reports one file's outcome to a progress listener along with the handled and total file counts,
 * read from the downloader when invoked.
 */
package com.velrotor.core

import com.velrotor.core.publication.DownloadProgressListener

private class FileHandledAction(
    private val succeeded: Boolean,
    private val wrapper: PublicationCore.PageDownloader
) : Function1<DownloadProgressListener, Unit> {
    override fun invoke(downloadProgressListener: DownloadProgressListener) = downloadProgressListener.fileHandled(succeeded, wrapper.filesHandled, wrapper.totalFiles)
}
