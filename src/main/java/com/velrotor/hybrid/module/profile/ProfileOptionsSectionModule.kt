/*
 * Shows a titled list of profile options built from the navigation registered under this module's
 * id. On attach it sets the header from the Section property, builds the navigation and installs a
 * ProfileOptionSectionListAdapter. It passes applyItemOptionTheme to the adapter so each row is
 * styled as it binds. Theme keys are declared as fields and listed in themeProperties. applyTheme
 * only colors the list background, while row styling goes through that callback.
 */
package com.velrotor.hybrid.module.profile

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.Lifecycle
import androidx.recyclerview.widget.RecyclerView

import com.velrotor.core.ApplicationCoreModuleContainerUXInterface
import com.velrotor.core.Core
import com.velrotor.core.Navigation
import com.velrotor.core.util.ThemeColor
import com.velrotor.hybrid.Module
import com.velrotor.hybrid.R
import com.velrotor.hybrid.applyBackgroundTheme
import com.velrotor.hybrid.applyColorFilterTheme
import com.velrotor.hybrid.applyDrawableColorTheme
import com.velrotor.hybrid.applyFontTheme

class ProfileOptionsSectionModule(
    containerPage: ApplicationCoreModuleContainerUXInterface,
    moduleId: String,
    context: Context,
    lifecycle: Lifecycle?
) : Module(containerPage, moduleId, context, lifecycle) {

    /**
     * With this as root, inflate attaches the section layout to the module; the !! lookups below
     * require each id to be present, or construction throws a NullPointerException.
     */
    private val sectionView = View.inflate(
        context,
        R.layout.profile_menu_section,
        this
    )

    private val sectionLayout: ConstraintLayout =
        sectionView.findViewById(R.id.profil_options_section)!!

    private val optionsHolder: RecyclerView = sectionLayout.findViewById(R.id.status_vertical_layout)!!

    private val sectionHeader: TextView = sectionLayout.findViewById(R.id.profile_section_header)!!

    private val moduleBackgroundColor = "module_background_color"

    private val sectionTitleFont = "menu_h3"
    private val sectionTitleColor = "content_color_tertiary"
    private val itemTitleFont = "menu_item"
    private val itemElementDefaultColor = "content_element_color"

    private val notificationFont = "menu_h4"
    private val notificationFontColor = "content_element_accent_color"

    private val selectionFontColor = "content_inactive_element"

    private val brandColor = "brandColor_primary"

    override fun themeProperties() = listOf(
        moduleBackgroundColor,
        sectionTitleFont,
        sectionTitleColor,
        itemTitleFont,
        itemElementDefaultColor,
        notificationFont,
        notificationFontColor,
        selectionFontColor,
        brandColor
    )

    override fun applyTheme() {
        super.applyTheme()

        optionsHolder.applyBackgroundTheme(
            module.getThemeColor(ThemeColor.CARD_BACKGROUND)
        )
    }

    /**
     * Called by the adapter for every bound row. The icon and chevron take the default element
     * color, the header uses the item font in that color, and the selection text uses the item
     * font in the inactive color.
     */
    fun applyItemOptionTheme(option: ProfileSectionOptionItemViewHolder) {
        option.icon.applyColorFilterTheme(module.getThemeColor(itemElementDefaultColor))
        option.header.applyFontTheme(module.getThemeFont(itemTitleFont, itemElementDefaultColor))
        option.selection.applyFontTheme(module.getThemeFont(itemTitleFont, selectionFontColor))
        option.chevron.applyDrawableColorTheme(module.getThemeColor(itemElementDefaultColor))
    }

    override fun attached() {
        val sectionNavigation = createNavigationForSection()

        // Without a Section property the header is empty.
        sectionHeader.text = module.getPropertyString("Section", "")

        optionsHolder.adapter =
            ProfileOptionSectionListAdapter(
                sectionNavigation,
                lifecycle,
                this::applyItemOptionTheme
            )

        super.attached()
    }

    /**
     * When no navigation is registered for moduleId, an empty Navigation is used, so the adapter
     * shows zero rows instead of failing.
     */
    private fun createNavigationForSection(): Navigation {
        return Core.applicationCore.navigationForId(moduleId)
            ?: Navigation(emptyList<Navigation.Destination>())
    }

    override fun defaultHeight() = ViewGroup.LayoutParams.WRAP_CONTENT
}
