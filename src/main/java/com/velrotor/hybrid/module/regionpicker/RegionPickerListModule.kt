/*
 * Shows a region picker made of a description text and a vertical list of child modules. The
 * children are built from configuration and added to the layout only once every child is ready.
 * Attaching expands this module's configuration and subscribes to "regions" and "modules".
 * "regions" becomes SubHeader and RegionPickerItem module maps that are handed to the application
 * core, while each "modules" entry is created through this class's own factory. createdModuleIds
 * is shared by both creation passes, so each Id yields at most one child, and children report back
 * through moduleNeedsDisplay because this class is also their container.
 */
package com.velrotor.hybrid.module.regionpicker

import android.content.Context
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.lifecycle.Lifecycle
import com.velrotor.core.ApplicationCoreModuleContainerUXInterface
import com.velrotor.core.ConfigurationHelper
import com.velrotor.core.Core
import com.velrotor.core.Region
import com.velrotor.core.util.ThemeFont
import com.velrotor.hybrid.Module
import com.velrotor.hybrid.R
import com.velrotor.hybrid.applyFontTheme
import com.velrotor.hybrid.module.ModuleFactory

class RegionPickerListModule(container: ApplicationCoreModuleContainerUXInterface, moduleId: String, context: Context, lifecycle: Lifecycle?) : Module(container, moduleId, context, lifecycle), ApplicationCoreModuleContainerUXInterface {
    companion object {
        const val MODULE_TYPE = "RegionPickerList"
    }

    /**
     * The layout is inflated into this view, so the description and list views below are looked up
     * inside it.
     */
    private val layout = View.inflate(context, R.layout.region_picker_list, this)
    private val descriptionText = layout.findViewById<TextView>(R.id.region_picker_description_text)
    private val regionsList = layout.findViewById<LinearLayout>(R.id.region_picker_regions_recyclerview)

    /**
     * These are theme keys rather than literal values; they are listed in themeProperties and
     * resolved through the module's theme.
     */
    private val titleColor = "content_header_color"
    private val descriptionFont = "menu_body"

    private val descriptionColor = "content_color_secondary"

    val moduleList: MutableList<Module> = mutableListOf()
    /**
     * add returns false for an Id already present, which is how both creation passes skip repeated
     * entries.
     */
    private val createdModuleIds = mutableSetOf<String>()
    /**
     * The factory gets this class as its container, so the children it creates call
     * moduleNeedsDisplay here.
     */
    val factory = ModuleFactory(this,context,lifecycle)

    override fun themeProperties(): List<String> = listOf(
        ThemeFont.MENU_H1.key,
        titleColor,
        descriptionFont,
        descriptionColor,
        ThemeFont.MENU_ITEM.key
    )


    override fun attached() {
        Core.log("RegionPickerList attached()")
        // Without an "environment" property nothing is subscribed and no children are created, so
        // super.attached is never reached through moduleNeedsDisplay.
        this.module.getPropertyStringOrNull("environment") ?: run{
            Core.errorLog("RegionPickerListModule missing environment configuration")
            return
        }
        setupDescriptionText()

        // The first lambda registers the subscriptions and the second creates children from the
        // "modules" list as it stands then; expandConfigurationAtId decides when each runs.
        Core.applicationCore.expandConfigurationAtId(moduleId,{
            subscribeToProperty("regions",::updateRegionsList)
            subscribeToRawProperties(listOf("modules"),::updateModules)
        }
        ,{
            val modules: List<Map<String, Any>> = module.getList("modules") as List<Map<String, Any>>
            modules.forEach {
                val moduleId = it["Id"] as String
                if (!createdModuleIds.add(moduleId)) return@forEach
                val moduleType = it["ModuleType"] as String
                val m = factory.createAndAttach(moduleType,moduleId)
                moduleList.add(m)
            }
        })

    }

    private fun updateRegionsList(properties: List<String>, result: ConfigurationHelper) {
        val showHeaders = module.getPropertyBoolean("showHeaders")
        val regions = result.getList("regions")

        // An empty "regions" list adds no modules at all.
        if (regions.isNotEmpty()){
            val modules = regionSectionConfig(regions,module.getPropertyString("environment"), showHeaders)
            Core.applicationCore.addModulesToModuleList(moduleId,modules)
        }

    }

