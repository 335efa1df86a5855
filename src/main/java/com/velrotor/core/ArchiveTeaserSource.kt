/*
 * Keeps a data source's data as configurations built from archive teasers for its titles and year
 * offsets. The data starts empty and is replaced each time a fetch answers.
 */
package com.velrotor.core

import com.velrotor.core.publication.ArchiveTeaserData
import com.velrotor.core.publication.TitleKey

class ArchiveTeaserSource(name: String, val titles: List<TitleKey>, val yearsAgo: List<Int>, val maxDeviationDays: Int = 0) : DataVerseSource(name, emptyMap()) {

    constructor(name: String, titlesString: String, yearsAgo: List<Int>, maxDeviationDays: Int = 0): this(name, TitleKey.listFromUrlValue(titlesString), yearsAgo, maxDeviationDays)


    init {
        // Data is set before the asynchronous fetch answers; empty titles or yearsAgo make
        // refreshAction throw here, during construction.
        data = emptyList<Any>()
        refreshAction()
    }
    override fun refreshAction() {
        ArchiveTeaserCore.fetch(titles, yearsAgo, maxDeviationDays, callback = { result ->
            data = (result.mapNotNull { (years, provisional) ->
                provisional?.let { ArchiveTeaserData(years, it).toConfiguration() }
            })
        })
    }
}
