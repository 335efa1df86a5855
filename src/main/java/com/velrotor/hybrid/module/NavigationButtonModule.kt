/*
 * A button that shows optional text and an icon from its properties and navigates to its
 * "NavigationPoint" when tapped. The layout is inflated and its views are looked up when the
 * module is built. attached() reads the properties, queues the text and icon updates on the main
 * thread, wires the click and then calls super.attached(). applyTheme styles the label with the
 * medium button font and content-element colour, and the button with the card background colour.
 */
package com.velrotor.hybrid.module

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.Lifecycle
import com.velrotor.core.ApplicationCoreModuleContainerUXInterface
import com.velrotor.core.Core
import com.velrotor.core.util.ThemeColor
import com.velrotor.core.util.ThemeFont
import com.velrotor.hybrid.Module
import com.velrotor.hybrid.NativeMapper
import com.velrotor.hybrid.R
import com.velrotor.hybrid.applyBackgroundTheme
import com.velrotor.hybrid.applyFontTheme

class NavigationButtonModule(
    container: ApplicationCoreModuleContainerUXInterface,
    moduleId: String,
    context: Context,
    lifecycle: Lifecycle?
) : Module(container, moduleId, context, lifecycle) {

    companion object {
        /**
         * ModuleFactory matches this string to build this module.
         */
        const val MODULE_TYPE = "NavigationButton"
    }

    private val moduleView: View = inflate(context, R.layout.navigation_button, this)

    private val holder: ConstraintLayout = moduleView.findViewById(R.id.navigation_button_holder)!!
    private val button: ConstraintLayout = moduleView.findViewById(R.id.navigation_button_item)!!
    private val textView: TextView = moduleView.findViewById(R.id.navigation_button_text)!!
    private val iconView: ImageView = moduleView.findViewById(R.id.navigation_button_icon)!!

    override fun themeProperties(): List<String> = listOf(ThemeFont.BUTTON_MEDIUM, ThemeColor.CONTENT_ELEMENT).map { it.key }

    override fun attached() {
        val text = module.getPropertyString("Text")
        val icon = module.getPropertyString("Icon")
        val navigationId = module.getPropertyString("NavigationPoint")

        // The label is filled in and made VISIBLE only when "Text" is non-blank. A null, empty or
        // whitespace-only value leaves the text view as the layout defines it. The icon follows
        // the same rule.
        if (!text.isNullOrBlank()) {
            // Posting to the main looper runs the view update on the main thread as a later
            // message. When attached() itself runs on the main thread, the update lands after this
            // method and super.attached() have returned.
            Handler(Looper.getMainLooper()).post {
                textView.text = text
                textView.visibility = VISIBLE
            }
        }
        if (!icon.isNullOrBlank()) {
            Handler(Looper.getMainLooper()).post {
                iconView.setImageResource(NativeMapper.getIcon(icon))
                iconView.visibility = VISIBLE
            }
        }
        // navigationId is read once above and captured by the listener. A tap navigates with the
        // value seen at attach time, even if that value is null or blank.
        button.setOnClickListener { Core.applicationCore.navigateTo(navigationId) }
        // The base attach runs last, after the click listener is set and both view updates are
        // queued.
        super.attached()
    }

    /**
     * The base theme is applied first, and then these two calls restyle the label and button
     * background.
     */
    override fun applyTheme() {
        super.applyTheme()
        textView.applyFontTheme(module.getThemeFont(ThemeFont.BUTTON_MEDIUM, ThemeColor.CONTENT_ELEMENT))
        button.applyBackgroundTheme(module.getThemeColor(ThemeColor.CARD_BACKGROUND))
    }

    /**
     * Height wraps the button's content.
     */
    override fun defaultHeight() = ViewGroup.LayoutParams.WRAP_CONTENT
}
