/*
 * Shows a horizontal bottom tab bar whose tabs come from the module's navigation configuration,
 * capping visible tabs at a configured maximum and moving the rest behind a "More" tab. When the
 * module is attached, it reads the cap and the navigation, registers a back handler, and then
 * hands the core two callbacks: one rebuilds the navigation before building the adapter, the other
 * builds the adapter as it stands. Rebuilding adds debug tabs in debug builds, inserts the "More"
 * node, and injects selection state into each tab. It then writes the navigation and the overflow
 * list back into configuration and takes the interpolated result. The adapter is shared with the
 * back handler and with path-based updates that arrive through navigateTo.
 */
package com.velrotor.hybrid.module.navigationBar

import android.content.Context
import android.content.res.Configuration
import android.os.Handler
import android.os.Looper
import android.view.View
import androidx.activity.ComponentActivity
import androidx.activity.OnBackPressedCallback
import androidx.lifecycle.Lifecycle
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.velrotor.core.ApplicationCoreModuleContainerUXInterface
import com.velrotor.core.ConfigurationAccessor
import com.velrotor.core.Core
import com.velrotor.core.Navigation
import com.velrotor.core.util.ThemeColor
import com.velrotor.hybrid.Module
import com.velrotor.hybrid.NativeMapper
import com.velrotor.hybrid.R
import java.util.regex.Pattern

