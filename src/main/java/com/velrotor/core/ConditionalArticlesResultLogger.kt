/*
 * Logs the Boolean result of loading one publication's articles, then calls the wrapped callback.
 */
package com.velrotor.core

import com.velrotor.core.publication.PublicationKey

private class ConditionalArticlesResultLogger(
        private val publicationKey: PublicationKey,
        private val callback: () -> Unit,
) : (Boolean) -> Unit {
    override fun invoke(b: Boolean) {
        Core.log("conditionalArticlesDownload() - loadArticles($publicationKey) result: $b")
        // Runs for both true and false results.
        callback()
    }
}
