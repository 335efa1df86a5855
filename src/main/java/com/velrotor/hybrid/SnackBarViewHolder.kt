/*
 * Inflates the snackbar layout without a parent and looks up its background, header, description,
 * button and icon views once, so callers can fill and style them directly.
 */
package com.velrotor.hybrid

import android.content.Context
import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout

class SnackBarViewHolder(context: Context) {
    val rootView: View = View.inflate(context, R.layout.snackbar_layout, null)
    /**
     * Each lookup is forced non-null, so construction throws if the inflated layout lacks any of
     * these IDs.
     */
    val background: ConstraintLayout = rootView.findViewById(R.id.snackbar_message_layout)!!
    val headerView: TextView = rootView.findViewById(R.id.snackbar_header)!!
    val descriptionView: TextView = rootView.findViewById(R.id.snackbar_description)!!
    val buttonView: ImageButton = rootView.findViewById(R.id.snackbar_button)!!
    val iconView: ImageView = rootView.findViewById(R.id.snackbar_icon)!!
}
