package com.velrotor.core

import com.velrotor.core.publication.PublicationKey

/**
 * Logs how loading a publication's own articles ended.
 */
internal class ArticlesLoadedCallback(private val publicationKey: PublicationKey) : (Boolean) -> Unit {
    override fun invoke(loaded: Boolean) {
        Core.log("Articles of $publicationKey loaded: $loaded")
    }
}
