/*
 * Shows a list of consent groups, each row with a switch, a header, an optional subheader and an
 * optional icon, and writes every switch change back into the bound item's checked flag.
 * applyTheme must be called before the RecyclerView creates its first row, because
 * onCreateViewHolder hands the stored theme to each holder with a non-null assertion. Each row is
 * colored from one of three theme states: forcedActive when its switch is disabled, activeState
 * when checked, and inactiveState otherwise. Every bound holder is also appended to views.
 */
package com.velrotor.hybrid.module.consent

import android.content.Context
import android.content.res.ColorStateList
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.materialswitch.MaterialSwitch
import com.velrotor.core.ConsentGroupItem
import com.velrotor.hybrid.NativeMapper
import com.velrotor.hybrid.R
import com.velrotor.hybrid.applyBodyAndStroke
import com.velrotor.hybrid.applyFontTheme
import com.velrotor.hybrid.applyTintTheme

class ConsentGroupsAdapter(val context: Context) : RecyclerView.Adapter<ConsentGroupsAdapter.ConsentViewHolder>() {

    private val inflater: LayoutInflater = LayoutInflater.from(context)
    private var consentGroupsList: List<ConsentGroupItem> = listOf()
    private val consentGroupViews: MutableList<ConsentViewHolder> = mutableListOf()
    /**
     * Stays null until applyTheme runs; onCreateViewHolder throws if a row is created before then.
     */
    private var statesTheme: ConsentGroupItemStates? = null

    val items: List<ConsentGroupItem>
        get() = consentGroupsList
    val views: List<ConsentViewHolder>
        get() = consentGroupViews

