/*
 * Draws one region picker row from the state of the first navigation destination in its
 * configuration. The row's layout is inflated into the module itself. On attach, the layout is
 * bound to that destination's state, so every state update recolours the background, title, icon
 * and both buttons, and a tap navigates to the destination. applyTheme sets negative side margins
 * so the background reaches past the container's inset.
 */
package com.velrotor.hybrid.module.regionpicker

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import androidx.lifecycle.Lifecycle
import com.velrotor.core.ApplicationCoreModuleContainerUXInterface
import com.velrotor.core.ConfigurationAccessor
import com.velrotor.core.Core
import com.velrotor.core.util.ThemePadding
import com.velrotor.hybrid.Module
import com.velrotor.hybrid.NativeMapper
import com.velrotor.hybrid.R
import com.velrotor.hybrid.ScreenUtility
import com.velrotor.hybrid.applyDrawableColorTheme
import com.velrotor.hybrid.applyFontColor
import com.velrotor.hybrid.ui.WrapViewInConfiguration

/**
 * Region picker item styled from the state of the first navigation destination,
 * navigating to that destination when clicked.
 */
class RegionPickerItemModule(container: ApplicationCoreModuleContainerUXInterface, moduleId: String, context: Context, lifecycle: Lifecycle) :
    Module(container, moduleId, context, lifecycle) {
    companion object {
        const val MODULE_TYPE = "RegionPickerItem"
    }

    /**
     * Inflating with this module as root attaches the layout as its child, so the lookups below
     * search inside this module.
     */
    private val layout = View.inflate(context, R.layout.region_picker_item, this)
    private val backgroundView = layout.findViewById<View>(R.id.region_picker_item_background)
    private val iconView = layout.findViewById<ImageView>(R.id.region_picker_icon)
    private val titleView = layout.findViewById<TextView>(R.id.region_picker_text)
    private val favoriteButton = layout.findViewById<ImageButton>(R.id.region_picker_favorite_button)
    private val notificationsButton = layout.findViewById<ImageButton>(R.id.region_picker_notifications_button)

    override fun attached() {

        // The cast throws if the module isn't a ConfigurationAccessor, and first() throws if the
        // destination list is empty.
        val destination = (module as ConfigurationAccessor).getNavigation().destinations.first()
        // The block runs on each state update of the destination, so the colours follow that state
        // rather than this module's own.
        WrapViewInConfiguration(layout, destination, lifecycle).setCustomUpdateState { state ->
            val backgroundColor = NativeMapper.getColor(state.extras["BackgroundColor"] as String?)
            backgroundView!!.setBackgroundColor(backgroundColor)

            titleView!!.text = state.text
            // The single state colour is used for the text and all three drawables, so they always
            // match.
            titleView!!.applyFontColor(state.color)
            iconView!!.applyDrawableColorTheme(state.color)
            favoriteButton!!.applyDrawableColorTheme(state.color)
            notificationsButton!!.applyDrawableColorTheme(state.color)
        }
        layout.setOnClickListener {
            // The destination target is placed inside the quoted path of an application navigation
            // command.
            val navigateBlock = "Application:popAndNavigateTo(path='${destination.target}')"
            Core.applicationCore.navigateTo(navigateBlock)
        }

        // The base attach runs only after the state binding and click handler are in place.
        super.attached()
    }

    override fun applyTheme() {
        super.applyTheme()

        val containerMargin = ScreenUtility.dpToPx(module.getThemeMargin(ThemePadding.CONTAINER_MODULE))
        (backgroundView!!.layoutParams as ViewGroup.MarginLayoutParams).apply {
            // The negative margin equals the container margin in pixels, so the background spans
            // the inset. For example, 16 dp at density 2 gives -32 px on each side.
            marginStart = -containerMargin
            marginEnd = -containerMargin
        }
    }
}
