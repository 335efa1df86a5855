/*
 * Feeds a ViewPager2 from the spread list built by SpreadHelper. Interstitial-type spreads become
 * ad fragments when an ad provider exists, and all others become detail fragments.
 * positionSelected must run on each page selection; it keeps a swipe counter that decides when
 * helper calls insert frequency interstitials (both page numbers below 1) and remove them again.
 * Page-specific interstitials (leftPage above 0) reset the counter and block new ads nearby. Item
 * ids are spread hash codes, so the pager can match fragments after notifyDataSetChanged.
 */
package com.velrotor.hybrid.spread

import android.content.Context
import android.content.res.Resources

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.viewpager2.adapter.FragmentStateAdapter

import com.velrotor.core.Core
import com.velrotor.core.publication.FullPublicationData
import com.velrotor.core.publication.PublicationKey
import com.velrotor.hybrid.ads.DfpAdProvider
import com.velrotor.hybrid.ads.DfpInterstitialDetailFragment

import java.util.LinkedList

class SpreadAdapter(context: Context, private val catalog: FullPublicationData, resources: Resources) : FragmentStateAdapter(context as FragmentActivity) {

    private val context: Context
    private val PAGE_CHANGES_BEFORE_ADS_CAN_BE_HIDDEN = 2
    private val MINIMUM_INTERSTITIAL_FREQUENCY = 5
    /**
     * Null when no ad providers are configured, which turns off all frequency counting and
     * insertion.
     */
    private val interstitialFrequency: Int?
    private var mPageChangedCount = 3

    private val mSpreadHelper: SpreadHelper
    val mSpreadList: LinkedList<Spread>?

    init {
        this.context = context
        interstitialFrequency = if (Core.adsCore.adProviders.size > 0) Core.adsCore.interstitialFrequency else null
        mSpreadHelper = SpreadHelper(catalog, resources)
        mSpreadList = mSpreadHelper.buildSpreadList()
    }

    fun positionSelected(position: Int) {
        if (position >= mSpreadList!!.size) {
            return
        }
        val spread = mSpreadList[position]
        if (isPageSpecificInterstitial(spread)) {
            // Selecting a page-specific interstitial restarts the count and skips both hiding and
            // inserting on this swipe.
            mPageChangedCount = 0
            return
        }
        if (isValidInterstitialFrequency()) {
            mPageChangedCount++
        }

        // While a frequency interstitial is in the list, the counter is pulled back to 1 once it
        // reaches 2, and removal is requested on every swipe. SpreadHelper decides from the
        // position whether anything is removed.
        if (isShowingFrequencyInterstitial()) {
            if (mPageChangedCount >= PAGE_CHANGES_BEFORE_ADS_CAN_BE_HIDDEN) {
                mPageChangedCount = 1
            }
            hideInterstitialFrequencyAds(position)
        }

        // within three swipes of a page-specific interstitial, don't add any more ads
        if (isWithinThreeSwipesOfPageInterstitial(position)) {
            return
        }

        // interstitialFrequency is non-null here because isValidInterstitialFrequency is checked
        // first. Example: a frequency of 6 inserts once the counter reaches 5, and the counter is
        // then reset to 0.
        if (isValidInterstitialFrequency() && !isShowingFrequencyInterstitial() && mPageChangedCount >= interstitialFrequency!! - 1) {
            handleInterstitialFrequencyCountReached(position)
        }
    }

    private fun handleInterstitialFrequencyCountReached(position: Int) {
        mSpreadHelper.addAdsForNonSpecificPages(mSpreadList!!, position)
        mPageChangedCount = 0
        notifyDataSetChanged()
    }

    private fun isPageSpecificInterstitial(spread: Spread): Boolean {
        return SpreadHelper.SPREAD_TYPE_INTERSTITIAL == spread.type && spread.pages.leftPage > 0
    }

    private fun isValidInterstitialFrequency(): Boolean {
        return interstitialFrequency != null && interstitialFrequency >= MINIMUM_INTERSTITIAL_FREQUENCY
    }

