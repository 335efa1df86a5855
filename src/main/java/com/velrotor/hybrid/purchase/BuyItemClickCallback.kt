/*
 * Receives the BuyItem of the row tapped in BuyAdapter.
 */
package com.velrotor.hybrid.purchase

interface BuyItemClickCallback {
    fun onItemClicked(element: BuyItem)
}
