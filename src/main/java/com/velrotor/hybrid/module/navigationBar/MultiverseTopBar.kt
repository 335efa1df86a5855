/*
 * Drives the top bar from the configuration of a container. setupLayout finds the container's
 * universe and its module configurations, and creates those modules through a factory that gets
 * this bar as its container. Modules created on the universe level go into navigationHolder, and
 * modules for the container itself go into containerHolder. A module's view enters its holder only
 * when moduleNeedsDisplay names that module's id, and this happens on the main thread. A separate
 * theme request recolours the status bar and the bar. detachTopBar detaches both modules and
 * clears both references, so the next setup creates new modules.
 */
package com.velrotor.hybrid.module.navigationBar

import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.Window
import android.widget.FrameLayout
import androidx.lifecycle.Lifecycle
import com.velrotor.core.Core
import com.velrotor.core.ThemeHelper
import com.velrotor.core.util.ThemeColor
import com.velrotor.core.util.ThemeFont
import com.velrotor.core.util.ThemePadding
import com.velrotor.hybrid.MultiverseActivity
import com.velrotor.hybrid.Module
import com.velrotor.hybrid.NativeMapper
import com.velrotor.hybrid.R
import com.velrotor.hybrid.ScreenUtility
import com.velrotor.hybrid.module.ModuleFactory

// Top bar hosting the universe and container navigation modules
internal class MultiverseTopBar(
    private val context: MultiverseActivity,
    lifecycle: Lifecycle
) : ApplicationTopBar {

    /**
     * Module configured for the container itself. It is null before the first attach and after
     * detachTopBar.
     */
    private var containerNavigationModule: Module? = null

    override val parentWindow: Window
        get() = context.window

    /**
     * Module configured for the universe that contains the container.
     */
    private var navigationModule: Module? = null

    private val moduleFactory = ModuleFactory(this, context, lifecycle)

    /**
     * The three lookups use !!, so building this bar before the activity's layout with these ids
     * is in place throws.
     */
    private val navigationHolder: FrameLayout = context.findViewById(R.id.universe_layout_holder)!!

    private val containerHolder: FrameLayout = context.findViewById(R.id.container_layout_holder)!!

    private val actionBar: FrameLayout = context.findViewById(R.id.top_bar)!!

    override fun setupLayout(containerId: String) {
        // Module setup runs inside runOnIdle, while the theme request below is sent without
        // waiting for it.
        Core.configurationCore.runOnIdle {
            val universeId = Core.applicationCore.universeWithContainer(containerId)
            // A null or blank universe id skips the universe module, and only the container module
            // is set up.
            if (!universeId.isNullOrBlank()) {
                setupNavigationModule(universeId)
            }

            setupNavigationModuleForContainer(containerId)
        }
        // Only TOP_BAR_BACKGROUND and NAVIGATION_BAR from this key list are read back in
        // applyTheme.
        Core.applicationCore.themeHelperFromNode(

            containerId,
            listOf(
                ThemeColor.BRAND_PRIMARY,
                ThemeColor.TOP_BAR_BACKGROUND,
                ThemeFont.UNIVERSE_HEADER,
                ThemeColor.TOP_BAR_ELEMENT,
                ThemePadding.NAVIGATION_BAR
            ).map { it.key },
            ::applyTheme
        )
    }

    /**
     * A missing configuration leaves the current module in place. A configuration with the same Id
     * also keeps the current module, so a repeated call does nothing.
     */
    internal fun setupNavigationModuleForContainer(containerId: String) {
        val moduleContent = Core.applicationCore.topBarNavigation(containerId)
        if (moduleContent != null) {
            /* Make sure it is not the same module */
            if (containerNavigationModule?.moduleId != moduleContent["Id"]) {
                containerNavigationModule?.also { old ->
                    if (old.moduleType() != moduleContent["ModuleType"]) {
                        // If the type changed, the old view fades out over 300 ms and is then
                        // removed. If the type is the same, the old view stays until
                        // moduleNeedsDisplay clears the holder.
                        old.animate()?.alpha(0f)?.setDuration(300)
                            ?.withEndAction {
                                containerHolder.removeView(old as View?)
                            }
                    }
                    // The old module is detached in both cases, before its replacement is created.
                    old.detachModuleConfiguration()
                }
                containerNavigationModule = moduleFactory.createAndAttach(moduleContent)
            }
        }
    }

    override fun setupNavigationModule(nodeId: String) {
        val moduleContent = Core.applicationCore.topBarNavigation(nodeId)

        moduleContent?.let {
            // Id and ModuleType are cast to String, so a configuration that lacks either one
            // throws here.
            val moduleId = it["Id"] as String
            val old = navigationModule
            // For example, calling this twice for the same node keeps the first module and does
            // not detach it.
            if (old?.moduleId == moduleId) {
                // The same module is already attached
                return
            }
            old?.detachModuleConfiguration()
            navigationModule =
                moduleFactory.createAndAttach(it["ModuleType"] as String, moduleId)
        }
    }

    override fun detachTopBar() {
        navigationModule?.detachModuleConfiguration()
        navigationModule = null

        containerNavigationModule?.detachModuleConfiguration()
        // With both references null, the next id comparison always fails, so new modules are
        // created.
        containerNavigationModule = null
    }

    override fun enclosingContainerId(): String {
        // This is a fixed id, the same for every containerId.
        return "TopBarModule"
    }

    override fun defaultModuleSpacing(): Int {
        TODO("Not yet implemented")
    }

    override fun moduleNeedsDisplay(moduleId: String) {
        // The id is compared when the call is made. The posted block reads the module that is
        // current when it runs.
        if (navigationModule?.moduleId == moduleId) {
            Handler(Looper.getMainLooper()).post {
                // The universe holder is always emptied and filled again, so a repeated call
                // re-adds the same view.
                this@MultiverseTopBar.navigationHolder.removeAllViews()
                navigationModule?.applyTheme()
                navigationModule?.also { this@MultiverseTopBar.navigationHolder.addView(it as View) }
            }
        }
        // Unlike the universe branch, this branch leaves the holder untouched once the module
        // already has a parent.
        if (containerNavigationModule?.moduleId == moduleId) {
            Handler(Looper.getMainLooper()).post {
                // Only replace when the module has no parent yet
                if (containerNavigationModule?.parent == null) {
                    this@MultiverseTopBar.containerHolder.removeAllViews()
                    containerNavigationModule?.applyTheme()
                    containerNavigationModule?.also { this@MultiverseTopBar.containerHolder.addView(it as View) }
                }
            }
        }
    }

    override fun moduleSpacing(): Int {
        TODO("Not yet implemented")
    }

    override fun scrollToModule(moduleId: String) {
        TODO("Not yet implemented")
    }

    override fun scrollToTop() {
        TODO("Not yet implemented")
    }

    internal fun applyTheme(themeHelper: ThemeHelper) {
        // The same background colour goes to the window's status bar and to the bar. The
        // NAVIGATION_BAR margin, converted from dp to pixels, becomes the left and right padding,
        // and the top and bottom padding are set to zero.
        Handler(Looper.getMainLooper()).post {
            val color = NativeMapper.getColor(themeHelper.getThemeColor(ThemeColor.TOP_BAR_BACKGROUND))
            parentWindow.statusBarColor = color
            actionBar.setBackgroundColor(color)
            ScreenUtility.dpToPx(themeHelper.getThemeMargin(ThemePadding.NAVIGATION_BAR)).let {
                actionBar.setPadding(it, 0, it, 0)
            }
        }
    }
}
