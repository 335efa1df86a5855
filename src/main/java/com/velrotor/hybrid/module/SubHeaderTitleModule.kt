/*
 * Shows one header line taken from the "header" property, with a wrapping height, styled with the
 * MENU_H3 font and the CONTENT_ELEMENT color. themeProperties lists the keys of exactly those two
 * theme entries. Text is set before the base attach, and the base theme is applied before the
 * title's font.
 */
package com.velrotor.hybrid.module

import android.content.Context
import android.view.ViewGroup
import android.widget.TextView
import androidx.lifecycle.Lifecycle
import com.velrotor.core.ApplicationCoreModuleContainerUXInterface
import com.velrotor.core.util.ThemeColor
import com.velrotor.core.util.ThemeFont
import com.velrotor.hybrid.Module
import com.velrotor.hybrid.R
import com.velrotor.hybrid.applyFontTheme

class SubHeaderTitleModule(
    container: ApplicationCoreModuleContainerUXInterface,
    moduleId: String,
    context: Context,
    lifecycle: Lifecycle
) : Module(container, moduleId, context, lifecycle) {

    companion object {
        const val MODULE_TYPE = "SubHeader"
    }

    private val layout = inflate(context, R.layout.subheader_title, this)
    private val titleView = layout.findViewById<TextView>(R.id.subHeader_title_view)

    override fun themeProperties(): List<String> = listOf(ThemeFont.MENU_H3, ThemeColor.CONTENT_ELEMENT).map { it.key }

    override fun defaultHeight(): Int = ViewGroup.LayoutParams.WRAP_CONTENT

    override fun attached() {
        titleView!!.text = module.getPropertyString("header")
        super.attached()
    }

    /**
     * The base theme runs first, then the title gets the font and color.
     */
    override fun applyTheme() {
        super.applyTheme()
        titleView!!.applyFontTheme(module.getThemeFont(ThemeFont.MENU_H3, ThemeColor.CONTENT_ELEMENT))
    }
}
