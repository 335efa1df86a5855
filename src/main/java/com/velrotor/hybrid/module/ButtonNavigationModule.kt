/*
 * Builds a row of equally weighted navigation buttons from the destinations of the navigation
 * registered under this module's id, with a fixed-width spacer between neighbours. On attach, each
 * destination becomes an inflated button labelled with its default state's text. A tap sends a
 * path built from the module id and the destination target to the application core. Each button is
 * also wrapped in a WrapViewInConfiguration whose state callback repaints it through setSelection.
 * applyTheme then styles the labels and the holder's background from the theme.
 */
package com.velrotor.hybrid.module

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Space
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.children
import androidx.lifecycle.Lifecycle
import com.velrotor.core.ApplicationCoreModuleContainerUXInterface
import com.velrotor.core.Core
import com.velrotor.core.Navigation
import com.velrotor.core.util.ThemeColor
import com.velrotor.core.util.ThemeFont
import com.velrotor.hybrid.Module
import com.velrotor.hybrid.NativeMapper
import com.velrotor.hybrid.R
import com.velrotor.hybrid.applyBackgroundTheme
import com.velrotor.hybrid.applyFontTheme
import com.velrotor.hybrid.ui.WrapViewInConfiguration

open class ButtonNavigationModule(
    container: ApplicationCoreModuleContainerUXInterface,
    moduleId: String,
    context: Context,
    lifecycle: Lifecycle
) : Module(container, moduleId, context, lifecycle) {

    /**
     * Inflated with this module as parent, so the background layout becomes this view's content
     * and the item holder can be looked up from it.
     */
    private val moduleView = inflate(context, R.layout.navigation_button_background, this)

    private val itemHolder = moduleView.findViewById<LinearLayout>(R.id.navigation_button_item_holder)

    override fun themeProperties(): List<String> =
        listOf(
            ThemeColor.TOGGLE_BACKGROUND,
            ThemeFont.BUTTON_MEDIUM,
            ThemeColor.CONTENT_ELEMENT,
        ).map { it.key }

    override fun attached() {
        // When no navigation exists for this id, or it has no destinations, no buttons are added
        // and only super.attached runs.
        val navigation = Core.applicationCore.navigationForId(moduleId)
        navigation?.destinations?.let {
            // The weight sum equals the destination count and each button gets weight 1, so
            // buttons share the width evenly; spacers carry no weight and only take their minimum
            // width.
            itemHolder!!.weightSum = it.size.toFloat()
            it.forEachIndexed { index, item ->
                val view = createButton(item)
                // The callback registered on this wrapper receives a Navigation.State and passes
                // it to setSelection, which repaints this button's text, icon, elevation and
                // background.
                val config = WrapViewInConfiguration(view, item, lifecycle)
                view.setOnClickListener {
                    // The path is a dot, the module id, a dot and the target, so module id "tabs"
                    // and target "home" give ".tabs.home".
                    Core.applicationCore.navigateTo(".${moduleId}.${item.target}")
                }
                // The weight is set after addView because the button is inflated without a parent,
                // and its LinearLayout.LayoutParams only exist once the holder has added it.
                itemHolder!!.addView(view)
                (view.layoutParams as LinearLayout.LayoutParams).weight = 1.0f
                // Spacer between buttons, but not after the last one
                if (index < it.size - 1) {
                    val space = Space(context)
                    space.minimumWidth = 10
                    itemHolder!!.addView(space)
                }
                config.setCustomUpdateState {
                    // Here `it` is the state handed to the callback, not the destination list of
                    // the enclosing lambda.
                    setSelection(view, it)
                }
            }
        }
        super.attached()
    }

    override fun applyTheme() {
        super.applyTheme()
        // One font is read once and applied to every button label.
        val font = module.getThemeFont(ThemeFont.BUTTON_MEDIUM, ThemeColor.CONTENT_ELEMENT)
        itemHolder!!.children.forEach {
            // Only ConstraintLayout children are styled, which leaves out the Space spacers placed
            // between buttons.
            if (it is ConstraintLayout) {
                val textView = it.findViewById<TextView>(R.id.navigation_button_text)
                textView!!.applyFontTheme(font)
            }
        }
        itemHolder.applyBackgroundTheme(module.getThemeColor(ThemeColor.TOGGLE_BACKGROUND))
    }

    private fun createButton(navigationItem: Navigation.Destination): View {
        // Inflated with no parent, so it has no layout params until it is added to the item
        // holder.
        val buttonLayout = inflate(context, R.layout.navigation_button, null)
        buttonLayout.findViewById<TextView>(R.id.navigation_button_text)!!.text =
            navigationItem.getState(Navigation.StateType.DEFAULT).text
        return buttonLayout
    }

    /**
     * Applies one navigation state to a button: text and icon appear only when the state supplies
     * them, the icon is tinted with the state's color, and elevation and background follow the
     * state type and extras.
     */
    private fun setSelection(view: View, state: Navigation.State) {
        val textView = view.findViewById<TextView>(R.id.navigation_button_text)
        val iconView = view.findViewById<ImageView>(R.id.navigation_button_icon)

        val textColor = NativeMapper.getColor(state.color)

        if (state.text.isNullOrEmpty().not()) {
            textView!!.text = state.text
            textView!!.visibility = View.VISIBLE
        } else {
            textView!!.visibility = View.GONE
        }

        if (state.icon.isNullOrEmpty().not()) {
            iconView!!.setImageResource(NativeMapper.getIcon(state.icon))
            // The drawable is mutated before tinting so the tint stays on this button's drawable
            // and is not shared with other users of the same resource.
            iconView!!.drawable.mutate().setTint(textColor)
            iconView!!.visibility = View.VISIBLE
        } else {
            iconView!!.visibility = View.GONE
        }

        // Missing extras give null, which leaves the background style unset and the color lookup
        // working on null.
        val backgroundStyle = state.extras["Background"] as String?
        val backgroundColor = state.extras["BackgroundColor"] as String?
        val color = NativeMapper.getColor(backgroundColor)

        val layout = view.findViewById<ConstraintLayout>(R.id.navigation_button_item)

        // An INACTIVE state drops the button flat at elevation 0; every other state type raises it
        // to 8.
        if (state.stateType == Navigation.StateType.INACTIVE) {
            layout!!.elevation = 0.0F
        } else {
            layout!!.elevation = 8.0F
        }

        // The tint goes on the current background first. A named background style then replaces
        // that background, and the new drawable takes the tint only when a color is given.
        layout!!.background.mutate().setTint(color)
        if (!backgroundStyle.isNullOrBlank()) {
            layout!!.setBackgroundResource(NativeMapper.getDrawable(backgroundStyle))
            backgroundColor?.let { layout.background.mutate().setTint(color) }
        }
    }

    /**
     * The module is as tall as its button row.
     */
    override fun defaultHeight(): Int = ViewGroup.LayoutParams.WRAP_CONTENT

    // The tapped destination's target, handed back through this module's NavigateTo.
    override fun navigateTo(localPath: String) {
        // The path is forwarded unchanged to the application core.
        Core.applicationCore.navigateTo(localPath)
    }

    companion object {
        const val MODULE_TYPE = "ButtonNavigation"
    }
}
