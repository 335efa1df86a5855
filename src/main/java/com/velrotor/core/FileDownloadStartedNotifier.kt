/*
 * Tells a change listener both the new status and the progress in permille for the wrapper's
 * publication key.
 */
package com.velrotor.core

import com.velrotor.core.publication.DownloadData

private class FileDownloadStartedNotifier(private val wrapper: PublicationCore.DownloadProgressListenerWrapper, private val status: DownloadData.Status, private val permille: Int) : Function1<PublicationCore.ChangeListener, Unit> {
    override fun invoke(changeListener: PublicationCore.ChangeListener) {
        // Status goes out before progress, so a listener sees the state change ahead of the new
        // value.
        changeListener.downloadStatusChanged(wrapper.publicationKey, status)
        changeListener.downloadProgressChanged(wrapper.publicationKey, permille)
    }
}
