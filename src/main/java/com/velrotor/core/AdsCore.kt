package com.velrotor.core

/**
 * Holds the ad providers that registered themselves.
 */
class AdsCore {
    val adProviders = mutableListOf<AdProviderCoreInterface?>()

    fun addAdProvider(provider: AdProviderCoreInterface) {
        adProviders.add(provider)
    }

    /** The first provider's frequency. */
    val interstitialFrequency: Int?
        get() = adProviders.firstNotNullOfOrNull { it?.interstitialFrequency }

    /** Every provider's pages, in provider order. */
    val adSpecificPages: List<Int>
        get() = adProviders.flatMap { it?.getAdSpecificPages().orEmpty() }
}
