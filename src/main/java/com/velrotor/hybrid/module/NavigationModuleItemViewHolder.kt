/*
 * Holds an item's root view and its image button so that binding need not look them up again. A
 * layout without the button id throws here.
 */
package com.velrotor.hybrid.module

import android.view.View
import android.widget.ImageButton
import androidx.recyclerview.widget.RecyclerView
import com.velrotor.hybrid.R

class NavigationModuleItemViewHolder(view: View) : RecyclerView.ViewHolder(view) {
    val rootView: View
    val button: ImageButton

    init {
        rootView = view
        button = view.findViewById(R.id.actionbar_righthand_item_button)!!
    }
}