    /**
     * Replaces the whole list and rebinds every visible row, with no per-item diffing.
     */
    fun setItems(newListOfItems: List<ConsentGroupItem>) {
        consentGroupsList = newListOfItems
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ConsentViewHolder {
        val view = inflater.inflate(R.layout.consent_group_item, parent, false)
        // The holder keeps this theme for its lifetime, so a later applyTheme only affects holders
        // created afterwards.
        return ConsentViewHolder(view, statesTheme!!)
    }

    override fun onBindViewHolder(holder: ConsentViewHolder, position: Int) {
        holder.bind(consentGroupsList[position])
        // Appended on every bind, so the list only grows and holds a recycled holder once per
        // bind, possibly several times.
        consentGroupViews.add(holder)
    }

    override fun getItemCount(): Int {
        return consentGroupsList.size
    }

    fun applyTheme(states: ConsentGroupItemStates) {
        statesTheme = states
    }

    class ConsentViewHolder(
        itemView: View,
        private val statesTheme: ConsentGroupItemStates
    ) : RecyclerView.ViewHolder(itemView) {

        private val layout: ConstraintLayout
        private val consentGroupSwitch: MaterialSwitch
        private val headerView: TextView
        private val subHeaderView: TextView
        private val iconView: ImageView

        fun bind(item: ConsentGroupItem) {
            // Drop the listener of a previously bound item so it is not updated by the reset below
            consentGroupSwitch.setOnCheckedChangeListener(null)
            // The state is set while no listener is attached, so these writes do not reach the new
            // item; isEnabled must be set before applySwitchTheme, which branches on it.
            consentGroupSwitch.isChecked = item.checked
            consentGroupSwitch.isEnabled = item.enabled
            applySwitchTheme()

            headerView.text = item.groupName
            if (item.groupHelptitle.isNotBlank()) {
                subHeaderView.text = item.groupHelptitle
                subHeaderView.visibility = View.VISIBLE
            } else {
                subHeaderView.visibility = View.GONE
            }

            if (item.groupIconId.isNotBlank()) {
                val icon = NativeMapper.getIcon(item.groupIconId)
                iconView.setImageResource(icon)
                iconView.visibility = View.VISIBLE
            } else {
                iconView.visibility = View.GONE
            }

            // A tap anywhere on the row toggles an enabled switch; the toggle fires the checked
            // listener below, which updates the item and the colors.
            layout.setOnClickListener {
                if (consentGroupSwitch.isEnabled) {
                    consentGroupSwitch.isChecked = !consentGroupSwitch.isChecked
                }
            }
            // Writes straight into the item object, so the change is visible through items without
            // any copy or callback.
            consentGroupSwitch.setOnCheckedChangeListener { _, isChecked ->
                item.checked = isChecked
                updateSelectionState()
            }
            // Colors the row for its initial state, since setting isChecked above ran with no
            // listener attached.
            updateSelectionState()
        }

        /**
         * Posts to the main looper so the change runs after the current main-thread work; because
         * isChecked is set directly, this also checks a disabled switch, and the checked listener
         * then sets item.checked and recolors the row.
         */
        fun forceTrue() {
            Handler(Looper.getMainLooper()).post(object : Runnable {
                override fun run() {
                    consentGroupSwitch.isChecked = true
                }
            })
        }

        private fun updateSelectionState() {
            // Disabled wins over checked, so a disabled and checked switch gets forcedActive
            // colors.
            when {
                !consentGroupSwitch.isEnabled -> applyColors(statesTheme.forcedActive)
                consentGroupSwitch.isChecked -> applyColors(statesTheme.activeState)
                else -> applyColors(statesTheme.inactiveState)
            }
        }

        private fun applyColors(state: ConsentGroupItemStateTheme) {
            iconView.applyTintTheme(state.iconColor)
            layout.applyBodyAndStroke(state.backgroundColors.body, state.backgroundColors.stroke)
            headerView.applyFontTheme(state.headerFont)
            subHeaderView.applyFontTheme(state.subHeaderFont)
        }

        /**
         * When enabled, each ColorStateList pairs the unchecked state (a negated attribute matches
         * its absence) with inactiveState colors and the checked state with activeState colors;
         * when disabled, only the not-enabled state is mapped, to forcedActive colors.
         */
        private fun applySwitchTheme() {
            if (consentGroupSwitch.isEnabled) {
                val stateArrays = arrayOf(
                    intArrayOf(-android.R.attr.state_checked),
                    intArrayOf(android.R.attr.state_checked)
                )
                consentGroupSwitch.trackTintList = ColorStateList(
                    stateArrays,
                    intArrayOf(
                        NativeMapper.getColor(statesTheme.inactiveState.switchTrackColors.body),
                        NativeMapper.getColor(statesTheme.activeState.switchTrackColors.body)
                    )
                )
                consentGroupSwitch.trackDecorationTintList = ColorStateList(
                    stateArrays,
                    intArrayOf(
                        NativeMapper.getColor(statesTheme.inactiveState.switchTrackColors.stroke),
                        NativeMapper.getColor(statesTheme.activeState.switchTrackColors.stroke)
                    )
                )
                consentGroupSwitch.thumbTintList = ColorStateList(
                    stateArrays,
                    intArrayOf(
                        NativeMapper.getColor(statesTheme.inactiveState.switchThumbColor),
                        NativeMapper.getColor(statesTheme.activeState.switchThumbColor)
                    )
                )
            } else {
                val stateArrays = arrayOf(
                    intArrayOf(-android.R.attr.state_enabled),
                )
                consentGroupSwitch.trackTintList = ColorStateList(
                    stateArrays,
                    intArrayOf(NativeMapper.getColor(statesTheme.forcedActive.switchTrackColors.body))
                )
                consentGroupSwitch.trackDecorationTintList = ColorStateList(
                    stateArrays,
                    intArrayOf(NativeMapper.getColor(statesTheme.forcedActive.switchTrackColors.stroke))
                )
                consentGroupSwitch.thumbTintList = ColorStateList(
                    stateArrays,
                    intArrayOf(NativeMapper.getColor(statesTheme.forcedActive.switchThumbColor))
                )
            }
        }

        init {
            // The casts throw if the inflated layout lacks any of these ids or a view has another
            // type.
            layout = itemView.findViewById<View>(R.id.consent_group_layout) as ConstraintLayout
            consentGroupSwitch = (itemView.findViewById<View>(R.id.consent_group_switch) as MaterialSwitch)
            headerView = (itemView.findViewById<View>(R.id.consent_group_header) as TextView)
            subHeaderView = (itemView.findViewById<View>(R.id.consent_group_subheader) as TextView)
            iconView = (itemView.findViewById<View>(R.id.consent_group_icon) as ImageView)
        }
    }

}
