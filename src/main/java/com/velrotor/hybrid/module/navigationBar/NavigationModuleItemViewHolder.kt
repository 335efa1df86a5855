/*
 * Holds the root view and image button of one navigation item row.
 */
package com.velrotor.hybrid.module.navigationBar

import android.view.View
import android.widget.ImageButton
import androidx.recyclerview.widget.RecyclerView
import com.velrotor.hybrid.R

internal class NavigationModuleItemViewHolder(view: View) : RecyclerView.ViewHolder(view) {

    val rootView: View = view

    /**
     * This throws if the inflated layout lacks this id.
     */
    val button: ImageButton = view.findViewById(R.id.actionbar_righthand_item_button)!!
}
