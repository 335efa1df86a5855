package com.velrotor.core

import com.velrotor.core.publication.DownloadProgressListener

/**
 * Reports database population to each listener as a general list change.
 * Stateless, so a single shared instance can notify any progress listener.
 */
private object DatabasePopulatedNotifier : Function1<PublicationCore.ChangeListener, Unit> {
    override fun invoke(changeListener: PublicationCore.ChangeListener) = changeListener.listChanged()

    operator fun invoke(listener: DownloadProgressListener) {
        listener.databasePopulated()
    }
}
