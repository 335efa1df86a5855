/*
 * Exposes related publications as a list of configuration maps, which starts empty and is refilled
 * by an asynchronous fetch on creation and on each refresh.
 */
package com.velrotor.core

class RelatedPublicationsSource(name : String, val fetchParameters:RelatedPublicationsCore.RelatedFetcherParameters)
    : DataVerseSource(name, emptyMap()) {

    init {
        this.data = listOf<Map<String, Any?>>()
        this.refreshAction()
    }

    override fun refreshAction() {
        RelatedPublicationsCore.fetch(fetchParameters) { provisionals ->
            data = provisionals.map { it.toConfiguration() }
        }
    }
}
