/*
 * Watches download progress for a spread's left and right pages and reports to a boolean callback.
 * It reports true when both pages have been reported ready, and false when either page fails. All
 * other progress events are ignored.
 */
package com.velrotor.core

import com.velrotor.core.publication.DownloadProgressListener
import com.velrotor.core.publication.PageDownloadController
import com.velrotor.core.publication.SpreadFileType

class PagesReadyListener(
    private val leftPage: Int,
    private val rightPage: Int,
    private val callback: (Boolean) -> Unit
) : DownloadProgressListener {
    private var leftPageReady = false
    private var rightPageReady = false

    override fun pageReady(page: Int, fileByType: Map<SpreadFileType, String>) {
        // The readiness flags belong to this listener, so other calls and listeners do not change
        // them.
        if (page == leftPage) {
            leftPageReady = true
        }
        // A rightPage of 0 counts as ready on any pageReady call, so a single-page spread needs
        // only its left page; e.g. leftPage 5, rightPage 0: pageReady(5) sets both flags and
        // reports true.
        if (page == rightPage || rightPage == 0) {
            rightPageReady = true
        }
        // Once both flags are set, every later pageReady call reports true again, whatever page it
        // names.
        if (leftPageReady && rightPageReady) {
            callback(true)
        }
    }

    override fun pageFailed(page: Int) {
        // Failure of either tracked page reports false, even if the other page was already ready.
        if (page == leftPage || page == rightPage) {
            callback(false)
        }
    }

    override fun enqueued() {
        // Not interested
    }

    override fun fileDownloadStarted(pageDownloadController: PageDownloadController) {
        // Not interested
    }

    override fun fileDownloadFinished(pageDownloadedResult: DownloadProgressListener.PagesDownloadedResult) {
        // Not interested
    }

    override fun fileHandled(succeeded: Boolean, count: Int, total: Int) {
        // Not interested
    }

    override fun databasePopulated() {
        // Not interested
    }
}
