package com.velrotor.core

/* Provider for translations */

interface TranslationAccessor {
    /**
     * TranslationHelper returns the key itself when no translation is cached.
     */
    fun translate(key: String): String
}
