/*
 * Sends a finished download's status to a change listener, keyed by the publication key read from
 * the wrapper when invoked.
 */
package com.velrotor.core

import com.velrotor.core.publication.DownloadData

private class FileDownloadFinishedNotifier(private val wrapper: PublicationCore.DownloadProgressListenerWrapper, private val status: DownloadData.Status) : Function1<PublicationCore.ChangeListener, Unit> {
    override fun invoke(changeListener: PublicationCore.ChangeListener) = changeListener.downloadStatusChanged(wrapper.publicationKey, status)
}
