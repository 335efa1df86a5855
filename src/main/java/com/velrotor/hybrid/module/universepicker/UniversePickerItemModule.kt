/*
 * Renders a card that leads to one navigation destination, using one of four layouts chosen by the
 * module's "viewType" property. attached() takes the first destination, stores the resolved type
 * in viewType and calls the matching build method, which inflates its layout into this module.
 * heightForWidth reads that stored type to size the card. Each build method themes the fixed parts
 * once, then gives WrapViewInConfiguration an update callback that reapplies text, icons and
 * colors from the destination's state. Every layout navigates to the destination's target when
 * tapped.
 */
package com.velrotor.hybrid.module.universepicker

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.content.res.AppCompatResources
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.Lifecycle
import com.google.android.material.imageview.ShapeableImageView
import com.velrotor.core.ApplicationCoreModuleContainerUXInterface
import com.velrotor.core.Core
import com.velrotor.core.ModuleSize
import com.velrotor.core.Navigation
import com.velrotor.core.util.ThemeColor
import com.velrotor.core.util.ThemeFont
import com.velrotor.hybrid.Module
import com.velrotor.hybrid.NativeMapper
import com.velrotor.hybrid.R
import com.velrotor.hybrid.applyBackgroundTheme
import com.velrotor.hybrid.applyBodyAndStroke
import com.velrotor.hybrid.applyFontColor
import com.velrotor.hybrid.applyFontTheme
import com.velrotor.hybrid.applyTintTheme
import com.velrotor.hybrid.ui.WrapViewInConfiguration

