/*
 * Snapshots a listener list into a separate read-only copy, so callers can iterate while the
 * original list changes.
 */
package com.velrotor.core

import com.velrotor.core.publication.DownloadProgressListener

private object ListenersCopy : Function1<MutableList<DownloadProgressListener>, List<DownloadProgressListener>> {
    override fun invoke(list: MutableList<DownloadProgressListener>): List<DownloadProgressListener> {
        return list.toList()
    }
}
