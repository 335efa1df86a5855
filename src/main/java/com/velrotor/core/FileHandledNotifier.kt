/*
 * Passes a progress value in permille, keyed by the wrapper's publication key, to a change
 * listener.
 */
package com.velrotor.core

private class FileHandledNotifier(private val wrapper: PublicationCore.DownloadProgressListenerWrapper, private val permille: Int) : Function1<PublicationCore.ChangeListener, Unit> {
    override fun invoke(changeListener: PublicationCore.ChangeListener) = changeListener.downloadProgressChanged(wrapper.publicationKey, permille)
}