class UniversePickerItemModule(
    containerPage: ApplicationCoreModuleContainerUXInterface,
    moduleId: String,
    context: Context,
    lifecycle: Lifecycle?,
) : Module(containerPage, moduleId, context, lifecycle) {

    /**
     * Starts as COMPLEX_PICKER, so heightForWidth called before attached() uses the 1.85 ratio.
     * attached() overwrites it even when there is no destination.
     */
    private var viewType: ViewType = ViewType.COMPLEX_PICKER

    /**
     * Each constant carries the exact string expected in the "viewType" property, and fromString
     * matches those strings.
     */
    private enum class ViewType(val type: String) {
        PREFERENCE_SELECTOR("preferenceSelector"),
        SIMPLE_PICKER("simplePicker"),
        ADVANCED_PICKER("advancedPicker"),
        COMPLEX_PICKER("complexPicker"),
        ;

        companion object {
            // Unknown or missing types fall back to the simple picker
            fun fromString(type: String?): ViewType {
                // A fresh map from type string to constant is built on every call. The match is
                // exact and case-sensitive, and a null type finds no key.
                return values().associateBy(ViewType::type)[type] ?: SIMPLE_PICKER
            }
        }
    }

    override fun defaultHeight(): Int {
        return 50
    }

    /**
     * The preference row has a fixed height, and the other layouts scale with width. For width 200
     * this gives 230 for simple, 300 for advanced and 370 for complex. toInt() truncates, so width
     * 101 gives 116 for simple.
     */
    override fun heightForWidth(width: Int): ModuleSize {
        return when (viewType) {
            ViewType.PREFERENCE_SELECTOR -> ModuleSize(width, 60)
            ViewType.SIMPLE_PICKER -> ModuleSize(width, (width * 1.15).toInt())
            ViewType.ADVANCED_PICKER -> ModuleSize(width, (width * 1.5).toInt())
            else -> ModuleSize(width, (width * 1.85).toInt())
        }
    }

    /**
     * Builds the PREFERENCE_SELECTOR row: an icon, a title, an optional subtitle and a checkbox
     * with an optional checkmark, inflated directly into this module.
     */
    private fun buildUniversePickerCompactView(destination: Navigation.Destination) {
        (View.inflate(context, R.layout.universe_picker_item_preference, this)).let { view ->
            val layout = view.findViewById<ConstraintLayout>(R.id.universe_item_layout)
            val icon = view.findViewById<ImageView>(R.id.universe_item_icon)
            val title = view.findViewById<TextView>(R.id.universe_item_title)
            val subTitle = view.findViewById<TextView>(R.id.universe_item_subtitle)
            val checkmarkBackgroundView = view.findViewById<ConstraintLayout>(R.id.universe_item_checkbox)
            val checkmarkView = view.findViewById<ImageView>(R.id.universe_item_checkmark)

            // The update callback reads the destination state's text, icon, color and extras map.
            // Each extra is cast to String?, so a missing key yields null, but a non-String value
            // makes the cast throw.
            WrapViewInConfiguration(view, destination, lifecycle).apply {
                setCustomUpdateState {
                    val titleColor = it.extras["TitleColor"] as String?
                    val subtitleText = it.extras["SubtitleText"] as String?
                    val backgroundColor = it.extras["BackgroundColor"] as String?
                    val borderColor = it.extras["BorderColor"] as String?
                    val checkmarkIcon = it.extras["CheckmarkIcon"] as String?
                    val checkmarkColor = it.extras["CheckmarkColor"] as String?
                    val checkboxBackgroundColor = it.extras["CheckboxBackgroundColor"] as String?
                    val checkboxBorderColor = it.extras["CheckboxBorderColor"] as String?
                    layout!!.applyBodyAndStroke(
                        backgroundColor,
                        borderColor,
                    )
                    icon!!.setImageResource(NativeMapper.getIcon(it.icon))
                    title!!.text = it.text
                    icon.applyTintTheme(it.color)
                    // The font theme is applied before the explicit title color, so TitleColor is
                    // the last style applied to the title.
                    title.applyFontTheme(module.getThemeFont(ThemeFont.MENU_H3, ThemeColor.BRAND_PRIMARY))
                    title.applyFontColor(titleColor)
                    // A null or empty SubtitleText sets the subtitle to GONE, which removes its
                    // space from the layout. Otherwise the subtitle is shown, using the state's
                    // main color rather than TitleColor.
                    if (subtitleText.isNullOrEmpty()) {
                        subTitle!!.visibility = View.GONE
                    } else {
                        subTitle!!.text = subtitleText
                        subTitle.applyFontTheme(module.getThemeFont(ThemeFont.MENU_ITEM, ThemeColor.BRAND_PRIMARY))
                        subTitle.applyFontColor(it.color)
                        subTitle!!.visibility = View.VISIBLE
                    }
                    // The checkbox body and stroke are styled on every update, even when no
                    // checkmark icon is shown.
                    checkmarkBackgroundView!!.applyBodyAndStroke(
                        checkboxBackgroundColor,
                        checkboxBorderColor,
                    )
                    // The checkmark is shown only when CheckmarkIcon names an icon, and it is then
                    // tinted with CheckmarkColor.
                    if (checkmarkIcon.isNullOrEmpty()) {
                        checkmarkView!!.visibility = View.GONE
                    } else {
                        checkmarkView!!.setImageResource(NativeMapper.getIcon(checkmarkIcon))
                        checkmarkView.applyTintTheme(checkmarkColor)
                        checkmarkView!!.visibility = View.VISIBLE
                    }
                }
            }
            // The click listener is set once, outside the update callback, so state updates never
            // replace it.
            layout!!.setOnClickListener {
                Core.applicationCore.navigateTo(destination.target)
            }
        }
    }

    /**
     * Builds the COMPLEX_PICKER card. Its outer border takes the container background theme color
     * once, at build time.
     */
    @Suppress("MemberVisibilityCanBePrivate")
    private fun buildUniversePickerView(destination: Navigation.Destination) {
        (View.inflate(context, R.layout.universe_picker_item, this)).let { view ->

            val image = view.findViewById<ShapeableImageView>(R.id.universe_item_image)
            val selectionIcon = view.findViewById<ImageView>(R.id.universe_item_selection_icon)
            val nameView = view.findViewById<TextView>(R.id.universe_item_name)
            val titleLayout = view.findViewById<ConstraintLayout>(R.id.universe_item_title)
            val border = view.findViewById<ShapeableImageView>(R.id.universe_item_border)
            val selectionBorder = view.findViewById<ShapeableImageView>(R.id.universe_item_selection_border)
            // The container background color is read once here, so later updates do not refresh
            // it.
            val themeColor = module.getThemeColor(ThemeColor.CONTAINER_BACKGROUND)
            border!!.applyBackgroundTheme(themeColor)

            WrapViewInConfiguration(view, destination, lifecycle).apply {

                setCustomUpdateState {
                    val textColor = it.extras["TextColor"] as String?
                    val borderColor = it.extras["BorderColor"] as String?
                    val text = it.text
                    val icon = it.icon
                    nameView!!.text = text
                    selectionIcon!!.setBackgroundResource(NativeMapper.getIcon(icon))
                    // mutate() gives each background its own drawable state, so setTint does not
                    // spread to other views that share the same drawable resource. BorderColor
                    // tints both the selection border and the title strip.
                    selectionBorder!!.background.mutate().setTint(NativeMapper.getColor(borderColor))
                    titleLayout!!.background.mutate().setTint(NativeMapper.getColor(borderColor))
                    nameView!!.setTextColor(NativeMapper.getColor(textColor))
                    // The selection icon is set as a background, not an image source, so it is
                    // tinted through background and uses TextColor.
                    selectionIcon!!.background.mutate().setTint(NativeMapper.getColor(textColor))
                }
            }

            // "locked" is read once when the view is built, not on each update.
            val locked = module.getPropertyBoolean("locked", false)
            val lockedIcon = view.findViewById<ImageView>(R.id.universe_locked_content_image)
            // Both branches install the same navigation click. Locking only shows the tinted lock
            // icon and tints the main image "Grey".
            if (locked) {
                view.setOnClickListener {
                    Core.applicationCore.navigateTo(destination.target)
                }
                lockedIcon!!.applyTintTheme(module.getThemeColor(ThemeColor.CONTENT_ELEMENT))
                image!!.applyTintTheme("Grey")
                lockedIcon!!.visibility = View.VISIBLE
            } else {
                lockedIcon!!.visibility = View.GONE
                view.setOnClickListener {
                    Core.applicationCore.navigateTo(destination.target)
                }
            }
        }
    }

    /**
     * Builds the SIMPLE_PICKER card. Unlike the complex card, it checks the locked state inside
     * the update callback, so the icon and click listener are reset on every update.
     */
    @Suppress("MemberVisibilityCanBePrivate")
    private fun buildUniversePickerItemSimpleView(destination: Navigation.Destination) {
        (View.inflate(context, R.layout.universe_picker_item_simple, this)).let { view ->

            val icon = view.findViewById<ImageView>(R.id.universe_image_background)
            val title = view.findViewById<TextView>(R.id.universe_title)
            val subtitle = view.findViewById<TextView>(R.id.universe_subtitle)
            val background = view.findViewById<ConstraintLayout>(R.id.universe_icon_background)
            val border = view.findViewById<ShapeableImageView>(R.id.universe_item_border)
            val selectionBorder = view.findViewById<ShapeableImageView>(R.id.universe_item_selection_border)
            val themeColor = module.getThemeColor(ThemeColor.CONTAINER_BACKGROUND)
            border!!.applyBackgroundTheme(themeColor)

            WrapViewInConfiguration(view, destination, lifecycle).apply {

                setCustomUpdateState {
                    val borderColor = it.extras["BorderColor"] as String?
                    val textColor = it.extras["TextColor"] as String?
                    val backgroundColor = it.extras["BackgroundColor"] as String?
                    selectionBorder!!.background.mutate().setTint(NativeMapper.getColor(borderColor))
                    val text = it.text
                    title!!.text = text
                    title.applyFontTheme(module.getThemeFont(ThemeFont.MENU_H3.key, ThemeColor.CONTENT_ELEMENT.key))
                    title.applyFontColor(textColor)
                    // A locked card always shows the "gdpr_necessary" icon in the content element
                    // color. An unlocked card shows the state's icon tinted with the state's
                    // color.
                    when (module.getPropertyBoolean("locked", false)) {
                        true -> {
                            view.setOnClickListener {
                                Core.applicationCore.navigateTo(destination.target)
                            }
                            // The drawable is loaded and mutated before tinting, so the tint
                            // affects only this view and not other users of the same icon
                            // resource.
                            icon!!.setImageDrawable(
                                AppCompatResources.getDrawable(
                                    this@UniversePickerItemModule.context,
                                    NativeMapper.getIcon("gdpr_necessary"),
                                )?.mutate(),
                            )
                            icon.applyTintTheme(module.getThemeColor(ThemeColor.CONTENT_ELEMENT))
                        }
                        false -> {
                            icon!!.setImageDrawable(
                                AppCompatResources.getDrawable(
                                    this@UniversePickerItemModule.context,
                                    NativeMapper.getIcon(it.icon),
                                )?.mutate(),
                            )
                            icon!!.drawable.setTint(NativeMapper.getColor(it.color))
                            view.setOnClickListener {
                                Core.applicationCore.navigateTo(destination.target)
                            }
                        }
                    }
                    // BackgroundColor tints the icon's backing layout on every update, whatever
                    // the locked state.
                    background!!.background.mutate().setTint(NativeMapper.getColor(backgroundColor))
                    // This layout reads the subtitle from the "SubTitleText" extra, with a capital
                    // T, unlike the preference row's "SubtitleText".
                    val subtitleText = it.extras["SubTitleText"] as String?
                    if (!subtitleText.isNullOrBlank()) {
                        subtitle!!.visibility = View.VISIBLE
                        subtitle!!.text = subtitleText
                        subtitle.applyFontTheme(
                            module.getThemeFont(ThemeFont.MENU_DETAIL.key, ThemeColor.CONTENT_ELEMENT.key),
                        )
                        subtitle.applyFontColor(textColor)
                    } else {
                        subtitle!!.visibility = View.INVISIBLE
                    }
                }
            }
        }
    }

    /**
     * Builds the ADVANCED_PICKER card. A background image comes from the module's
     * "BackgroundImage" property, and title, subtitle and icon colors come from the destination
     * state.
     */
    @Suppress("MemberVisibilityCanBePrivate")
    private fun buildUniversePickerItemAdvancedView(destination: Navigation.Destination) {
        (View.inflate(context, R.layout.universe_picker_item_advanced, this)).let { view ->

            val title = view.findViewById<TextView>(R.id.universe_title)
            val subtitle = view.findViewById<TextView>(R.id.universe_subtitle)
            val icon = view.findViewById<ImageView>(R.id.universe_icon)
            val selectionBorder = view.findViewById<ShapeableImageView>(R.id.universe_item_selection_border)
            val border = view.findViewById<ShapeableImageView>(R.id.universe_item_border)
            val imageBackground = view.findViewById<ShapeableImageView>(R.id.universe_image_background)
            val imageTint = view.findViewById<ShapeableImageView>(R.id.universe_image_tint)
            // The image name is read once at build time, so updates to the destination state never
            // change the background image.
            val backgroundImage = module.getPropertyString("BackgroundImage")
            // Posting to the main looper sets the image in a later main-thread message, after this
            // build method and attached() have returned.
            Handler(Looper.getMainLooper()).post {
                imageBackground!!.setImageResource(NativeMapper.getImage(backgroundImage))
            }
            // Unlike the other layouts, the click listener goes on the root view before the update
            // callback is registered.
            view.setOnClickListener {
                Core.applicationCore.navigateTo(destination.target)
            }

            WrapViewInConfiguration(view, destination, lifecycle).apply {

                setCustomUpdateState {
                    val text = it.text
                    // ContainedContent fills the subtitle. A null or empty value collapses it with
                    // GONE.
                    val containedContent = it.extras["ContainedContent"] as String?
                    val iconInfo = it.icon
                    val borderColor = it.extras["BorderColor"] as String?
                    val backgroundColor = it.extras["BackgroundColor"] as String?
                    title!!.text = text
                    title.applyFontTheme(module.getThemeFont(ThemeFont.MENU_H3, ThemeColor.CONTENT_ELEMENT))
                    // The title, subtitle and icon all use the state's single color value.
                    title.applyFontColor(it.color)
                    if (containedContent.isNullOrEmpty()) {
                        subtitle!!.visibility = View.GONE
                    } else {
                        subtitle!!.text = containedContent
                        subtitle.applyFontTheme(module.getThemeFont(ThemeFont.MENU_ITEM, ThemeColor.CONTENT_ELEMENT))
                        subtitle.applyFontColor(it.color)
                        subtitle!!.visibility = View.VISIBLE
                    }
                    icon!!.setImageResource(NativeMapper.getIcon(iconInfo))
                    icon.applyTintTheme(it.color)
                    // Both borders are themed only inside the callback: the selection border with
                    // BorderColor and the outer border with BackgroundColor. Neither takes the
                    // container theme color at build time.
                    selectionBorder!!.applyBackgroundTheme(borderColor)
                    border!!.applyBackgroundTheme(backgroundColor)
                }
            }
        }
    }

    companion object {
        const val MODULE_TYPE = "UniversePickerItem"
    }

    /**
     * Lists the theme colors and fonts that the build methods read, reduced to their key strings.
     * Both ThemeColor and ThemeFont entries expose key, so one map covers them all.
     */
    override fun themeProperties(): List<String> {
        return listOf(
            ThemeColor.CONTENT_ELEMENT,
            ThemeColor.CONTAINER_BACKGROUND,
            ThemeFont.MENU_DETAIL,
            ThemeFont.MENU_H3,
            ThemeFont.MENU_ITEM,
            ThemeColor.BRAND_PRIMARY,
        ).map { it.key }
    }

    override fun attached() {
        // Only the first destination is used, and any further destinations are ignored.
        val destination = module.getNavigation().destinations.firstOrNull()
        // The type is resolved before the destination check, so heightForWidth follows the
        // property even when nothing is built.
        viewType = ViewType.fromString(module.getPropertyString("viewType"))
        // With no destination, no layout is inflated and super.attached() is not called.
        if (destination != null) {
            when (viewType) {
                ViewType.PREFERENCE_SELECTOR -> buildUniversePickerCompactView(destination)
                ViewType.SIMPLE_PICKER -> buildUniversePickerItemSimpleView(destination)
                ViewType.ADVANCED_PICKER -> buildUniversePickerItemAdvancedView(destination)
                ViewType.COMPLEX_PICKER -> buildUniversePickerView(destination)
            }
            // The parent's attach step runs only after one layout has been inflated and its update
            // callback registered.
            super.attached()
        }
    }
}
