/*
 * Lists a navigation's destinations as image buttons. The constructor copies the destinations.
 * Each row is inflated from the item layout, and binding passes the row and its destination to
 * WrapViewInConfiguration. Its update callback sets the button's icon, tints and click handler.
 * Clicking a button asks the application core to navigate to that destination's target.
 */
package com.velrotor.hybrid.module.navigationBar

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
import com.velrotor.hybrid.ui.WrapViewInConfiguration

/**
 * Adapter showing the destinations of a navigation as buttons in the top bar
 */
internal class NavigationModuleListAdapter(
    navigation: Navigation,
    private val lifecycle: Lifecycle?,
    private val containerId: String
) : RecyclerView.Adapter<NavigationModuleItemViewHolder>() {

    /**
     * Filled once from the constructor and not changed afterwards, so the item count stays fixed.
     */
    private var topBarRightNavigationItems: MutableList<Navigation.Destination> = mutableListOf()

    init {
        setDestinationsInAdapter(navigation.destinations)
    }

    private fun setDestinationsInAdapter(items: List<Navigation.Destination>) {
        // Clearing first means a repeated call replaces the items rather than adding to them.
        topBarRightNavigationItems.clear()
        items.forEach { item ->
            topBarRightNavigationItems.add(item)
        }
    }

    /**
     * Set from the parent in each onCreateViewHolder call, so it is uninitialised until the first
     * row is created.
     */
    lateinit var context: Context

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): NavigationModuleItemViewHolder {
        context = parent.context
        val view =
            LayoutInflater.from(context)
                .inflate(
                    R.layout.navigation_bar_top_navigation_item,
                    parent,
                    false
                )
        return NavigationModuleItemViewHolder(view)
    }

    override fun getItemCount(): Int = topBarRightNavigationItems.size

    override fun onBindViewHolder(holder: NavigationModuleItemViewHolder, position: Int) {
        val destination = topBarRightNavigationItems[position]
        // Binding does not style the button directly. It registers a callback that receives an
        // info object for this destination and styles the row from it.
        WrapViewInConfiguration(
            holder.rootView,
            destination,
            lifecycle
        )
            .setCustomUpdateState { info ->
                val backgroundColor =
                    info.extras["BackgroundColor"] as String? // Optional background color from data content.
                if (!backgroundColor.isNullOrBlank()) {
                    // mutate() gives this button its own drawable state, so tinting one row leaves
                    // other drawables that share the resource unchanged.
                    holder.button.background.mutate().setTint(NativeMapper.getColor(backgroundColor))
                } else {
                    // A missing or blank colour clears the tint, so a recycled row drops the
                    // previous destination's background colour.
                    holder.button.background.mutate().setTintList(null)
                }
                holder.button.setImageResource(NativeMapper.getIcon(info.icon))
                // The icon is tinted only when the info carries a colour name.
                info.color?.let { colorName ->
                    val textColor = NativeMapper.getColor(colorName)
                    (holder.button).drawable.mutate().setTint(textColor)
                }
                holder.rootView.setForegroundGravity(Gravity.END)
                // The listener captures this bind's destination, so rebinding a recycled row
                // points it at the new target.
                holder.button.setOnClickListener {
                    Core.applicationCore.navigateTo(destination.target)
                }
            }
    }
}