class BottomBarModule(
    container: ApplicationCoreModuleContainerUXInterface,
    moduleId: String,
    context: Context,
    lifecycle: Lifecycle?,
) : Module(container, moduleId, context, lifecycle) {
    companion object {
        const val MODULE_TYPE = "BottomBar"
    }

    /**
     * Inflated with this module as the parent, so the bar's layout becomes the module's own view.
     */
    private val moduleView =
        View.inflate(context, R.layout.navigation_bar_bottom, this)
    /**
     * Starts empty and is replaced in attached() and again when the rebuilt navigation comes back
     * from the configuration core.
     */
    private var navigation = Navigation(listOf<Navigation.Destination>())
    private var configuredMaxItemAmount: Int = 0
    /**
     * Position of the "More" tab: with a cap of 5 it is 4, so four real tabs stay visible before
     * it.
     */
    private val moreItemIndex: Int
        get() = configuredMaxItemAmount - 1

    internal var bottomBarAdapter: BottomBarAdapter? = null

    /**
     * Rebinds every item so the tabs are laid out again for the new configuration.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        bottomBarAdapter?.notifyDataSetChanged()
    }

    /**
     * Lists the one theme key that applyTheme reads.
     */
    override fun themeProperties(): List<String> {
        return listOf(ThemeColor.BOTTOM_BAR_BACKGROUND.key)
    }

    /**
     * The cap and the navigation must be set before the core invokes either callback, because both
     * callbacks build from these fields.
     */
    override fun attached() {
        configuredMaxItemAmount = findDefaultMaxItemsValue()
        navigation = (module as ConfigurationAccessor).getNavigation()
        setupOnBackPressedListener()

        Core.applicationCore.expandConfigurationAtId(
            moduleId,
            { initializeBottomBarNavigation() },
            { initializeBottomBarAdapter() }
        )
    }

    /**
     * Rebuilds the destination list, then creates the adapter from the interpolated navigation
     * that the configuration core returns.
     */
    internal fun initializeBottomBarNavigation() {
        setupForUniverse(navigation) {
            navigation = it
            initializeBottomBarAdapter()
        }
    }

    /**
     * Requires a non-null lifecycle. super.attached() runs only after the adapter is set and the
     * first tab is selected.
     */
    internal fun initializeBottomBarAdapter() {
        val recyclerView: RecyclerView = moduleView.findViewById(R.id.bottom_bar_navigation)!!
        bottomBarAdapter = BottomBarAdapter(lifecycle!!, navigation, configuredMaxItemAmount)
        recyclerView.layoutManager =
            LinearLayoutManager(context, RecyclerView.HORIZONTAL, false)
        recyclerView.adapter = bottomBarAdapter
        recyclerView.isNestedScrollingEnabled = false
        bottomBarAdapter?.selectFirstItem()
        super.attached()
    }

    /**
     * Example with a cap of 5 and 7 destinations: "More" is inserted at index 4, giving 8 entries.
     * Indices 0-3 and 5-7 receive "exactly=i" selection states, and 5-7 also become the overflow
     * list.
     */
    private fun setupForUniverse(
        navigation: Navigation,
        returnUpdatedNavigation: (Navigation) -> Unit,
    ) {
        // Debug tabs are appended before the cap is checked, so they count toward it and usually
        // end up in the overflow.
        if (Core.applicationBuild.isDebugEnabled) {
            createDebugTabItems(navigation.destinations)
        }
        // the rest of the items (if any) are part of the context menu
        val hasMoreItem = navigation.destinations.size > configuredMaxItemAmount
        if (hasMoreItem) {
            // Inserts into the same mutable list that the navigation field holds, so
            // retrieveOverflowNavigation sees the shifted indices.
            navigation.destinations.add(moreItemIndex, createContextMenuBottomBarNode())
        }
        navigation.destinations.forEachIndexed { index, destination ->
            // "More" tab cannot and should not have state injected
            if (!hasMoreItem || index != moreItemIndex) {
                // Destinations that already observe something keep their own states, so the
                // index-based matching is applied only once.
                if (destination.observe == null) { // Only create the state if not already created.
                    destination.observe = "RuntimeState.BottomBarSelection.SelectedBottomBarIndex"
                    destination.getState(Navigation.StateType.INACTIVE).matches = "!exactly=$index"
                    destination.getState(Navigation.StateType.SELECTED).matches = "exactly=$index"
                }
            }
        }

        // Overflow entries are published as a ContextOptions module under this module's id, which
        // is what presentActions is later given.
        val navigationOverflow = retrieveOverflowNavigation()
        val modules = mapOf(
            "ModuleType" to "ContextOptions",
            "Navigation" to navigationOverflow?.toConfiguration()
        )
        Core.configurationCore.updateConfigurationAtIdWithResult(
            moduleId,
            mapOf(
                "Navigation" to navigation.toConfiguration(),
                "ExtendedActionsModule" to modules
            )
        ) { configurationUpdated ->
            @Suppress("UNCHECKED_CAST")
            val interpolatedNavigationDestinations =
                (configurationUpdated?.get("Navigation") as? List<Map<String, Any?>>)?.mapNotNull { Navigation.Destination.mapToDestination(it) }
            // Destinations that fail to map are dropped, and a missing "Navigation" entry yields
            // an empty bar.
            returnUpdatedNavigation(Navigation(interpolatedNavigationDestinations ?: listOf()))
        }
    }

    private fun setupOnBackPressedListener() {
        val activity = context as ComponentActivity
        // Posting defers registration until after the current main-thread work. The callback is
        // tied to the activity's lifecycle.
        Handler(Looper.getMainLooper()).post {
            activity.onBackPressedDispatcher.addCallback(
                activity,
                object : OnBackPressedCallback(true) {
                    override fun handleOnBackPressed() {
                        // Check if there are more Custom WebViews stacked and if so - go back to them
                        if (bottomBarAdapter?.shouldGoBackInCustomWebView()?.isNotEmpty() == true) {
                            Core.applicationCore.navigateTo(bottomBarAdapter?.shouldGoBackInCustomWebView().toString())
                        } else {
                            // Since this is the bottom bar, we execute normal back behavior only if we're on "root" tab
                            if (bottomBarAdapter?.isFirstItemSelected() != false) {
                                isEnabled = false
                                activity.onBackPressedDispatcher.onBackPressed()
                                isEnabled = true
                            } else {
                                // On any other tab, back returns to the first tab instead of
                                // leaving.
                                bottomBarAdapter?.selectFirstItem()
                            }
                        }
                    }
                }
            )
        }
    }

    override fun applyTheme() {
        val themeColor = module.getThemeColor(ThemeColor.BOTTOM_BAR_BACKGROUND)
        moduleView.setBackgroundColor(NativeMapper.getColor(themeColor))
    }

    /**
     * Only the text before the first dot selects the action. Any other prefix is ignored.
     */
    override fun navigateTo(localPath: String) {
        if (localPath.substringBefore('.') == "update") {
            handleBottomBarUpdate(localPath)
        } else if (localPath.substringBefore('.') == "openOverflow") {
            openBottomBarOverflow()
        }
    }

    private fun handleBottomBarUpdate(path: String) {
        // Example: "update.tab(path=Home.Feed)" captures "Home.Feed". Only the first match is
        // used.
        val regex = "path=([^\\s,)]+)" // Capture sub path and following path to be updated
        val matcher = Pattern.compile(regex).matcher(path)

        if (matcher.find()) {
            val subPath = matcher.group(1)
            subPath?.let { bottomBarAdapter?.updateSelectedStateForPath(it) }
        }
    }

    private fun openBottomBarOverflow() {
        // When navigation is blocked, tapping "More" does nothing.
        if (Core.applicationCore.navigationBlocked()) {
            return
        }
        Core.applicationCore.navigateTo(
            "Application:presentActions(moduleId=$moduleId,title='More options',hasCloseOption=true)"
        )
    }

    /**
     * Returns the entries after the "More" slot, or null when there are none, so the
     * ContextOptions module gets a null navigation.
     */
    private fun retrieveOverflowNavigation(): Navigation? {
        val startIndex = moreItemIndex + 1
        return if (startIndex < navigation.destinations.size) {
            val destinations =
                navigation.destinations.subList(startIndex, navigation.destinations.size)
            Navigation(destinations)
        } else {
            null
        }
    }

    /**
     * Appends seven items in a fixed order: two dump actions, then five configuration loaders. A
     * template that fails to map throws at its !!.
     */
    private fun createDebugTabItems(items: MutableList<Navigation.Destination>) {
        val dumpConfigItem = Navigation.Destination.mapToDestination(
            Core.applicationCore.configurationFromTemplateAsMap(
                "BottomBarStatelessNavigationButton",
                mapOf(
                    "target" to "Debug:dumpconfig()",
                    "text" to "Dump Conf",
                    "icon" to "debug"
                )
            )
        )
        items.add(dumpConfigItem!!)

        val dumpModulesItem = Navigation.Destination.mapToDestination(
            Core.applicationCore.configurationFromTemplateAsMap(
                "BottomBarStatelessNavigationButton",
                mapOf(
                    "target" to "Debug:dumpmodules()",
                    "text" to "Dump Attached Modules",
                    "icon" to "debug"
                )
            )
        )
        items.add(dumpModulesItem!!)

        val alpha = Core.applicationCore.configurationFromTemplateAsMap(
            "BottomBarStatelessNavigationButton",
            mapOf(
                "target" to "Application:loadConfiguration(url=https://test.configs.example/modular/Configurations/alpha.json)",
                "text" to "Config: Alpha",
                "icon" to "revert"
            )
        )
        val beta = Core.applicationCore.configurationFromTemplateAsMap(
            "BottomBarStatelessNavigationButton",
            mapOf(
                "target" to "Application:loadConfiguration(url=https://test.configs.example/modular/Configurations/beta.json)",
                "text" to "Config: Beta",
                "icon" to "revert"
            )
        )
        val gamma = Core.applicationCore.configurationFromTemplateAsMap(
            "BottomBarStatelessNavigationButton",
            mapOf(
                "target" to "Application:loadConfiguration(url=https://test.configs.example/modular/Configurations/gamma.json)",
                "text" to "Config: Gamma",
                "icon" to "revert"
            )
        )
        val newStyle = Core.applicationCore.configurationFromTemplateAsMap(
            "BottomBarStatelessNavigationButton",
            mapOf(
                "target" to "Application:loadConfiguration(url=https://test.configs.example/modular/Configurations/new_style.json)",
                "text" to "Config: New_style",
                "icon" to "revert"
            )
        )
        val oldStyle = Core.applicationCore.configurationFromTemplateAsMap(
            "BottomBarStatelessNavigationButton",
            mapOf(
                "target" to "Application:loadConfiguration(url=https://test.configs.example/modular/Configurations/old_style.json)",
                "text" to "Config: Old_style",
                "icon" to "revert"
            )
        )

        items.add(Navigation.Destination.mapToDestination(gamma)!!)
        items.add(Navigation.Destination.mapToDestination(beta)!!)
        items.add(Navigation.Destination.mapToDestination(alpha)!!)
        items.add(Navigation.Destination.mapToDestination(newStyle)!!)
        items.add(Navigation.Destination.mapToDestination(oldStyle)!!)
    }

    /**
     * Its target carries this module's id plus "openOverflow", the case that navigateTo handles.
     */
    private fun createContextMenuBottomBarNode(): Navigation.Destination {
        val navigationOverflowTabModule = Core.applicationCore.configurationFromTemplateAsMap(
            "BottomBarNavigationButton",
            mapOf(
                "target" to ".$moduleId.openOverflow",
                "text" to "More",
                "icon_active" to "more",
                "icon_inactive" to "more",
                "matchValue" to "true"
            )
        )
        // Assumes the template map is mutable. A preset Observe also means the null check in
        // setupForUniverse never overwrites its state.
        @Suppress("UNCHECKED_CAST")
        (navigationOverflowTabModule as MutableMap<String, Any>)["Observe"] = "RuntimeState.BottomBarSelection.MoreOptionSelected"
        return Navigation.Destination.mapToDestination(navigationOverflowTabModule)!!
    }

    /**
     * Falls back to 5 visible slots when "MaxItems" is not configured.
     */
    private fun findDefaultMaxItemsValue(): Int = module.getPropertyInt("MaxItems", 5)
}
