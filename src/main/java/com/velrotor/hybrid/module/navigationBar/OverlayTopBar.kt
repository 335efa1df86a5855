/*
 * Builds the top bar of an overlay screen from the container's configuration. setupLayout reads
 * the container title, asks the application core for a theme helper with the top-bar theme keys,
 * and in that callback inflates one of two layouts into the activity's top_bar view on the main
 * thread. When the container has a top-bar navigation, a module is created through ModuleFactory,
 * and theming waits until moduleNeedsDisplay is called with that module's id, which then places
 * the module in the holder. Without a navigation, the title-only layout is themed at once.
 * setupLayout has to run first, because themeHelper and the layout stay null until its callback
 * has posted.
 */
package com.velrotor.hybrid.module.navigationBar

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.Window
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.Lifecycle

import com.velrotor.core.Core
import com.velrotor.core.ThemeHelper
import com.velrotor.core.util.ThemeColor
import com.velrotor.core.util.ThemeFont
import com.velrotor.core.util.ThemePadding
import com.velrotor.hybrid.Module
import com.velrotor.hybrid.NativeMapper
import com.velrotor.hybrid.OverlayActivity
import com.velrotor.hybrid.R
import com.velrotor.hybrid.ScreenUtility
import com.velrotor.hybrid.applyColorFilterTheme
import com.velrotor.hybrid.applyFontTheme
import com.velrotor.hybrid.module.ModuleFactory

open class OverlayTopBar(private val context: Context, lifecycle: Lifecycle) : ApplicationTopBar {

    /**
     * The cast has no check, so a context that is not an AppCompatActivity throws
     * ClassCastException when the bar is constructed.
     */
    protected val activity = context as AppCompatActivity
    private val moduleFactory = ModuleFactory(this, context, lifecycle)
    private var navigationBarLayout: ConstraintLayout? = null
    private var navigationHolder: FrameLayout? = null
    private var containerId: String? = null
    private var containerTitle: String? = null
    private var navigationModule: Module? = null
    private var themeHelper: ThemeHelper? = null
    /**
     * Filled in by setupReturnActionButton after inflation; until then it is null, and the tint
     * calls that use it do nothing.
     */
    var returnActionButton: ImageButton? = null

    /**
     * This cast runs on every access, so any context that is not an OverlayActivity throws here.
     */
    override val parentWindow: Window get() = (context as OverlayActivity).window

    override fun setupLayout(containerId: String) {
        this.containerId = containerId
        // The title comes from the path "<containerId>.Title", so id "Overlay1" reads
        // "Overlay1.Title". A missing value gives null and no title is shown; a value that is not
        // a string throws at the cast.
        containerTitle = Core.configurationCore.valueAtPath("$containerId.Title") as String?
        Core.applicationCore.themeHelperFromNode(containerId, listOf(
            ThemeColor.BRAND_PRIMARY.key,
            ThemeColor.TOP_BAR_BACKGROUND.key,
            ThemeFont.UNIVERSE_HEADER.key,
            ThemeColor.TOP_BAR_ELEMENT.key,
            ThemePadding.NAVIGATION_BAR.key
        )) {
            // The helper is kept for moduleNeedsDisplay, whose applyTheme call uses !! and so
            // depends on this callback having run.
            themeHelper = it
            val navigation = Core.applicationCore.topBarNavigation(containerId)
            if (navigation != null) {
                // The view work is posted to the main looper, so it runs on the UI thread whatever
                // thread invoked the theme callback.
                Handler(Looper.getMainLooper()).post {
                    val topBar: ConstraintLayout = activity.findViewById(R.id.top_bar)!!
                    topBar.removeAllViews()
                    // View.inflate with a non-null root attaches the inflated children and returns
                    // that root. navigationBarLayout is therefore the top_bar view itself, and
                    // later findViewById calls search its new children.
                    navigationBarLayout = View.inflate(context, R.layout.navigation_bar_top_overlay, topBar) as ConstraintLayout
                    navigationHolder = navigationBarLayout!!.findViewById(R.id.container_layout_holder)
                    setupReturnActionButton()
                    setupTitleInView()
                    // Theming is not applied in this branch; it happens when the created module
                    // reports back through moduleNeedsDisplay.
                    navigationModule =
                        moduleFactory.createAndAttach(navigation)
                }
            } else {
                Handler(Looper.getMainLooper()).post {
                    val topBar: ConstraintLayout = activity.findViewById(R.id.top_bar)!!
                    topBar.removeAllViews()
                    navigationBarLayout = View.inflate(context, R.layout.navigation_bar_top_overlay_title, topBar) as ConstraintLayout
                    setupTitleInView()
                    setupReturnActionButton()
                    // There is no module to wait for here, so the theme is applied right away. The
                    // return button was looked up on the line before, so it receives the tint.
                    applyTheme(themeHelper!!)
                }
            }
        }
    }

