/*
 * Keeps bookmarks as a map from a "key|context" string to a type string, stored at
 * BookmarkPreferences.bookmarks in the configuration. Add, remove and clear each build a new map
 * and write it through both updateConfigurationAtId and setPersistentState. toggleBookmark builds
 * the key, checks whether it is stored, then adds or removes it. The query methods all start from
 * getBookmarks and split each stored key back into key and context. The companion builds a
 * bookmark navigation link and reads its parameters back, with defaults for missing ones.
 */
package com.velrotor.core

class BookmarkCore {

    /**
     * A key or context that itself contains "|" splits into more than two parts, so
     * keyAndContextFromConfig treats that bookmark as corrupted.
     */
    private val keyTypeDelimiter = "|"

    /**
     * Always returns true, so toggleBookmark returns true when the bookmark was added; an existing
     * entry is overwritten with the new type.
     */
    private fun addBookmark(bookmark: String, type: String, toastResult: Boolean) : Boolean {
        // Update bookmarks
        val currentBookmarks = getBookmarks().toMutableMap()
        // An empty type is stored as "Unknown".
        currentBookmarks[bookmark] = type.ifEmpty { "Unknown" }

        Core.configurationCore.updateConfigurationAtId("BookmarkPreferences",
            mapOf("bookmarks" to currentBookmarks))
        Core.configurationCore.setPersistentState("BookmarkPreferences",
            "bookmarks", currentBookmarks)
        if (toastResult) {
            val toast = ToastInfo(Core.translate("Added bookmark"),
                iconId = "bookmark_filled", toastType = ToastType.GLOBAL)
            Core.toastCore.addToastToQueue(toast)
        }
        return true
    }

    /**
     * Always returns false, so toggleBookmark's result is the new bookmarked state; the map is
     * written back even when the key was not present.
     */
    private fun removeBookmark(bookmark: String, toastResult: Boolean) : Boolean {
        // Update bookmarks
        val currentBookmarks = getBookmarks().toMutableMap()
        val removedValue = currentBookmarks.remove(bookmark)

        Core.configurationCore.updateConfigurationAtId("BookmarkPreferences",
            mapOf("bookmarks" to currentBookmarks))
        Core.configurationCore.setPersistentState("BookmarkPreferences",
            "bookmarks", currentBookmarks)
        // The toast is shown only when an entry was actually removed.
        if (removedValue != null) {
            if (toastResult) {
                val toast = ToastInfo(Core.translate("Removed bookmark"),
                    iconId = "bookmark", toastType = ToastType.GLOBAL)
                Core.toastCore.addToastToQueue(toast)
            }
        }

        return false
    }

    private fun isBookmarked(bookmarkKey: String) : Boolean {
        val bookmarkConfig = bookmarkKey
        // keyAndContextFromConfig always returns two items, so the result is whether the exact
        // string is a stored key; a key without exactly one "|" also logs an error.
        return if (keyAndContextFromConfig(bookmarkConfig).isNotEmpty()) {
            getBookmarks().containsKey(bookmarkConfig)
        } else {
            false
        }
    }

    fun toggleBookmark(bookmarkKey: String, bookmarkContext: String, bookmarkType: String, toastResult: Boolean = true) : Boolean {
        Core.log("BookmarkCore toggleBookmark: $bookmarkKey $bookmarkContext $bookmarkType")
        // Example: key "a1", a blank context and type "Article" give "a1|Unknown"; the first call
        // adds it and returns true, the next removes it and returns false.
        val bookmarkConfig = keyToConfig(bookmarkKey, bookmarkContext.ifBlank { "Unknown" })
        return if (isBookmarked(bookmarkConfig)) {
            removeBookmark(bookmarkConfig, toastResult)
        } else {
            addBookmark(bookmarkConfig, bookmarkType, toastResult)
        }
    }

    fun observablePathForBookmark(bookmark: String, category: String) : String {
        // Built the same way as in toggleBookmark, so ("a1", "News") gives
        // "BookmarkPreferences.bookmarks.a1|News".
        val bookmarkConfig = keyToConfig(bookmark, category.ifBlank { "Unknown" })
        return "BookmarkPreferences.bookmarks.$bookmarkConfig"
    }

    /**
     * With a context, only the bookmarks of that context are removed.
     */
    fun clearBookmarks(context: String? = null) {
        // Without a context every bookmark is dropped; with one, only keys whose context part
        // matches are subtracted.
        val remainingBookmarks = if (context == null) mapOf<String, String>() else getBookmarks() - getAllBookmarksOfContext(context).keys
        Core.configurationCore.updateConfigurationAtId("BookmarkPreferences", mapOf("bookmarks" to remainingBookmarks))
        Core.configurationCore.setPersistentState("BookmarkPreferences", "bookmarks", remainingBookmarks)
    }

    /**
     * For "Article" the callback is passed to the article lookup by the key part; every other path
     * calls it with null at once.
     */
    fun getContentForKeyAndType(bookmarkConfig: String, contentType: String, callback: (BookmarkableContent?) -> Unit) {

        val contextTypeList = keyAndContextFromConfig(bookmarkConfig)
        val key = contextTypeList[0]
        if (contextTypeList.size < 2) {
            Core.errorLog("ERROR: bookmark with configured key: $bookmarkConfig is not properly configured format must be 'key${keyTypeDelimiter}context'")
            callback(null)
            return
        }

        when (contentType) {
            "Article" -> {
                // Only Articles supported for now
                Core.articleCore.lookupArticleByKey(key) { article ->
                    callback(article)
                }
                return
            }
            "Video" -> {
                Core.errorLog("ERROR: content type: '$contentType' not yet supported")
                callback(null)
                return
            }
            "Podcast" -> {
                Core.errorLog("ERROR: content type: '$contentType' not yet supported")
                callback(null)
                return
            }
        }
        // Reached when contentType matches none of the cases above.
        Core.errorLog("ERROR: bookmark with configured key and context: $bookmarkConfig does not have a valid contentType")
        callback(null)
    }

