/*
 * Shows BuyItem entries in a RecyclerView as tappable rows with a description and a price, and
 * uses BuyItemDiffCallback to work out list changes. onCreateViewHolder inflates the row layout,
 * and the holder looks up its four views once. onBindViewHolder sends clicks to the callback, then
 * asks Core for theme colors and fonts scoped to parentModuleId. The theme result is posted to the
 * main looper, where the row is styled and its text is set, so the text appears only after the
 * theme callback has run.
 */
package com.velrotor.hybrid.purchase

import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.velrotor.core.Core
import com.velrotor.core.util.ThemeColor
import com.velrotor.core.util.ThemeFont
import com.velrotor.hybrid.R
import com.velrotor.hybrid.applyBodyAndStroke
import com.velrotor.hybrid.applyFontTheme
import com.velrotor.hybrid.applyTintTheme

class BuyAdapter(val callback: BuyItemClickCallback, val parentModuleId:String) : ListAdapter<BuyItem, BuyAdapter.BuyViewHolder>(BuyItemDiffCallback) {

    class BuyViewHolder(itemView: View ) : RecyclerView.ViewHolder(itemView) {

        /**
         * The !! makes holder creation fail at once if the inflated layout lacks any of these ids.
         */
        val buyItemDescriptionView: TextView = itemView.findViewById<TextView>(R.id.buy_item_description)!!
        val buyItemPriceView: TextView = itemView.findViewById<TextView>(R.id.buy_item_price)!!
        val buyItemLayout: ConstraintLayout = itemView.findViewById<ConstraintLayout>(R.id.holder_buy_item)!!
        val buyItemIcon: ImageView = itemView.findViewById<ImageView>(R.id.buy_item_icon)!!

        fun bind(element: BuyItem) {

            // The map from BuyItem always holds both keys, so each text view receives a string.
            val pricing = element.getDescriptionAndPrice()
            with(buyItemDescriptionView) {
                text = pricing[BuyItem.DESCRIPTION_KEY]
            }
            with(buyItemPriceView) {
                text = pricing[BuyItem.PRICE_KEY]
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BuyViewHolder {

        val buyItemLayout =  LayoutInflater.from(parent.context)
            .inflate(R.layout.loginbuy_item_button, parent, false)
        return BuyViewHolder(buyItemLayout)
    }

    override fun onBindViewHolder(holder: BuyViewHolder, position: Int) {
        // The click listener and the posted block both capture this item, so each acts on the item
        // bound at this moment.
        val current = getItem(position)

        with(holder.buyItemLayout) {
            setOnClickListener {
                callback.onItemClicked(current)
            }
        }
        // Only the keys of these six theme entries are requested, and the lambda receives a helper
        // that resolves them.
        Core.applicationCore.themeHelperFromNode(parentModuleId, listOf(
            ThemeColor.BRAND_PRIMARY,
            ThemeColor.CONTAINER_BACKGROUND,
            ThemeFont.MENU_H2,
            ThemeColor.CONTENT_HEADER,
            ThemeFont.MENU_BODY,
            ThemeColor.CONTENT_TERTIARY,
        ).map { it.key }) { themeHelper ->
            Handler(Looper.getMainLooper()).post {
                // Posting to the main looper keeps all view changes on the UI thread, whatever
                // thread delivers the helper.
                val containerBackgroundColor =
                    themeHelper.getThemeColor(ThemeColor.CONTAINER_BACKGROUND)
                val brandPrimaryColor = themeHelper.getThemeColor(ThemeColor.BRAND_PRIMARY)
                val contentTopBarFont =
                    themeHelper.getThemeFont(ThemeFont.MENU_H2, ThemeColor.CONTENT_HEADER)
                val contentTabFont =
                    themeHelper.getThemeFont(ThemeFont.MENU_BODY, ThemeColor.CONTENT_TERTIARY)
                holder.buyItemLayout.applyBodyAndStroke(containerBackgroundColor,brandPrimaryColor)
                holder.buyItemIcon.applyTintTheme(brandPrimaryColor)
                holder.buyItemDescriptionView.applyFontTheme(contentTopBarFont)
                holder.buyItemPriceView.applyFontTheme(contentTabFont)
                // Text is bound last, after fonts and tints are applied.
                holder.bind(current)
            }
        }
    }
}