    private fun isShowingFrequencyInterstitial(): Boolean {
        for (currentSpread in mSpreadList!!) {
            if (SpreadHelper.SPREAD_TYPE_INTERSTITIAL == currentSpread.type && currentSpread.pages.leftPage < 1 && currentSpread.pages.rightPage < 1) { return true }
        }
        return false
    }

    private fun hideInterstitialFrequencyAds(currentPosition: Int) {
        if (mSpreadHelper.removeAdsForNonSpecificPages(this, currentPosition)) {
            notifyDataSetChanged()
        }
    }

    private fun isWithinThreeSwipesOfPageInterstitial(position: Int): Boolean {
        for (i in mSpreadList!!.indices) {
            val currentSpread = mSpreadList[i]
            // Example: with a page-specific interstitial at index 10, positions 7 through 13 all
            // match.
            if (SpreadHelper.SPREAD_TYPE_INTERSTITIAL == currentSpread.type && currentSpread.pages.leftPage > 0 && position >= i - 3 && position <= i + 3) { return true }
        }
        return false
    }

    fun getSpreadPositionForPage(page: Int): Int {
        for (i in mSpreadList!!.indices) {
            if (mSpreadList[i].pages.leftPage == page || mSpreadList[i].pages.rightPage == page) {
                return i
            }
        }
        // No match returns the list size, one past the last valid index, rather than -1.
        return mSpreadList.size
    }

    fun removeSpread(spread: Spread?) {
        if (mSpreadHelper.removeSpread(mSpreadList!!, spread!!)) {
            notifyDataSetChanged()
        }
    }

    override fun createFragment(position: Int): Fragment {
        val spread = mSpreadList!![position]
        if (SpreadHelper.SPREAD_TYPE_INTERSTITIAL == spread.type) {
            // The first non-null provider is used. If none is non-null, the spread falls back to a
            // detail fragment below.
            for (apci in Core.adsCore.adProviders) {
                if (apci != null) {
                    return DfpInterstitialDetailFragment.newInstance(
                        apci as DfpAdProvider,
                        context, spread.getId(),
                        PublicationKey(catalog.publicationData.customer, catalog.publicationData.catalog),
                        spread
                    )
                }
            }
        }
        return getPageDetailFragment(spread)
    }

    override fun getItemId(position: Int): Long {
        val item: Spread = mSpreadList!![position]
        // containsItem checks the same hash-based ids, so FragmentStateAdapter can discard
        // fragments of spreads no longer in the list.
        return item.hashCode().toLong()
    }

    override fun containsItem(itemId: Long): Boolean {
        return mSpreadList?.any { it.hashCode().toLong() == itemId } ?: false
    }

    fun getSpreadForPosition(position: Int): Spread? {
        return if (position < mSpreadList!!.size) mSpreadList[position] else null
    }

    fun getPositionForSpread(savedSpread: Spread): Int {
        // First try to match the saved left page
        for (i in mSpreadList!!.indices) {
            val spread = mSpreadList[i]
            // This pass applies only when the saved left page is above 0. It matches a same-type
            // spread holding that page on either side, or any same-type spread with a negative
            // left page. Example: saved pages 4|5 match a spread 3|4 through its right page.
            if (spread.type == savedSpread.type && (spread.pages.leftPage == savedSpread.pages.leftPage || spread.pages.rightPage == savedSpread.pages.leftPage || spread.pages.leftPage < 0) && savedSpread.pages.leftPage > 0) {
                return i
            }
        }
        for (i in mSpreadList.indices) {
            val spread = mSpreadList[i]
            // This is the fallback on the saved right page or on the page after the saved left
            // page. Example: saved 0|1 matches a spread whose left page is 1.
            if (spread.type == savedSpread.type && (spread.pages.leftPage == savedSpread.pages.rightPage || spread.pages.leftPage == savedSpread.pages.leftPage + 1)) {
                return i
            }
        }
        return -1
    }

    private fun getAdapterSize(): Int = if (mSpreadList != null) mSpreadList.size else 0

    override fun getItemCount() = getAdapterSize()

    private fun getPageDetailFragment(spread: Spread): Fragment {
        return SpreadDetailFragment.newInstance(catalog, spread)
    }
}
