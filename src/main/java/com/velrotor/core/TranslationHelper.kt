/*
 * Resolves translation strings from configuration into an in-memory cache and serves them by key.
 * Keys must be resolved through resolveTranslation or its unsafe variant before translate is
 * called, or translate logs an error and returns the key itself.
 */
package com.velrotor.core

open class TranslationHelper(val configuration: Map<String, Any?>) : TranslationAccessor {

    private val translationCache = mutableMapOf<String, Any?>()

    fun resolveTranslationUnsafe(keys: List<String>, callback: () -> Unit) {
        val translations =
            Core.configurationCore.getAllOptionPropertiesMerging(
                "Translation",
                keys,
                configuration
            )
        // A null lookup result leaves the cache unchanged, while returned keys overwrite earlier
        // entries, and the callback runs either way.
        translationCache.putAll(translations ?: emptyMap())
        callback()
    }

    fun resolveTranslation(keys: List<String>, callback: () -> Unit) {
        if (keys.isEmpty()) {
            // With no keys, the callback runs at once instead of being deferred.
            return callback()
        }

        // The lookup is handed to runOnNextCleanLoop rather than done inline as in
        // resolveTranslationUnsafe.
        Core.configurationCore.runOnNextCleanLoop {
            resolveTranslationUnsafe(keys, callback)
        }
    }

    /**
     * A cached value that is not a String makes the cast throw.
     */
    override fun translate(key: String): String =
        (translationCache[key] as String?
            ?: run {
                Core.errorLog("Attempt to lookup translation for unresolved key: $key")
                key
            })

    companion object {
        @Suppress("UNCHECKED_CAST")
        fun baseTranslationHelper(): TranslationHelper {
            // The Configuration.Translation node becomes this helper's configuration for later
            // merging lookups.
            val baseTranslations =
                Core.configurationCore.lookupNode("Configuration.Translation")
                    ?.let { TranslationHelper(it as Map<String, Any>) }
            if (baseTranslations == null) {
                Core.errorLog("Configuration missing translation node")
                return TranslationHelper(emptyMap())
            }
            return baseTranslations
        }
    }
}
