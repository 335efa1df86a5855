/*
 * Feeds navigation destinations to a RecyclerView as icon buttons tinted by colour. Destinations
 * are copied into an internal list at construction and on each updateItems call, and updateItems
 * also forces a full rebind. The context is captured in onCreateViewHolder, so binding relies on a
 * holder having been created first. Each bound button navigates to its destination's target when
 * clicked.
 */
package com.velrotor.hybrid.module

import android.content.Context
import android.view.Gravity
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.lifecycle.Lifecycle
import androidx.recyclerview.widget.RecyclerView
import com.velrotor.core.Core
import com.velrotor.core.Navigation
import com.velrotor.hybrid.NativeMapper
import com.velrotor.hybrid.R

class NavigationModuleListAdapter constructor(navigation: Navigation, private val lifecycle: Lifecycle?, private val containerId: String) :
    RecyclerView.Adapter<NavigationModuleItemViewHolder>() {
    private val topBarRightNavigationItems = mutableListOf<Navigation.Destination>()
    /**
     * Set only in onCreateViewHolder. Reading it before then throws.
     */
    lateinit var context: Context

    init {
        setDestinationsInAdapter(navigation.destinations);
    }

    private fun setDestinationsInAdapter(destinations: List<Navigation.Destination>) {
        // Clearing and then copying replaces the old list. Later changes to the caller's list do
        // not reach the adapter.
        topBarRightNavigationItems.clear()
        for (item in destinations) {
            topBarRightNavigationItems.add(item);
        }
    }

    fun updateItems(destinations: List<Navigation.Destination>) {
        setDestinationsInAdapter(destinations);
        // A full refresh, because the whole list may have changed.
        notifyDataSetChanged()
    }


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): NavigationModuleItemViewHolder {
        context = parent.context
        val view = LayoutInflater.from(context)
            .inflate(R.layout.navigation_bar_top_navigation_item, parent, false)
        return NavigationModuleItemViewHolder(view)
    }

    override fun getItemCount(): Int {
        return topBarRightNavigationItems.size
    }

    override fun onBindViewHolder(holder: NavigationModuleItemViewHolder, position: Int) {
        val item = topBarRightNavigationItems[position]
        // Only the DEFAULT state is shown, whatever state the destination is in.
        val state = item.getState(Navigation.StateType.DEFAULT)
        val backgroundColor: String? = state.extras["BackgroundColor"] as String?
        if (backgroundColor != null && backgroundColor.isNotBlank()) {
            // mutate() lets this button's background be tinted without changing other views that
            // share the same drawable. A null or blank colour clears any earlier tint left over
            // from a recycled holder.
            holder.button.background.mutate().setTint(NativeMapper.getColor(backgroundColor))
        } else {
            holder.button.background.mutate().setTintList(null)
        }
        val drawable = context.resources.getDrawable(
            NativeMapper.getIcon(state.icon),
            context.resources.newTheme()
        ).mutate()
        drawable.setTint(NativeMapper.getColor(state.color))
        holder.button.setImageDrawable(drawable)
        holder.rootView.foregroundGravity = (Gravity.CENTER_HORIZONTAL or Gravity.END)

        holder.button.setOnClickListener {
            // Each bind sets a new listener, so a recycled holder navigates to its current item's
            // target.
            Core.applicationCore.navigateTo(item.target)
        }
    }
}
