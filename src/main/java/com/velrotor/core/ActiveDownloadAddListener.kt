/*
 * Adds one fixed progress listener to any mutable list it is applied to, returning the list's add
 * result.
 */
package com.velrotor.core

import com.velrotor.core.publication.DownloadProgressListener

private class ActiveDownloadAddListener(private val downloadProgressListener: DownloadProgressListener) :
    Function1<MutableList<DownloadProgressListener>, Boolean> {
    override fun invoke(list: MutableList<DownloadProgressListener>): Boolean {
        // True means the list accepted it; duplicates are not filtered here.
        return list.add(downloadProgressListener)
    }
}