    private fun setupTitleInView() {
        // The title is shown only when it is neither null nor blank; for a title of "  " the view
        // keeps its layout visibility.
        if (containerTitle != null && !containerTitle!!.isNullOrBlank()) {
            Handler(Looper.getMainLooper()).post {
                val titleView = navigationBarLayout?.findViewById<TextView>(R.id.topbar_title)
                titleView?.text = containerTitle
                titleView?.visibility = ConstraintLayout.VISIBLE
            }
        }
    }

    private fun setupReturnActionButton() {
        // The icon is chevron_left when the universe stack holds several overlays, otherwise
        // cross.
        val iconName = if (Core.applicationCore.universeStackHasMultipleOverlays()) "chevron_left" else "cross"

        returnActionButton = navigationBarLayout?.findViewById(R.id.overlay_return_action_button)
        returnActionButton?.setImageResource(NativeMapper.getIcon(iconName))
        returnActionButton?.animate()?.alpha(1.0f)
        // The !! throws if the inflated layout has no overlay_return_action_button.
        returnActionButton!!.setOnClickListener { returnAction() }
    }



    // Support functions

    override fun detachTopBar() {
        navigationModule?.detachModuleConfiguration()
    }

    override fun enclosingContainerId(): String {
        return ""
    }

    override fun moduleSpacing(): Int {
        TODO("Not yet implemented")
    }

    override fun defaultModuleSpacing(): Int {
        TODO("Not yet implemented")
    }

    override fun scrollToTop() {
        TODO("Not yet implemented")
    }

    override fun scrollToModule(moduleId: String) {
        TODO("Not yet implemented")
    }

    override fun moduleNeedsDisplay(moduleId: String) {
        // Only the bar's own navigation module is handled; calls with other ids are ignored.
        // removeAllViews runs before addView, so repeated calls never add the module twice.
        if (navigationModule?.moduleId == moduleId) {
            Handler(Looper.getMainLooper()).post {
                applyTheme(themeHelper!!)
                navigationModule?.applyTheme()
                navigationHolder?.removeAllViews()
                navigationHolder?.addView(navigationModule)
            }
        }
    }

    override fun setupNavigationModule(nodeId: String) {
    }

    /**
     * Background and status bar share the mapped color, and textColor tints only the return
     * button, not the title.
     */
    fun setOverlayTopBarColor(backgroundColor: String, textColor: String) {
        val bgColor = NativeMapper.getColor(backgroundColor)
        parentWindow.statusBarColor = bgColor
        navigationBarLayout?.setBackgroundColor(bgColor)
        returnActionButton?.applyColorFilterTheme(textColor)
    }

    private fun applyTheme(themeHelper: ThemeHelper) {
        // Background
        val backgroundColor = NativeMapper.getColor(themeHelper.getThemeColor(ThemeColor.TOP_BAR_BACKGROUND))
        // The status bar takes the same background color as the bar, so the two read as one
        // surface.
        parentWindow.statusBarColor = backgroundColor
        navigationBarLayout?.setBackgroundColor(backgroundColor)

        // Title
        val titleThemeFont = themeHelper.getThemeFont(ThemeFont.UNIVERSE_HEADER, ThemeColor.TOP_BAR_ELEMENT)
        navigationBarLayout?.findViewById<TextView>(R.id.topbar_title)?.applyFontTheme(titleThemeFont)

        // Buttons
        val textColor = themeHelper.getThemeColor(ThemeColor.TOP_BAR_ELEMENT)
        returnActionButton?.applyColorFilterTheme(textColor)

        // Padding
        val navigationBarEdgePaddingSize = ScreenUtility.dpToPx(themeHelper.getThemeMargin(ThemePadding.NAVIGATION_BAR))
        // Only horizontal padding is set; the themed margin is converted from dp to px, and the
        // vertical padding is zero.
        navigationBarLayout?.setPadding(navigationBarEdgePaddingSize, 0, navigationBarEdgePaddingSize, 0)
    }

    // Return action
    open fun returnAction() {
        // The route string is handed to the core's navigator; subclasses can override this to
        // replace the pop.
        Core.applicationCore.navigateTo("Application:pop()")
    }
}
