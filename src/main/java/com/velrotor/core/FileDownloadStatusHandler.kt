/*
 * Reacts to status changes of one page file's HTTP request: completion and failure run through the
 * page downloader's serialCoroutineSuspendActions, while a pending request gets a group name made
 * from the downloader's prefix and the page number.
 */
package com.velrotor.core

import com.velrotor.core.publication.FileDownload
import com.velrotor.core.publication.PageStatus

private class FileDownloadStatusHandler(
    private val wrapper: PublicationCore.PageDownloader,
    private val pageStatus: PageStatus,
    private val downloadData: FileDownload
) : Function2<HttpCore.Request.Status, HttpCore.Request, Unit> {
    override fun invoke(status: HttpCore.Request.Status, request: HttpCore.Request) {
        when (status) {
            HttpCore.Request.Status.DONE -> {
                wrapper.serialCoroutineSuspendActions {
                    wrapper.requestDone(downloadData, pageStatus)
                }
            }
            HttpCore.Request.Status.PENDING -> {
                // Plain concatenation gives one group per page, e.g. prefix p and page 3 yield
                // "p3".
                request.group = wrapper.requestGroupPrefix + pageStatus.page
            }
            // Cancellation is handled the same as failure; any other status is ignored.
            HttpCore.Request.Status.FAILED, HttpCore.Request.Status.CANCELLED -> {
                wrapper.serialCoroutineSuspendActions {
                    wrapper.requestFailed(downloadData, pageStatus)
                }
            }
            else -> {

            }
        }
    }
}
