/*
 * Feeds a section's navigation destinations into a RecyclerView, one row per destination. The list
 * is copied once at construction. Each bind wraps the row in WrapViewInConfiguration so its text
 * and icon follow state updates. The bind also routes clicks to the destination's target and then
 * hands the holder to the theming function supplied by the owning module.
 */
package com.velrotor.hybrid.module.profile

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.core.view.isGone
import androidx.lifecycle.Lifecycle
import androidx.recyclerview.widget.RecyclerView

import com.velrotor.core.Core
import com.velrotor.core.Navigation
import com.velrotor.hybrid.NativeMapper
import com.velrotor.hybrid.R
import com.velrotor.hybrid.ui.WrapViewInConfiguration

import kotlin.reflect.KFunction1

class ProfileOptionSectionListAdapter(
    navigation: Navigation,
    private val lifecycle: Lifecycle?,
    private val applyTheme: KFunction1<ProfileSectionOptionItemViewHolder, Unit>
) : RecyclerView.Adapter<ProfileSectionOptionItemViewHolder>() {

    private val profileOptionItems = mutableListOf<Navigation.Destination>()
    /**
     * Set from the parent in onCreateViewHolder; reading it before the first holder is created
     * throws UninitializedPropertyAccessException.
     */
    lateinit var context: Context

    init {
        setDestinationsInAdapter(navigation.destinations)
    }

    private fun setDestinationsInAdapter(destinations: List<Navigation.Destination>) {
        // Clearing first makes a repeat call replace the items rather than append to them.
        profileOptionItems.clear()

        destinations.forEach {
            profileOptionItems.add(it)
        }
    }

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): ProfileSectionOptionItemViewHolder {

        context = parent.context

        val view = LayoutInflater.from(context).inflate(
            R.layout.profile_menu_section_option_item,
            parent,
            false
        )

        val viewHolder = ProfileSectionOptionItemViewHolder(view)
        return viewHolder
    }

    override fun getItemCount() = profileOptionItems.size

    override fun onBindViewHolder(
        holder: ProfileSectionOptionItemViewHolder,
        position: Int
    ) {
        val destination = profileOptionItems[position]

        WrapViewInConfiguration(
            view = holder.rootView,
            navigationItem = destination,
            lifecycle = lifecycle
        ).setCustomUpdateState { state ->
            holder.header.text = state.text
            // Both branches are needed because holders are recycled: a row without an icon must
            // hide one left from an earlier binding, and a row with one must make it visible
            // again.
            if (state.icon != null) {
                holder.icon.setImageResource(NativeMapper.getIcon(state.icon))
                holder.icon.visibility = View.VISIBLE
            } else {
                holder.icon.isGone = true
            }
        }

        // The listener is replaced on every bind, so a recycled row navigates to its current
        // destination.
        holder.rootView.setOnClickListener {
            Core.applicationCore.navigateTo(destination.target)
        }

        applyTheme(holder)
    }

}
