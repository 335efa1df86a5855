/*
 * Builds the ordered list of Spread entries for a publication and inserts interstitial ad entries
 * into it. In portrait each spread holds one page. In landscape each section opens with its first
 * page alone, followed by pairs of pages. buildSpreadList adds page spreads first and then puts an
 * interstitial after the first spread holding each ad page listed by Core.adsCore. Frequency
 * interstitials carry negative page numbers and are inserted by list position.
 * frequencyAdPlacements records those positions so removeAdsForNonSpecificPages can delete them
 * later. Orientation is read from resources on every call.
 */
package com.velrotor.hybrid.spread

import android.content.res.Configuration
import android.content.res.Resources
import com.velrotor.core.Core
import com.velrotor.core.publication.FullPublicationData
import com.velrotor.core.publication.PublicationSection
import java.util.LinkedList

class SpreadHelper(
    private val catalog: FullPublicationData?,
    private val resources: Resources
) {
    companion object {
        const val SPREAD_TYPE_INTERSTITIAL = Spread.INTERSTITIAL
    }

    /**
     * Holds the indexes where frequency interstitials were inserted, in insertion order.
     */
    private val frequencyAdPlacements: MutableList<Int> = ArrayList()
    private var mSections: List<PublicationSection>?
    private var mAdPages: List<Int>?

    private fun addAdsForSpecificPages(spreadList: LinkedList<Spread>) {
        // For each ad page, the first spread containing it gets an interstitial with the same
        // pages inserted right after it. The insertion is skipped when an equal spread is already
        // in the list.
        for (pageNr in mAdPages.orEmpty()) {
            val it = spreadList.listIterator()
            while (it.hasNext()) {
                val spread = it.next()
                if (spread.pages.leftPage == pageNr || spread.pages.rightPage == pageNr) {
                    val interstitialSpread = Spread()
                    interstitialSpread.type = "interstitial"
                    interstitialSpread.pages.leftPage = spread.pages.leftPage
                    interstitialSpread.pages.rightPage = spread.pages.rightPage
                    if (!spreadList.contains(interstitialSpread)) {
                        it.add(interstitialSpread)
                    }
                    break
                }
            }
        }
    }

    /**
     * Position 0 puts a right interstitial at index 1. An interior position puts a left
     * interstitial there and a right one two places later, leaving one spread between them; in a
     * list of 10 at position 3, they land at 3 and 5. The last index gets only a left
     * interstitial.
     */
    fun addAdsForNonSpecificPages(spreadList: LinkedList<Spread>, positionBetweenNonPageSpecificAds: Int) {
        val leftInterstitialSpread = getLeftInterstitialSpread()
        val rightInterstitialSpread = getRightInterstitialSpread()
        if (positionBetweenNonPageSpecificAds == 0) {
            val location = positionBetweenNonPageSpecificAds + 1
            frequencyAdPlacements.add(location)
            spreadList.add(location, rightInterstitialSpread)
        }
        when {
            positionBetweenNonPageSpecificAds in 1 until spreadList.size - 1 -> {
                frequencyAdPlacements.add(positionBetweenNonPageSpecificAds)
                spreadList.add(positionBetweenNonPageSpecificAds, leftInterstitialSpread)
                val location = positionBetweenNonPageSpecificAds + 2
                frequencyAdPlacements.add(location)
                spreadList.add(location, rightInterstitialSpread)
            }
            positionBetweenNonPageSpecificAds == spreadList.size - 1 -> {
                frequencyAdPlacements.add(positionBetweenNonPageSpecificAds)
                spreadList.add(positionBetweenNonPageSpecificAds, leftInterstitialSpread)
            }
        }
    }

    /**
     * Nothing is removed while currentPosition is a recorded ad index. Otherwise the recorded
     * indexes are removed in reverse order, 5 before 3, so earlier removals don't shift later
     * ones.
     */
    fun removeAdsForNonSpecificPages(spreadAdapter: SpreadAdapter, currentPosition: Int): Boolean {
        var isChanged = false
        var canRemove = true
        for (adsPosition in frequencyAdPlacements) {
            if (adsPosition == currentPosition) {
                isChanged = false
                canRemove = false
            }
        }
        if (canRemove) {
            for (i in frequencyAdPlacements.asIterable().reversed()) {
                spreadAdapter.mSpreadList?.removeAt(i)
                isChanged = true
            }
            frequencyAdPlacements.clear()
        }
        return isChanged
    }

    /**
     * Frequency interstitials are recognised by both pages being below 1; page-specific ones copy
     * real page numbers.
     */
    fun isFrequencyInterstitial(spread: Spread?): Boolean {
        if (spread != null && "interstitial" == spread.type) {
            if (spread.pages.leftPage < 1 && spread.pages.rightPage < 1) {
                return true
            }
        }
        return false
    }

    /**
     * -2 on both pages marks the right interstitial.
     */
    fun getRightInterstitialSpread(): Spread {
        val spread = Spread()
        spread.type = "interstitial"
        spread.pages.leftPage = -2
        spread.pages.rightPage = -2
        return spread
    }

    /**
     * -1 on both pages marks the left interstitial.
     */
    fun getLeftInterstitialSpread(): Spread {
        val spread = Spread()
        spread.type = "interstitial"
        spread.pages.leftPage = -1
        spread.pages.rightPage = -1
        return spread
    }

    /**
     * Page spreads must exist before page-specific ads are placed, because placement searches
     * their page numbers.
     */
    fun buildSpreadList(): LinkedList<Spread> {
        val spreadList = LinkedList<Spread>()
        addSpreads(spreadList)
        addAdsForSpecificPages(spreadList)
        return spreadList
    }

    /**
     * Removes only the first element equal to spread and reports whether one was found.
     */
    fun removeSpread(spreadList: LinkedList<Spread>, spread: Spread): Boolean {
        val it = spreadList.listIterator()
        while (it.hasNext()) {
            val next = it.next()
            if (next == spread) {
                it.remove()
                return true
            }
        }
        return false
    }

    private fun addSpreads(spreadList: LinkedList<Spread>) {
        val spreads = numberOfSpreadsInCatalog
        for (i in 0 until spreads) {
            val spread = Spread()
            spread.type = "page"
            spread.pages = getPagesInSpread(i)
             spreadList.add(spread)
        }
    }

    /**
     * A null catalog gives 0, and portrait gives the page count. In landscape each section adds
     * ceil((last - first + 2) / 2) spreads: pages 1..8 give 9 and so 5 spreads, [1], [2,3], [4,5],
     * [6,7] and [8].
     */
    val numberOfSpreadsInCatalog: Int
        get() {
            var numberOfSpreadsInCatalog = 0
            if (catalog != null) {
                if (!isInLandscape) {
                    val publication = catalog
                    publication.publicationData.pages
                    numberOfSpreadsInCatalog = publication.publicationData.pages
                } else {
                    for (section in mSections!!) {
                        val numberOfPages = section.lastPage - section.firstPage + 2
                        numberOfSpreadsInCatalog += ((numberOfPages.toFloat() + numberOfPages % 2) / 2).toInt()
                    }
                }
            }
            return numberOfSpreadsInCatalog
        }

    /**
     * Portrait maps index i to leftPage i+1. Landscape walks the sections, adding up their spread
     * counts until the index falls inside one. An index past every section returns Pages with no
     * pages set.
     */
    fun getPagesInSpread(spreadIndex: Int): Pages {
        var totalNumberOfLandscapeSpreads = 0
        val spread = Pages()
        if (!isInLandscape) {
            spread.leftPage = spreadIndex + 1
            return spread
        }
        for (section in mSections!!) {
            val numberOfPages = section.lastPage - section.firstPage + 2
            val numberOfLandscapeSpreads = (numberOfPages.toFloat() + numberOfPages % 2) / 2
            if (spreadIndex < totalNumberOfLandscapeSpreads + numberOfLandscapeSpreads) {
                val spreadIndexInSection = spreadIndex - totalNumberOfLandscapeSpreads
                if (spreadIndexInSection == 0) {
                    spread.leftPage = section.firstPage
                } else {
                    // With firstPage 1 and index 4 in its section, leftPage is 8; rightPage 9
                    // passes lastPage 8 and stays unset.
                    val leftPage = section.firstPage + spreadIndexInSection * 2 - 1
                    val rightPage = section.firstPage + spreadIndexInSection * 2
                    spread.leftPage = leftPage
                    if (rightPage <= section.lastPage) {
                        spread.rightPage = rightPage
                    }
                }
                break
            }
            totalNumberOfLandscapeSpreads += numberOfLandscapeSpreads.toInt()
        }
        return spread
    }

    /**
     * Because this is evaluated on each access, spread counts and page mapping follow the current
     * orientation.
     */
    val isInLandscape: Boolean
        get() = resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE

    /**
     * Sections and ad pages are read once, at construction.
     */
    init {
        val section = catalog?.sections
        mSections = section
        mAdPages = Core.adsCore.adSpecificPages
    }
}
