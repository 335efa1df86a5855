/*
 * Shows a confirmation screen with an optional close button, an optional icon, a header and an
 * optional sub-header, all filled from the module's configuration properties when it is attached.
 * The close button, when enabled, sends a pop request to the application core. Blank icon or
 * sub-header values hide those views instead of showing empty space. applyTheme later styles each
 * view with fonts and colors read from the theme.
 */
package com.velrotor.hybrid.module

import android.content.Context
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.lifecycle.Lifecycle
import com.velrotor.core.ApplicationCoreModuleContainerUXInterface
import com.velrotor.core.ConfigurationAccessor
import com.velrotor.core.Core
import com.velrotor.core.util.ThemeColor
import com.velrotor.core.util.ThemeFont
import com.velrotor.hybrid.Module
import com.velrotor.hybrid.NativeMapper
import com.velrotor.hybrid.R
import com.velrotor.hybrid.applyBackgroundTheme
import com.velrotor.hybrid.applyColorFilterTheme
import com.velrotor.hybrid.applyFontTheme

class ConfirmationModule(
    container: ApplicationCoreModuleContainerUXInterface,
    moduleId: String,
    context: Context,
    lifecycle: Lifecycle
) : Module(container, moduleId, context, lifecycle) {

    private val layout = inflate(context, R.layout.confirmation_module_layout, this)

    private val closeButton = layout.findViewById<Button>(R.id.confirmation_close_button)
    private val iconView = layout.findViewById<ImageView>(R.id.confirmation_icon)
    private val headerView = layout.findViewById<TextView>(R.id.confirmation_header_text)
    private val subHeaderView = layout.findViewById<TextView>(R.id.confirmation_subheader_text)

    override fun themeProperties(): List<String> = listOf(
        ThemeFont.MODULE_CONTENT_H3,
        ThemeFont.MODULE_CONTENT_BODY,
        ThemeColor.CONTENT_HEADER,
        ThemeColor.CONTENT_ELEMENT,
        ThemeFont.BUTTON_LARGE,
        ThemeFont.BUTTON_SMALL,
        ThemeColor.CONTENT_SECONDARY
    ).map { it.key }

    override fun attached() {
        // The module is cast to ConfigurationAccessor for every property read; if it does not
        // implement that interface the cast throws.
        val hasCloseButton = (module as ConfigurationAccessor).getPropertyBoolean("hasCloseButton")
        if (hasCloseButton) {
            // Tapping close asks the application core to pop the current screen.
            closeButton!!.setOnClickListener { Core.applicationCore.navigateTo("Application:pop()") }
            closeButton!!.visibility = View.VISIBLE
        } else {
            closeButton!!.visibility = View.GONE
        }

        val icon = (module as ConfigurationAccessor).getPropertyString("iconId")
        // A blank icon id hides the icon view completely instead of loading a resource.
        if (icon.isNotBlank()) {
            iconView!!.setImageResource(NativeMapper.getIcon(icon))
            iconView!!.visibility = View.VISIBLE
        } else {
            iconView!!.visibility = View.GONE
        }

        val header = (module as ConfigurationAccessor).getPropertyString("header")
        // The header is assigned even when blank, so its view stays visible and may show empty
        // text.
        headerView!!.text = header

        val subHeader = (module as ConfigurationAccessor).getPropertyString("subHeader")
        // The sub-header is hidden when blank, so the header is the only text line left.
        if (subHeader.isNotBlank()) {
            subHeaderView!!.text = subHeader
            subHeaderView!!.visibility = View.VISIBLE
        } else {
            subHeaderView!!.visibility = View.GONE
        }

        super.attached()
    }

    override fun applyTheme() {
        super.applyTheme()
        // The close button takes its font from the small button style colored with the error
        // color, and its background from the module background color.
        closeButton!!.applyFontTheme(module.getThemeFont(ThemeFont.BUTTON_SMALL, ThemeColor.ERROR_PRIMARY))
        closeButton!!.applyBackgroundTheme(module.getThemeColor(ThemeColor.MODULE_BACKGROUND))
        headerView!!.applyFontTheme(module.getThemeFont(ThemeFont.MODULE_CONTENT_H3, ThemeColor.CONTENT_ELEMENT))
        subHeaderView!!.applyFontTheme(module.getThemeFont(ThemeFont.MODULE_CONTENT_BODY, ThemeColor.CONTENT_SECONDARY))
        // The icon is recolored through a color filter, so its own colors are replaced by the
        // content element color.
        iconView!!.applyColorFilterTheme(module.getThemeColor(ThemeColor.CONTENT_ELEMENT))
    }

    companion object {
        const val MODULE_TYPE = "Confirmation"
    }
}
