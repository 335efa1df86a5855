/*
 * Turns generic hotspot properties into an article hotspot that carries the refid of one article
 * hotspot from a server spread response.
 */
package com.velrotor.core

import com.velrotor.core.publication.ArticlePageHotspot
import com.velrotor.core.publication.PageHotspot
import com.velrotor.core.serverapi.Spread

internal class ArticleHotspotFactory(
        private val responseArticleHotspot: Spread.Response.ArticleHotspot,
) : (PageHotspot.Properties) -> PageHotspot {
    override fun invoke(properties: PageHotspot.Properties): PageHotspot {
        return ArticlePageHotspot(properties,responseArticleHotspot.refid)    }

}
