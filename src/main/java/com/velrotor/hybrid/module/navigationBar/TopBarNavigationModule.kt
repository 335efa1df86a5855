/*
 * Shows a configured navigation as a horizontal RecyclerView of items inside a top bar. On attach,
 * destination targets are prefixed with a companion module id, and the core is asked to expand
 * this module's configuration with two callbacks. initializeTopBarNavigation may collapse all
 * destinations into a single "more" button that presents them as a ContextOptions module, writing
 * that back into the configuration. Both paths end in initializeTopBarAdapter, which builds the
 * list on the main thread and only then calls the base attached().
 */
package com.velrotor.hybrid.module.navigationBar

import com.velrotor.hybrid.module.consent.ConsentModule.ItemSpacingDecoration
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.View

import androidx.lifecycle.Lifecycle
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.velrotor.core.ApplicationCoreModuleContainerUXInterface
import com.velrotor.core.ConfigurationAccessor
import com.velrotor.core.Core
import com.velrotor.core.Navigation
import com.velrotor.core.Navigation.StateType.DEFAULT
import com.velrotor.hybrid.Module
import com.velrotor.hybrid.R
import com.velrotor.hybrid.ScreenUtility

class TopBarNavigationModule(container: ApplicationCoreModuleContainerUXInterface,
                             moduleId: String,
                             context: Context,
                             lifecycle: Lifecycle?) : Module(container, moduleId, context, lifecycle) {


    private var layout = View.inflate(context, R.layout.navigation_bar_top_navigation, this)
    private lateinit var adapter: NavigationModuleListAdapter
    /**
     * This holds an empty navigation until attached replaces it.
     */
    private var navigation = Navigation(emptyList<Navigation.Destination>())

    override fun attached() {
        // Enrichment happens first, so collapsed items also carry the prefixed targets.
        navigation = enrichNavigationWithUxModuleTarget((module as ConfigurationAccessor).getNavigation())
        Core.applicationCore.expandConfigurationAtId(moduleId, ::initializeTopBarNavigation, ::initializeTopBarAdapter)
    }

    /*
     * check if overlay is on top of universestack, then force collapse if destinationcount > 3
     * The forceCollapse property can also force this to be collapsed into a contextoption module
     */
    internal fun initializeTopBarNavigation() {
        // Collapse happens when forced and there is at least one destination, or when an overlay
        // is on top of the stack and there are more than three destinations. Four destinations
        // collapse, three stay.
        if (((module as ConfigurationAccessor).getPropertyBoolean("forceCollapse") == true && navigation.destinations.isNotEmpty()) || (Core.applicationCore.topOfUniverseStackIsOverlay() && navigation.destinations.count() > 3)) {
            // Each destination becomes a map built from the template, filled with its target and
            // its default state's text and icon; a null text or icon becomes "".
            val actions = navigation.destinations.map { destination ->
                val defaultState = destination.getState(DEFAULT)
                Core.applicationCore.configurationFromTemplateAsMap("TopBarNavigationExtendedItemButton",
                        mapOf("target" to destination.target, "text" to (defaultState.text ?: ""), "icon" to (defaultState.icon ?: "")))
            }
            val actionsModule = mapOf("ModuleType" to "ContextOptions",
                    "Navigation" to actions)

            // first() cannot fail here, because both collapse conditions need at least one
            // destination.
            val color = navigation.destinations.first().getState(DEFAULT).color
            val navigationStateList: MutableList<Navigation.State> = mutableListOf(Navigation.State(DEFAULT, "", "context_more", color))
            // The single destination targets the actions presenter for this module; for moduleId
            // "nav1" it is "Application:presentActions(moduleId=nav1)", with the context_more icon
            // and the first destination's color.
            val moduleNavigation = Navigation(listOf(Navigation.Destination("Application:presentActions(moduleId=$moduleId)", "", navigationStateList, false)))
            Core.configurationCore.updateConfigurationAtId(moduleId, mapOf("Navigation" to moduleNavigation.toConfiguration(), "ExtendedActionsModule" to actionsModule)) {
                // The navigation is reread from the updated configuration, now one destination,
                // rather than taken from the local moduleNavigation.
                navigation = (module as ConfigurationAccessor).getNavigation()
                initializeTopBarAdapter()
            }
        } else {
            initializeTopBarAdapter()
        }
    }

    internal fun initializeTopBarAdapter() {
        // The list is set up in a main-thread post, and super.attached() runs inside it, so the
        // base attach happens only after the adapter exists.
        Handler(Looper.getMainLooper()).post {
            findViewById<RecyclerView>(R.id.notification_navigation_layout)!!.apply {
                layoutManager = LinearLayoutManager(this@TopBarNavigationModule.context, LinearLayoutManager.HORIZONTAL, false)
                // The qualified this selects the module's adapter field, not the RecyclerView's
                // own adapter property.
                this@TopBarNavigationModule.adapter = NavigationModuleListAdapter(navigation, lifecycle, container.enclosingContainerId())
                // Item spacing comes from the itemSpacing property, 8 dp by default, converted to
                // pixels.
                addItemDecoration(ItemSpacingDecoration(ScreenUtility.dpToPx(module.getPropertyInt("itemSpacing", 8))))
                adapter = this@TopBarNavigationModule.adapter
            }
            super.attached()
        }
    }

    private fun enrichNavigationWithUxModuleTarget(navigation: Navigation): Navigation {
        val configuredCompanionTarget = (module as ConfigurationAccessor).getPropertyString("CompanionModuleTargetType")
        // When no companion module is found, the navigation is returned unchanged.
        val companion = Core.applicationCore.companionModuleForModule(moduleId, configuredCompanionTarget) ?: return navigation
        val destinations = mutableListOf<Navigation.Destination>()
        navigation.destinations.forEach { destination ->
            if (destination.target.contains("Application") || destination.target.contains("Viewer")) {
                destinations.add(destination)
            } else {
                val enrichedTarget = ".$companion.${destination.target}"
                val enrichedDestination = destination.copy(target = enrichedTarget)
                destinations.add(enrichedDestination)
            }
        }
        return Navigation(destinations)
    }
}
