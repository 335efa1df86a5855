/*
 * Resolves the local HTML template file for a publication title by asking a remote service for the
 * current template hash and package URL, then making sure a file for that hash exists on disk. The
 * flow runs from ensurePackageFile through Provide3Fetcher, then compares the answer with the row
 * stored in dbArticleViewTemplates for the same query string, and downloads through
 * PackageFileDownloader only when no stored row already has that hash. The file path depends only
 * on the hash, so queries that share a hash share one file. When fetching or downloading fails, an
 * older hash's file still on disk is reported as STALE, and FAILED is reported when none exists.
 */
package com.velrotor.core

import com.velrotor.core.db.ArticleViewTemplates
import com.velrotor.core.publication.PublicationData
import com.velrotor.core.publication.TitleKey
import com.velrotor.core.serverapi.JsonFetcher
import com.velrotor.core.serverapi.Provide3
import com.velrotor.core.util.SerialCoroutineSuspendActions
import com.velrotor.core.util.UrlUtil

object ArticleViewTemplateCore {

    /**
     * Known query/hash/package URL entries.
     */
    internal val dbArticleViewTemplates = ArticleViewTemplates()

    /**
     * Runs the download callbacks, which are suspend functions, from the plain HTTP status
     * listener.
     */
    internal val serialCoroutineSuspendActions = SerialCoroutineSuspendActions()

    fun ensurePackageFile(publicationData: PublicationData, callback: (EnsurePackageFileStatus, String?) -> Unit) {
        ensurePackageFile(publicationData.titleKey, callback)
    }

    /**
     * Reports the outcome once through callback: a status, plus a path that is non-null only when
     * that status has a file.
     */
    fun ensurePackageFile(titleKey: TitleKey, callback: (EnsurePackageFileStatus, String?) -> Unit) {
        val query = mapOf("title" to titleKey.urlValue())
        // The encoded query string is both the fetch parameter and the database key, so its form
        // must stay stable between runs.
        val queryString = UrlUtil.mapAsQueryString(query)
        Provide3Fetcher(queryString).fetch { response ->
            val entry = dbArticleViewTemplates.selectByQuery(queryString)
            if (response == null) {
                // No fresh hash: fall back to the file of the stored hash, if any
                val stalePackagePath = if (entry == null) {
                    errorLog("Unable to fetch fresh hash - no stale stale hash available")
                    null
                } else {
                    errorLog("Unable to fetch fresh hash - falling back to stale hash {${entry.hash}}")
                    packagePathForHash(entry.hash)
                }
                checkStaleFileAndDoCallback(stalePackagePath, callback)
            } else {
                val packagePath = packagePathForHash(response.hash)
                if (entry == null) {
                    log("Query not used before. Remote hash: ${response.hash}")
                    handleNewHash(queryString, response, packagePath) {
                        doCallback(it, packagePath, callback)
                    }
                } else if (entry.hash == response.hash) {
                    log("Hash not changed: ${entry.hash}")
                    // Same hash means the file is already valid; only the stored URL is refreshed,
                    // and no download happens.
                    if (entry.packageUrl != response.packageUrl) {
                        log("WARNING: ...however the package URL has changed: local=${entry.packageUrl} remote=${response.packageUrl}")
                        dbArticleViewTemplates.updateByQuery(queryString, response.hash, response.packageUrl)
                    }
                    doCallback(EnsurePackageFileStatus.SUCCEEDED, packagePath, callback)
                } else {
                    log("Hash changed from ${entry.hash} to ${response.hash}")
                    handleNewHash(queryString, response, packagePath) {
                        // On a successful or STALE new-hash result, the new hash's path is
                        // reported; only FAILED falls back to the old hash's file.
                        if (it.hasFile) {
                            doCallback(it, packagePath, callback)
                        } else {
                            // Download failed: fall back to the file of the stored hash, if still on disk
                            checkStaleFileAndDoCallback(packagePathForHash(entry.hash), callback)
                        }
                    }
                }
            }
        }
    }

    /**
     * Characters outside letters, digits and the marks allowed by the regex become '_', e.g. hash
     * "ab/c" gives "article_view_templates/ab_c.html".
     */
    private fun packagePathForHash(hash: String) = "article_view_templates/${safeFilename("$hash.html")}"

    /**
     * STALE when a file exists at packagePath, otherwise FAILED; a null path always yields FAILED.
     */
    private fun checkStaleFileAndDoCallback(packagePath: String?, callback: (EnsurePackageFileStatus, String?) -> Unit) {
        doCallback(if (checkStaleFileExists(packagePath)) EnsurePackageFileStatus.STALE else EnsurePackageFileStatus.FAILED, packagePath, callback)
    }

