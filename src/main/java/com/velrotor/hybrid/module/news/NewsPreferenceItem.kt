/*
 * A button-style preference for one news term that records the chosen option as that term's
 * weight. navigateTo receives the selected option's NavigationPoint, parses it as a Long, and puts
 * it into a copy of the current weights under the module's term. It then writes the map to the
 * NewsPreferences configuration, which the feed subscribes to, and stores the same map as
 * persistent state on the next clean loop.
 */
package com.velrotor.hybrid.module.news

import android.content.Context
import android.view.ViewGroup
import androidx.lifecycle.Lifecycle
import com.velrotor.core.ApplicationCoreModuleContainerUXInterface
import com.velrotor.core.Core
import com.velrotor.hybrid.module.ButtonNavigationModule

class NewsPreferenceItem(
    containerPage: ApplicationCoreModuleContainerUXInterface,
    moduleId: String,
    context: Context,
    lifecycle: Lifecycle
) : ButtonNavigationModule(containerPage, moduleId, context, lifecycle) {

    override fun defaultHeight(): Int = ViewGroup.LayoutParams.WRAP_CONTENT

    override fun navigateTo(localPath: String) {
        Core.log("**** NewsPreference: $moduleId path: $localPath")
        // Falls back to the term undefined when the property is absent.
        val term =  module.getPropertyString("term", "undefined")
        val weightsConf = module.getMap("NewsPreferences.weights")
        val weights: MutableMap<String, Long> = (weightsConf as Map<String, Long>).toMutableMap()
        // A path such as 33 stores weight 33; a non-numeric path makes toLong throw.
        weights[term] = localPath.toLong()
        // Add the weights in the conf storage.
        Core.configurationCore.updateConfigurationAtId("NewsPreferences", mapOf("weights" to weights))
        // Persisting is deferred, while the configuration update above takes effect at once.
        Core.configurationCore.runOnNextCleanLoop {
            // On the next clean loop, persist the new weights.
            Core.configurationCore.setPersistentState("NewsPreferences", "weights", weights)
        }
        Core.log("**** NewsPreference: $weights")
    }

    companion object {
        const val MODULE_TYPE = "NewsPreference"
    }
}
