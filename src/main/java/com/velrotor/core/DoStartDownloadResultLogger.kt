/*
 * Logs the Boolean result of loading one publication's articles when a download starts, and does
 * nothing else.
 */
package com.velrotor.core

import com.velrotor.core.publication.PublicationKey

private class DoStartDownloadResultLogger(private val publicationKey: PublicationKey) : (Boolean) -> Unit {
    override fun invoke(b: Boolean) {
        Core.log("doStartDownload() - loadArticles($publicationKey) result: $b")

    }
}
