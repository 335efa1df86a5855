package com.velrotor.core.publication

/**
 * Download progress listener that ignores all events.
 */
object NullDownloadProgressListener : AbstractDownloadProgressListener()
