/*
 * Shows a placeholder made of an optional text and an optional icon, both read from the module's
 * configuration when it is attached. The view changes are posted to the main thread rather than
 * made inline. A blank value hides its view. applyTheme styles the text font and tints the icon
 * drawable.
 */
package com.velrotor.hybrid.module

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.lifecycle.Lifecycle
import com.velrotor.core.ApplicationCoreModuleContainerUXInterface
import com.velrotor.core.ConfigurationAccessor
import com.velrotor.core.util.ThemeColor
import com.velrotor.core.util.ThemeFont
import com.velrotor.hybrid.Module
import com.velrotor.hybrid.NativeMapper
import com.velrotor.hybrid.R
import com.velrotor.hybrid.applyDrawableColorTheme
import com.velrotor.hybrid.applyFontTheme

class EmptyLayoutModule(
    container: ApplicationCoreModuleContainerUXInterface,
    moduleId: String,
    context: Context,
    lifecycle: Lifecycle
) : Module(container, moduleId, context, lifecycle) {

    private val layout = inflate(context, R.layout.empty_module, this)

    private val iconView = layout.findViewById<ImageView>(R.id.empty_module_icon)
    private val textView = layout.findViewById<TextView>(R.id.empty_module_text)

    override fun themeProperties(): List<String> =
        listOf(
            ThemeColor.CONTENT_ELEMENT,
            ThemeFont.MODULE_CONTENT_BODY,
            ThemeColor.CONTENT_HEADER
        ).map { it.key }

    override fun attached() {
        val textProperty = (module as ConfigurationAccessor).getPropertyString("text")
        val iconProperty = (module as ConfigurationAccessor).getPropertyString("icon")
        // The property reads happen at once, but the view updates are queued on the main looper,
        // so super.attached can run before the text and icon are set.
        Handler(Looper.getMainLooper()).post {
            if (textProperty.isNotBlank()) {
                textView!!.text = textProperty
                textView!!.visibility = View.VISIBLE
            } else {
                textView!!.visibility = View.GONE
            }
            if (iconProperty.isNotBlank()) {
                // The icon name is turned into a drawable resource by NativeMapper before it is
                // set.
                iconView!!.setImageResource(NativeMapper.getIcon(iconProperty))
                iconView!!.visibility = View.VISIBLE
            } else {
                iconView!!.visibility = View.GONE
            }
        }

        super.attached()
    }

    override fun applyTheme() {
        super.applyTheme()
        val font = module.getThemeFont(ThemeFont.MODULE_CONTENT_BODY, ThemeColor.CONTENT_HEADER)
        textView!!.applyFontTheme(font)
        val color = module.getThemeColor(ThemeColor.CONTENT_ELEMENT)
        // The content element color is applied to the icon's drawable, so a later setImageResource
        // from the posted block would need the theme to be applied again.
        iconView!!.applyDrawableColorTheme(color)
    }

    companion object {
        const val MODULE_TYPE = "EmptyLayout"
    }
}
