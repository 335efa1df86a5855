/*
 * Configures a login container from its own configuration. When it is attached, it reads the
 * container's PublicationKey, keeps the parsed key, and writes the raw value into every Login
 * module's configuration node. In onCreate it makes sure billing is set up. If a key was parsed,
 * it adds a page titled with the translated "Buy" at the front of the pages, unless such a page
 * already exists. detachContainerConfiguration removes every page with that title before the base
 * detach runs. The Buy page only appears when publicationKey is already set by the time onCreate
 * runs.
 */
package com.velrotor.hybrid.container

import android.content.Context
import android.os.Bundle
import com.velrotor.core.ApplicationCoreContainerUXInterface
import com.velrotor.core.Core
import com.velrotor.core.publication.PublicationKey
import com.velrotor.hybrid.purchase.ProductHandler
import com.velrotor.hybrid.purchase.VLProduct

class LoginContainer : ContainerFragment(), ApplicationCoreContainerUXInterface {

    /**
     * Null until attached runs, and still null if the stored value cannot be parsed.
     */
    var publicationKey: PublicationKey? = null
    /**
     * Passed as the Products of the generated Buy module.
     */
    private var mProducts: List<VLProduct> = ArrayList()

    override fun attached() {

        // Read the PublicationKey of this container and pass it on to any Login modules
        val pubKey = container.getPropertyString("PublicationKey", "")
        publicationKey = PublicationKey.fromUrlValueOrNull(pubKey)


        // The casts expect each page to have a Modules list and each module to have String
        // ModuleType and Id entries; a missing or differently typed entry throws.
        val pages = container.getList("Pages") as MutableList<Map<String, Any>>
        pages.forEach { page ->
            val modules = page["Modules"] as List<Map<String, Any>>
            modules.forEach modules@{ module ->
                if ((module["ModuleType"] as String) == "Login") {
                    val values = HashMap<String, Any>()
                    values["PublicationKey"] = pubKey
                    // The completion block only logs.
                    Core.configurationCore.updateConfigurationAtId(
                        nodeId = module["Id"] as String,
                        changes = values
                    ) {
                        Core.log("**** ArticleContainerFragment: containerNeedsUpdate($containerId)")
                    }
                }
            }
        }
        super.attached()

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Billing is set up only once, through the shared ProductHandler.
        if (ProductHandler.mBillingClient == null) {
            ProductHandler.getInstance().setupBilling(activity as Context)
        }

        if (publicationKey != null) {
            addBuyModule(publicationKey!!)
        }

        super.onCreate(savedInstanceState)
    }

    // Adds a page with a Buy module at the start of the container unless a Buy page is already there.
    // Pages without a title get their modules pushed to the configuration again.
    private fun addBuyModule(publicationKey: PublicationKey) {
        var foundPage = false
        val currentPages = container.getList("Pages") as MutableList<Map<String, Any>>
        init@ for (page in currentPages) {
            val title = page["Title"] as String?
            if (title.equals(Core.translate("Buy"), false)) {
                foundPage = true
            }
            // Untitled pages must have a non-null Modules list, or the !! throws, and a String Id.
            if (page["Title"] == null) {
                val modules = page["Modules"] as List<Any>?
                val id = page["Id"] as String
                Core.log(id)
                Core.configurationCore.updateConfigurationAtId(
                    nodeId = id,
                    changes = mapOf("Modules" to modules!!)
                ) {
                    Core.log("**** ArticleContainerFragment: containerNeedsUpdate($containerId)")
                }
                continue@init
            }
        }

        if (!foundPage) {
            // Build the Buy module
            val buyModule =
                mapOf(
                    "ModuleType" to "Buy",
                    "Products" to mProducts,
                    "PublicationKey" to publicationKey.urlValue()
                )

            // Create a new Page Map and add it to the current list of maps
            val buyPage = mapOf("Title" to Core.translate("Buy"), "Modules" to listOf(buyModule))

            // Update the Container
            val values = mapOf("Pages" to currentPages)
            // Index 0 places the Buy page first.
            currentPages.add(0, buyPage)

            Core.configurationCore.updateConfigurationAtIdWithResult(
                containerId, values
            ) {
                Core.log("** Container: $it")
            }
        }
    }

    /**
     * Rebuilds the page list without any page titled with the translated "Buy", removing
     * duplicates too. If no such page exists, no update is sent.
     */
    private fun removeBuyModule() {
        var found = false
        val currentPages = container.getList("Pages") as MutableList<Map<String, Any>>
        val pages: MutableList<Any> = ArrayList()
        init@ for (page in currentPages) {
            val title = page["Title"] as String?
            if (title.equals(Core.translate("Buy"), false)) {
                found = true
                continue@init
            } else {
                pages.add(page)
            }
        }
        if (!found) {
            return
        }
        // Update the Container
        val values = mapOf("Pages" to pages)

        Core.configurationCore.updateConfigurationAtIdWithResult(containerId, values) {
            Core.log("** Container: $it")
        }
    }

    override fun detachContainerConfiguration() {
        // The Buy page is removed before the base class detaches the configuration.
        removeBuyModule()
        super.detachContainerConfiguration()
    }
}