    /**
     * Take regions A (category "North"), B (no category) and C ("North") with showHeaders false. A
     * category exists, so sections are on and the output is SubHeader_North, A, SubHeader_Other,
     * B, C. Regions keep their input order and are not regrouped under their header.
     */
    private fun regionSectionConfig(regionConfig: List<*>, environmentId: String?, showHeaders: Boolean = false): List<Map<String, Any?>> {
        val regions = regionConfig.mapNotNull { Region.mapToRegion(it)}

        // sections are shown when requested or when any region has a category
        val showSections = showHeaders || regions.any { (it.configuration?.get("category") as String?) != null }

        val modulesBySectionName = mutableMapOf<String,MutableList<String>>()

        val configuration = mutableListOf<Map<String,Any?>>()

        regions.forEach { region ->
            val category: String
            if (showSections) {
                // A missing or blank category falls into the "Other" section.
                category = (region.configuration?.get("category") as String?)
                    ?.takeIf { it.isNotBlank() } ?: "Other"

                val arr = modulesBySectionName[category] ?: mutableListOf()

                // A header is emitted only the first time a category is seen, which is tracked by
                // its list still being empty.
                if (arr.isEmpty()) {
                    configuration.add(
                        mapOf(
                            "ModuleType" to "SubHeader",
                            "Id" to "SubHeader_$category",
                            "header" to category,
                        )
                    )
                }

                modulesBySectionName[category] = arr
                arr.add(category)
            }

            configuration.add(regionItemModuleConfig(region,environmentId))
        }
        return configuration
    }

    /**
     * Each item carries one navigation entry built from the "RegionPickerOption" template with the
     * region's titles, name and environment.
     */
    private fun regionItemModuleConfig(region: Region, environmentId: String?): Map<String, Any?> =
        mutableMapOf(
            "ModuleType" to "RegionPickerItem",
            "regionEnvironment" to environmentId,
            "Navigation" to listOf(
                Core.applicationCore.configurationFromTemplateAsMap("RegionPickerOption", mapOf(
                    "title" to region.titles,
                    "environmentId" to environmentId,
                    "regionName" to region.name,
                ))
            )
        )


    fun updateModules(properties: List<String>, result: ConfigurationHelper) {
        val modules = result.getList("modules") as List<Map<String,Any>>
        // The list is read on the calling thread, but children are created and deduplicated on the
        // main loop.
        runOnMainLoop {
            modules.forEach {
                val moduleId = it["Id"] as String
                if (!createdModuleIds.add(moduleId)) return@forEach
                val moduleType = it["ModuleType"] as String
                val m = factory.createAndAttach(moduleType,moduleId)
                moduleList.add(m)
            }
        }

    }
    private fun setupDescriptionText() {
        descriptionText!!.text = module.getPropertyString("descriptionText")
        // A blank description hides the view entirely instead of leaving empty space.
        if (descriptionText!!.text.isBlank()) {
            descriptionText!!.visibility = GONE
        } else {
            descriptionText!!.visibility = VISIBLE
        }
    }

    override fun applyTheme() {
        super.applyTheme()
        descriptionText!!.applyFontTheme(module.getThemeFont(descriptionFont,descriptionColor))
    }


    /**
     * Children detach their configuration before this module's own configuration is detached.
     */
    override fun detachModuleConfiguration() {

        moduleList.forEach {
            it.detachModuleConfiguration()
        }
        super.detachModuleConfiguration()
    }

    override fun defaultModuleSpacing(): Int {
        TODO("Not yet implemented")
    }

    @Deprecated(message = "If a module needs to known the containers Id the should be made though the configuration")
    override fun enclosingContainerId(): String {
        TODO("Not yet implemented")
    }

    /**
     * With three children, the calls from the first two return without effect while any child is
     * unready. The last call adds all three views in list order, themes them and calls
     * super.attached. Once isReady is true, further calls do nothing.
     */
    override fun moduleNeedsDisplay(moduleId: String) {
        runOnMainLoop {
            if (isReady){
                // nothing to do once ready
            } else if (moduleList.any{!it.isReady}) {
                //do not display unready modules
            } else {
                moduleList.forEach {
                    regionsList!!.addView(it as View)
                    it.applyTheme()
                }
                Core.log("RegionPickerList moduleNeedsDisplay() calling super.attached")
                super.attached()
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

}