    fun getBookmarks() : Map<String, String> {
        // The stored value is cast without checking its entry types.
        val bookmarkMap = Core.configurationCore.valueAtPath("BookmarkPreferences.bookmarks")
        if (bookmarkMap is Map<*, *>) {
            val bookmarks = (bookmarkMap as Map<String, String>).toMutableMap()
            // "_hash", "Id" and "_ancestors" sit in the stored map beside the bookmarks. They are
            // dropped so they are never counted as bookmarks.
            bookmarks.keys.removeAll(listOf("_hash", "Id", "_ancestors"))
            return bookmarks
        } else {
            // If the stored value is not a map, the stored bookmarks are reset to empty;
            // clearBookmarks with no context does not read getBookmarks, so this does not recurse.
            clearBookmarks()
            return emptyMap()
        }
    }

    @Deprecated("This actually returned contexts. Use getAllContexts for that, use getAllTypes() for the types")
    fun getBookmarkTypes() : Set<String> {
        val types = mutableListOf<String>()
        // Collects the context part of each key, not the stored type; a malformed key contributes
        // "Bookmarks" from the fallback.
        for (bookmarkKeyAndType in getBookmarks().keys) {
            var type = "Unknown"
            val typeAndContext = keyAndContextFromConfig(bookmarkKeyAndType)
            if (typeAndContext.size == 2) {
                type = typeAndContext[1] // TODO This is should be types... for now just contexts
            }
            types.add(type)
        }
        val result = types.toSet()
        // With no bookmarks the set is {"Unknown"}.
        if (result.isEmpty()) {
            return setOf("Unknown")
        }
        return result
    }

    fun getAllTypes() : List<String> {
        val all = mutableListOf<String>()
        // Values are the stored types; distinct keeps them in first-seen order.
        getBookmarks().forEach {
            all.add(it.value)
        }
        return all.distinct()
    }

    fun getAllContexts() : List<String> {
        val all = mutableListOf<String>()
        getBookmarks().forEach {
            // A malformed key contributes the fallback context "Bookmarks".
            all.add(keyAndContextFromConfig(it.key)[1])
        }
        return if (all.isEmpty()) {
            // With no bookmarks, "Bookmarks" is returned as the only context.
            listOf("Bookmarks")
        } else {
            all.distinct()
        }
    }

    fun getAllBookmarksOfType(type: String) : Map<String, String> {
        val bookmarks = getBookmarks()
        val result = mutableMapOf<String, String>()
        // Exact, case-sensitive match on the stored type.
        bookmarks.forEach { (key, value) ->
            if (value == type) result[key] = value
        }
        return result
    }

    fun getAllBookmarksOfContext(context: String) : Map<String, String> {
        val bookmarks = getBookmarks()
        val result = mutableMapOf<String, String>()
        bookmarks.forEach { (key, value) ->
            if (context == keyAndContextFromConfig(key)[1]) result[key] = value
        }
        return result
    }

    fun keyAndContextFromConfig(configValue: String) : List<String> {
        // Example: "a1|News" gives ["a1", "News"], while "a1" or "a|b|c" logs an error and gives
        // ["corrupted", "Bookmarks"].
        val split = configValue.split(keyTypeDelimiter)
        if (split.size != 2) {
            Core.errorLog("BookmarkCore: invalid bookmark detected: $configValue")
            return listOf("corrupted", "Bookmarks")
        }
        return split
    }

    private fun keyToConfig(key: String, context: String) : String {
        // Inverse of keyAndContextFromConfig only when neither part contains "|".
        return "${key}${keyTypeDelimiter}${context}"
    }

    companion object {

        fun bookmarkNavigationLink(articleKey: String, contentContext: String, bookmarkType: String, toastResult: Boolean = true) : String {
            val parameters = listOf(
                "$PARAMETER_KEY=$articleKey",
                "$PARAMETER_CONTENT_CONTEXT=$contentContext",
                "$PARAMETER_BOOKMARK_TYPE=$bookmarkType",
                "$PARAMETER_TOAST_RESULT=$toastResult"
            )
            // Example: ("a1", "News", "Article") gives
            // "Application:bookmark(key=a1,contentContext=News,bookmarkType=Article,toastResult=true)";
            // values are not escaped, so a comma or "=" in them stays in the link.
            val navigationLink = "Application:bookmark(${parameters.joinToString(",")})"
            return navigationLink
        }

        const val PARAMETER_KEY = "key"
        fun keyParameterValue(parameters: Map<String, String>) : String {
            // Each reader below falls back to its own default when the parameter is missing.
            return parameters[PARAMETER_KEY] ?: "Unknown Key"
        }

        const val PARAMETER_CONTENT_CONTEXT = "contentContext"
        fun contentContextParameterValue(parameters: Map<String, String>) : String {
            return parameters[PARAMETER_CONTENT_CONTEXT] ?: "Unknown Content Context"
        }

        const val PARAMETER_BOOKMARK_TYPE = "bookmarkType"
        fun bookmarkTypeParameterValue(parameters: Map<String, String>) : String {
            return parameters[PARAMETER_BOOKMARK_TYPE] ?: "Unknown Bookmark Type"
        }

        const val PARAMETER_TOAST_RESULT = "toastResult"
        fun toastResultParameterValue(parameters: Map<String, String>) : Boolean {
            val value = parameters[PARAMETER_TOAST_RESULT] ?: "true"
            // A missing parameter counts as true; any other text than exactly "true", such as
            // "TRUE", gives false.
            return value == "true"
        }

    }
}