    private fun checkStaleFileExists(packagePath: String?): Boolean =
        if (packagePath == null) {
            log("checkStaleFileExists() no packagePath - missing")
            false
        } else {
            Core.platform.fileExists(packagePath).also {
                log("checkStaleFileExists() $it")
            }
        }

    /**
     * Drops the path for statuses without a file, so callers never receive a path alongside
     * FAILED.
     */
    private fun doCallback(status: EnsurePackageFileStatus, packagePath: String?, callback: (EnsurePackageFileStatus, String?) -> Unit) =
        if (status.hasFile) {
            callback(status, packagePath)
        } else {
            callback(status, null)
        }

    /**
     * If any stored row already has this hash, its file is assumed present at the same
     * hash-derived path, so only the row for this query is written.
     */
    private fun handleNewHash(query: String, provide3Response: Provide3.Response, packagePath: String, callback: (EnsurePackageFileStatus) -> Unit) {
        if (dbArticleViewTemplates.hasHash(provide3Response.hash)) {
            log("Has the hash ${provide3Response.hash} for another query - skip package file download")
            dbEntryUpsert(query, provide3Response)
            callback(EnsurePackageFileStatus.SUCCEEDED)
            return
        }
        log("Does not have the hash ${provide3Response.hash} for another query - download package file")
        PackageFileDownloader(provide3Response.packageUrl, packagePath).download { success ->
            if (success) {
                dbEntryUpsert(query, provide3Response)
                callback(EnsurePackageFileStatus.SUCCEEDED)
            } else {
                // The database row is left unchanged on failure, so a later call sees the same old
                // hash and retries the download.
                if (checkStaleFileExists(packagePath)) {
                    callback(EnsurePackageFileStatus.STALE)
                } else {
                    callback(EnsurePackageFileStatus.FAILED)
                }
            }
        }
    }

    /**
     * Keyed by query string, so each query has at most one row written through here.
     */
    private fun dbEntryUpsert(query: String, provide3Response: Provide3.Response) {
        if (dbArticleViewTemplates.selectByQuery(query) != null) {
            dbArticleViewTemplates.updateByQuery(query, provide3Response.hash, provide3Response.packageUrl)
        } else {
            dbArticleViewTemplates.insert(query, provide3Response.hash, provide3Response.packageUrl)
        }
    }

    private fun log(message: String) = Core.log("**** $logPrefix:  $message")

    private fun errorLog(message: String) = Core.errorLog("**** $logPrefix:  $message")

    /**
     * hasFile marks the statuses for which a usable path is returned.
     */
    enum class EnsurePackageFileStatus(val hasFile: Boolean) {
        SUCCEEDED(true),
        STALE(true),
        FAILED(false)
    }

    private class Provide3Fetcher(val urlQuery: String) {

        companion object {
            /**
             * Ends with '&' so the title query is appended as further parameters after the build
             * parameters.
             */
            private val baseUrl = "https://device.templates.example/template/provide3.php?${Core.applicationBuild.allVlParametersUrlQuery}&"
            private val httpParameters = HttpCore.HttpParameters().apply {
                acceptedStaleness = 600L
                maxStaleness = 86400L
            }
            private val jsonFetcher = JsonFetcher(Provide3.Response.Companion::parse, httpParameters, HttpCore.Priority.HIGH, Provide3Fetcher::class)
        }

        /**
         * Passes null to the callback when no response is parsed, which ensurePackageFile treats
         * as an unreachable service.
         */
        fun fetch(callback: suspend (Provide3.Response?) -> Unit) = jsonFetcher.fetch("$baseUrl$urlQuery", callback)
    }

    private class PackageFileDownloader(val url: String, val destination: String) {
        fun download(callback: suspend (Boolean) -> Unit) =
            Core.httpCore.loadDataURL(url, destination) { status, request ->
                when (status) {
                    // Raises priority while the request is still queued, since the caller is
                    // waiting on it.
                    HttpCore.Request.Status.PENDING ->
                        request.priority = HttpCore.Priority.HIGH
                    HttpCore.Request.Status.DONE ->
                        serialCoroutineSuspendActions {
                            log("package file request succeeded")
                            callback(true)
                        }
                    // Cancellation is treated the same as failure, giving callback(false).
                    HttpCore.Request.Status.FAILED, HttpCore.Request.Status.CANCELLED -> {
                        errorLog("package file request failed with status ${status.name}")
                        serialCoroutineSuspendActions {
                            callback(false)
                        }
                    }
                    else -> {}
                }
            }
    }

    private val logPrefix = ArticleViewTemplateCore::class.simpleName

    // Characters replaced by '_' in package file names
    private val unsafeFilenameCharactersRegex = Regex("[^a-zA-Z0-9.,_%-]")
    /**
     * Applied to the full "$hash.html" name, so the dot before "html" is kept.
     */
    private fun safeFilename(filename: String): String = filename.replace(unsafeFilenameCharactersRegex, "_")

}
