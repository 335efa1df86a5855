package com.velrotor.hybrid.purchase

import androidx.recyclerview.widget.DiffUtil

/**
 * Buy rows are the same row when they sell the same product, and unchanged when its details are.
 */
object BuyItemDiffCallback : DiffUtil.ItemCallback<BuyItem>() {

    override fun areItemsTheSame(oldItem: BuyItem, newItem: BuyItem): Boolean =
        oldItem.productDetails.productId == newItem.productDetails.productId

    override fun areContentsTheSame(oldItem: BuyItem, newItem: BuyItem): Boolean =
        oldItem.getDescriptionAndPrice() == newItem.getDescriptionAndPrice()
}
