/*
 * Wraps a RecyclerView row and looks up its module_view FrameLayout once. Construction throws if
 * the row layout lacks that view.
 */
package com.velrotor.hybrid.module

import android.view.View
import android.widget.FrameLayout
import androidx.recyclerview.widget.RecyclerView
import com.velrotor.hybrid.R

class ModuleViewHolder(
    val rootView: View
) : RecyclerView.ViewHolder(rootView) {
    val moduleView: FrameLayout = rootView.findViewById(R.id.module_view)!!
}
