/*
 * Builds the preferences screen from configuration rather than drawing it. In attached, the
 * expandConfigurationAtId callback assembles an instructions block, one NewsPreference item per
 * term found in the feed's article group, and a confirm button leading to the article feed, then
 * adds them under this module's id. Each item gets its own copy of the PreferenceOptions list,
 * rewritten by adjustPreferenceOptionToTerm so every option carries a numeric weight and
 * highlights itself when the term's stored weight matches. The configuration attach and detach
 * overrides only log around the base behaviour.
 */
package com.velrotor.hybrid.module.news

import android.content.Context
import androidx.lifecycle.Lifecycle
import com.velrotor.core.ApplicationCoreModuleContainerUXInterface
import com.velrotor.core.Core
import com.velrotor.core.ModuleConfigurationBuilder
import com.velrotor.core.Navigation
import com.velrotor.hybrid.Module
import java.util.ArrayList

class NewsPreferenceExpander(
    containerPage: ApplicationCoreModuleContainerUXInterface,
    moduleId: String,
    context: Context,
    lifecycle: Lifecycle
) : Module(containerPage, moduleId, context, lifecycle) {

    override fun attached() {
        Core.applicationCore.expandConfigurationAtId(moduleId) {
            val modules = ArrayList<Map<String, Any?>>()

            // Instructions shown above the generated preference items.
            val map = mapOf(
                "Id" to "${moduleId}_instructions",
                "ModuleType" to "EmptyLayout",
                "height" to -2,
                "text" to "Select what interest you and what don't and get all the news in the order that matches your interest",
            )
            modules.add(map)
            // PreferenceOptions is the shared template; every term receives its own rewritten copy
            // below.
            val navigation = module.getList("PreferenceOptions") as List<Map<String, Any>>
            // The index gives each item a distinct id, e.g. moduleId_0, moduleId_1.
            Core.articleCore.termsInArticleGroupByFeed(module.getPropertyString("feed", "reutlinger_test")).forEachIndexed { index, s ->
                val moduleConf = ModuleConfigurationBuilder(NewsPreferenceItem.MODULE_TYPE).apply {
                    addProperty("Id", "${moduleId}_${index}")
                    addProperty("Title", s)
                    addProperty("Theme|module_header_font", "inter_semi_bold 16sp")
                    // NewsPreferenceItem reads this term back to decide which weight entry it
                    // updates.
                    addProperty("term", s)
                    addProperty("Navigation", adjustPreferenceOptionToTerm(navigation, s))
                }.toConfiguration()

                modules.add(moduleConf)
            }

            // Added last, so the confirm button follows every preference item.
            modules.add(
                mapOf(
                    "Id" to "${moduleId}_confirm",
                    "ModuleType" to "NavigationButton",
                    "NavigationPoint" to ".ArticleFeedContainer",
                    @Suppress("SpellCheckingInspection")
                    "Text" to "Use Settings"
                )
            )

            Core.applicationCore.addModulesWithModule(moduleId, modules)
        }
        super.attached()
    }


    /**
     * Spreads option values evenly from 0 by integer division: 3 options give step 33 and values
     * 0, 33, 66, while 4 options give 0, 25, 50, 75. Each value becomes the option's
     * NavigationPoint, a number string that NewsPreferenceItem.navigateTo parses with toLong.
     */
    private fun adjustPreferenceOptionToTerm(preferenceOptions: List<Map<String, Any?>>, term: String): List<Map<String, Any?>> {
        // With no options there is nothing to rewrite and the list is returned as is.
        if (preferenceOptions.isEmpty())
            return preferenceOptions

        val nop = preferenceOptions.toList()
        val difference = 100/preferenceOptions.size
        return nop.mapIndexed { index, conf ->
            val destination = (conf as Map<String, Any?>).toMutableMap()
            val value = index * difference
            destination["NavigationPoint"] = value.toString()
            val dest = Navigation.Destination.mapToDestination(destination)!!
            // SELECTED matches only when the observed weight equals this option's value; DEFAULT
            // and INACTIVE match every other value, and other state types are left alone.
            dest.states.forEach {
                when(it.stateType) {
                    Navigation.StateType.DEFAULT -> it.matches = "!exactly=$value"
                    Navigation.StateType.INACTIVE -> it.matches = "!exactly=$value"
                    Navigation.StateType.SELECTED -> it.matches = "exactly=$value"
                    else -> {}
                }
            }
            // Ties the states to this term's own weight, e.g. term sport observes
            // NewsPreferences.weights.sport.
            dest.observe = "NewsPreferences.weights.$term"
            dest.toConfiguration()
        }
    }

    // The expander makes configuration and shows nothing itself: a list shows its modules.
    override fun needsDisplay(): Boolean {
        return false
    }

    override fun attachModuleConfiguration() {
        super.attachModuleConfiguration()
        Core.log("** NewsPreferenceExpander: $moduleId attachConf")
    }

    override fun detachModuleConfiguration() {
        super.detachModuleConfiguration()
        Core.log("** NewsPreferenceExpander: $moduleId detachConf")
    }

}
