/*
 * Wraps Play Billing ProductDetails and turns it into the display strings for one purchase row.
 * getDescriptionAndPrice returns a map keyed by DESCRIPTION_KEY and PRICE_KEY. In-app products
 * take their price from the one-time offer, and all other types take it from the subscription
 * offers.
 */
package com.velrotor.hybrid.purchase

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.ProductDetails

data class BuyItem(val productDetails: ProductDetails) {

    companion object {
        /**
         * BuyViewHolder.bind reads the map with these keys.
         */
        const val DESCRIPTION_KEY = "description"
        const val PRICE_KEY = "price"
    }

    fun getDescriptionAndPrice(): Map<String, String> {

        var descriptionString = productDetails.description
        // Stays empty when a subscription product has no offers, so the price text is blank.
        var priceString = ""
        if (productDetails.productType == BillingClient.ProductType.INAPP) {
            priceString = productDetails.oneTimePurchaseOfferDetails!!.formattedPrice

        } else {
            val offers = productDetails.subscriptionOfferDetails

            if (offers != null && offers.size > 0) {

                // The first pricing phase of the last offer determines the shown price
                offers.forEach { offer ->
                    val phases = offer.pricingPhases.pricingPhaseList
                    priceString =
                        phases.first().formattedPrice

                }
            }
        }
        return mapOf(DESCRIPTION_KEY to descriptionString, PRICE_KEY to "$priceString")
    }
}
