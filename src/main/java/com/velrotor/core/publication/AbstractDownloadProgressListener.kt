/*
 * Gives each DownloadProgressListener callback overridden here an empty body, so a subclass
 * overrides only the events it needs. Any callback the subclass leaves alone is silently ignored.
 */
package com.velrotor.core.publication

abstract class AbstractDownloadProgressListener : DownloadProgressListener {
    override fun fileDownloadStarted(pageDownloadController: PageDownloadController) {

    }

    override fun fileDownloadFinished(pageDownloadedResult: DownloadProgressListener.PagesDownloadedResult) {

    }

    override fun fileHandled(succeeded: Boolean, count: Int, total: Int) {

    }

    override fun pageReady(page: Int, fileByType: Map<SpreadFileType, String>) {

    }

    override fun pageFailed(page: Int) {

    }

    override fun databasePopulated() {

    }

    override fun enqueued() {

    }
}
