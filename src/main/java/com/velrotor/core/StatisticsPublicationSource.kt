/*
 * Defines a closed set of singleton objects naming where a publication was opened from, each
 * carrying a fixed readable label in source.
 */
package com.velrotor.core

/**
 * Because the class is sealed, a when over these objects can be exhaustive without an else branch.
 */
sealed class StatisticsPublicationSource(val source: String) {
    object Archive : StatisticsPublicationSource("Archive")
    object ArchiveTeaser : StatisticsPublicationSource("Archive Teaser")
    object ArticleTeaser : StatisticsPublicationSource("Article Teaser")
    object Deeplink : StatisticsPublicationSource("Deeplink")
    object Downloads : StatisticsPublicationSource("Downloads")
    object MobileEdition : StatisticsPublicationSource("Mobile Edition")
    object NewestIssue : StatisticsPublicationSource("Newest Issue")
    object Other : StatisticsPublicationSource("Other")
    object Publication : StatisticsPublicationSource("Publication")
    object Related : StatisticsPublicationSource("Related")
    object Search : StatisticsPublicationSource("Search")
    object Section : StatisticsPublicationSource("Section")
}
