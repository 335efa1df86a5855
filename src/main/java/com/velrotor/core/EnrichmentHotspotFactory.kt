/*
 * Turns generic hotspot properties into a URL hotspot whose link comes from one enrichment hotspot
 * in a server spread response.
 */
package com.velrotor.core

import com.velrotor.core.publication.PageHotspot
import com.velrotor.core.publication.UrlPageHotspot
import com.velrotor.core.serverapi.Spread

private class EnrichmentHotspotFactory(
        private val responseEnrichmentHotspot: Spread.Response.EnrichmentHotspot,
) : (PageHotspot.Properties) -> PageHotspot {
    override fun invoke(properties: PageHotspot.Properties): PageHotspot = UrlPageHotspot(properties,responseEnrichmentHotspot.url)

}
