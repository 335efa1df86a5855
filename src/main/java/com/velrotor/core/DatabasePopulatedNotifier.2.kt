package com.velrotor.core

import com.velrotor.core.publication.DownloadProgressListener

/**
 * Stateless, so a single shared instance can notify any progress listener.
 */
private object DatabasePopulatedNotifier : (DownloadProgressListener) -> Unit {
    override fun invoke(listener: DownloadProgressListener) {
        listener.databasePopulated()
    }
}
