/*
 * Parses an ad provider's page:unit entries into page numbers or a page-to-unit map, and registers
 * the provider with the ads core on construction.
 */
package com.velrotor.hybrid.ads

import com.velrotor.core.AdProviderCoreInterface
import com.velrotor.core.Core

/**
 * Exposes configuration methods to Hybrid Viewers implementation
 */
class DfpAdProvider(override val adUnitsForPages: List<String>?, override val templateId: String?, frequency: Int?): AdProviderCoreInterface {

    /**
     * Defaults to 12 when no frequency is given.
     */
    override val interstitialFrequency: Int = frequency ?: 12

    init {
        Core.adsCore.addAdProvider(this)
    }

    // will split the string on format:    12:bottom_oversized1
    fun getAdForPage(page: Int): String? {
        // Rebuilds the map per call, e.g. "12:bottom_oversized1" yields that unit for page 12,
        // null otherwise.
        return getPageMap().get(page)
    }

    override fun getAdSpecificPages(): List<Int> {
        val adSpecificPages: MutableList<Int> = ArrayList()
        for (entry in adUnitsForPages!!) {
            // Throws if the list is null or an entry lacks a colon or numeric prefix.
            val page = entry.substring(0, entry.indexOf(":")).toInt()
            adSpecificPages.add(page)
        }
        return adSpecificPages
    }

    private fun getPageMap(): Map<Int, String> {
        val pageMap = LinkedHashMap<Int, String>()
        for (page in adUnitsForPages!!) {

            val pageNumber = page.substring(0, page.indexOf(":")).toInt()
            val rest = page.substring(page.indexOf(":") + 1, page.length)
            // A repeated page keeps its first position but takes the last unit.
            pageMap.put(pageNumber, rest)
        }
        return pageMap
    }

}
