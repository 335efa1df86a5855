/*
 * Loads a data source's content over HTTP, rebuilding the request URL from its templates before
 * each load. Refreshing, and resuming when updateOnResume allows it, run updateUrl and then load.
 * The load callback keeps the pending request in activeRequest so that pausing, refreshing and the
 * priority actions can reach it. On success the callback stores the content and sets validData.
 * Pausing with updateOnResume true clears validData and cancels the request.
 */
package com.velrotor.core

class ServerSource(name: String,
                   val url: String,
                   baseParameters: Map<String, Any?>,
                   val httpParameters: Map<String, Any?>) : DataVerseSource(name, baseParameters) {

    var transformedUrl: String = url

    private var activeRequest: HttpCore.Request? = null
    private var validData: Boolean = false

    /**
     * Runs two passes. For "{cfg.a.b}", the split with limit 2 gives id "cfg" and path "a.b". A
     * token whose id has no configuration stays as written. The second pass runs on the result of
     * the first, so brackets inside inserted values are expanded too.
     */
    fun updateUrl() {
        transformedUrl = url

        // Replace tokens from configuration
        "\\{.*?\\..*?\\}".toRegex().findAll(transformedUrl).forEach { match ->
            val path = match.value.substring(1, match.value.length - 1).split('.', limit = 2)
            if (path.size == 2) {
                val dest = Core.configurationCore.configurationWithId(path[0])
                if (dest != null) {
                    val configValue = Core.configurationCore.valueAtPath(path[1], dest)
                    transformedUrl = transformedUrl.replace(match.value, configValue.toString())
                }
            }
        }

        // Replace parameters
        "\\[.*?]".toRegex().findAll(transformedUrl).forEach { match ->
            val paramKey = match.value.substring(1, match.value.length - 1)
            // String, Int and Long values are inserted. A missing key or any other type inserts an
            // empty string, so "[page]" with no "page" parameter just disappears.
            val value = when (parameters[paramKey]) {
                is String -> parameters[paramKey] as String
                is Int, is Long -> parameters[paramKey].toString()
                else -> ""
            }
            // replace swaps every occurrence of the token, not only the current match.
            transformedUrl = transformedUrl.replace(match.value, value)
        }

        Core.log("*** serverSource: transformedURL: $transformedUrl")
    }

    override fun hasValidData(): Boolean {
        return validData
    }

    /**
     * A Boolean is used as is and a String counts as true only if it equals "true" in any case. A
     * missing value or any other type defaults to true.
     */
    fun updateOnResume(): Boolean {
        return when (parameters["updateOnResume"]) {
            is Boolean -> parameters["updateOnResume"] as Boolean
            is String -> (parameters["updateOnResume"] as String).lowercase() == "true"
            else -> true
        }
    }

    override fun pauseAction() {
        Core.log("*** serverSource pauseAction() $name")
        // With updateOnResume false, the data and any request in flight survive the pause.
        if (updateOnResume()) {
            validData = false
            activeRequest?.cancelRequest()
            activeRequest = null
        }
    }

    override fun resumeAction() {
        Core.log("*** serverSource resumeAction() $name")
        if (updateOnResume()) {
            updateUrl()
            load(transformedUrl)
        }
    }

    override fun priorityRaiseAction() {
        if (activeRequest != null) {
            activeRequest?.priority = HttpCore.Priority.MEDIUM
        }
    }

    override fun priorityLowerAction() {
        if (activeRequest != null) {
            activeRequest?.priority = HttpCore.Priority.LOW
        }
    }

    override fun refreshAction() {
        // The earlier request is cancelled first so that its callback cannot overwrite
        // activeRequest after the new load starts.
        activeRequest?.cancelRequest()
        activeRequest = null

        updateUrl()
        load(transformedUrl)
    }

    fun load(url: String) {
        Core.httpCore.loadContentURL(url, HttpCore.HttpParameters(httpParameters)) { requestStatus, request ->
            if (status == DataVerseSource.Status.PAUSED) return@loadContentURL

            when (requestStatus) {
                HttpCore.Request.Status.PENDING -> {
                    activeRequest = request
                    request.priority = HttpCore.Priority.MEDIUM
                }
                HttpCore.Request.Status.DONE -> {
                    activeRequest = null
                    validData = true
                    data = request.content
                    succeeded()
                }
                else -> {
                    activeRequest = null
                    failed()
                }
            }
        }
    }
}
