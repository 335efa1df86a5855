/*
 * Holds the four views of one option row, looked up once when the holder is created so binding and
 * theming can reach them directly.
 */
package com.velrotor.hybrid.module.profile

import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.velrotor.hybrid.R

class ProfileSectionOptionItemViewHolder(view: View) : RecyclerView.ViewHolder(view) {
    val rootView = view

    /**
     * The ids must exist in the row layout the adapter inflates, or creating the holder throws.
     */
    var icon: ImageView = view.findViewById(R.id.profile_option_icon)!!
    var header: TextView = view.findViewById(R.id.profile_option_header)!!
    var selection: TextView = view.findViewById(R.id.profile_option_selection)!!
    var chevron: ImageView = view.findViewById(R.id.profile_option_chevron)!!

}
