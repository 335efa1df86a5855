/*
 * Shows a clickable region label with a chevron in a top bar, and can host one nested title module
 * built from the first entry of its "modules" list. It also acts as that title's container: when
 * the title asks to be displayed, moduleNeedsDisplay themes it, places it in the title holder and
 * then finishes this module's own attach. The label follows the "currentRegion" property through a
 * subscription. Taps on the label or the title try the module's navigation destinations in order.
 * Detaching also detaches the title and stops observing under observerId.
 */
package com.velrotor.hybrid.module.navigationBar

import android.content.Context
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.Lifecycle
import com.velrotor.core.ApplicationCoreModuleContainerUXInterface
import com.velrotor.core.ConfigurationAccessor
import com.velrotor.core.ConfigurationHelper
import com.velrotor.core.Core
import com.velrotor.core.Navigation
import com.velrotor.core.Region
import com.velrotor.hybrid.R
import com.velrotor.hybrid.module.ModuleFactory
import com.velrotor.hybrid.Module
import com.velrotor.hybrid.applyDrawableColorTheme
import com.velrotor.hybrid.applyFontTheme
import kotlin.random.Random

class TopBarRegionPickerModule(container: ApplicationCoreModuleContainerUXInterface, moduleId: String, context: Context, lifecycle: Lifecycle?) : Module(container, moduleId, context, lifecycle), ApplicationCoreModuleContainerUXInterface {
    private var titleModule: Module? = null
    private val pickerFont = "universe_sub_title"
    private val pickerColor = "brandColor_primary"
    private var environmentId: String? = null

    /**
     * Both keys are reused by applyTheme, so the label font and the chevron tint share one colour
     * entry.
     */
    override fun themeProperties() = listOf(pickerFont,pickerColor)

    /**
     * Suffixes a random int to the module id, e.g. "picker" plus 42 gives "picker42";
     * detachModuleConfiguration unobserves with this id.
     */
    private val observerId = moduleId + Random.nextInt()
    private val layout: View = inflate(context, R.layout.navigation_bar_top_region_picker, this)
    private val regionPicker: ConstraintLayout = layout.findViewById(R.id.region_picker)!!
    internal val pickerText: TextView = regionPicker.findViewById(R.id.region_picker_text)!!
    private val chevron: ImageView = regionPicker.findViewById(R.id.picker_chevron)!!
    private val titleHolder: FrameLayout = layout.findViewById(R.id.region_picker_title_holder)!!
    private lateinit var moduleNavigation: Navigation

    @Suppress("UNCHECKED_CAST")
    override fun attached() {
        // Must run before needsDisplay, which reads this lateinit field and would throw if it were
        // still unset.
        moduleNavigation = (module as ConfigurationAccessor).getNavigation()
        (module.getList("modules") as? List<Map<String, Any>>)?.getOrNull(0)
            ?.let { titleModule = ModuleFactory(this,context,lifecycle).createAndAttach(it) }
            // Without a title the picker asks to be shown at once; with one, once the title shows.
            ?: super.attached()
        // The callback receives the changed property names and a helper from which the new region
        // map is read.
        subscribeToProperty("currentRegion",::updateRegionPickerText)
        titleModule?.setOnClickListener { onRegionPickerClick() }
        regionPicker.setOnClickListener { onRegionPickerClick() }
    }

    internal fun updateRegionPickerText(properties:List<String>,result:ConfigurationHelper){
        runOnMainLoop {
            // With prefix "Region" and a region named "North", the label reads "Region North".
            val region = Region.mapToRegion(result.getMap("currentRegion"))
            val textPrefix = (module as ConfigurationAccessor).getPropertyString("regionText")
            pickerText.text = textPrefix + " " + region?.name
        }
    }

    // Navigates to the first destination the application core accepts
    private fun onRegionPickerClick(){
        val nav = Core.applicationCore.navigationForId(moduleId)
        // firstOrNull's predicate does the navigating, so trying stops at the first accepted
        // target; a null navigation or empty list does nothing.
        nav?.destinations?.firstOrNull { Core.applicationCore.navigateTo(it.target) }
    }

    override fun detachModuleConfiguration() {
        super.detachModuleConfiguration()
        // The nested title is detached along with this module, before the observer is removed.
        titleModule?.detachModuleConfiguration()
        Core.applicationCore.unobserve(observerId)
    }

    override fun applyTheme() {
        super.applyTheme()
        pickerText.applyFontTheme(module.getThemeFont(pickerFont,pickerColor))
        chevron.applyDrawableColorTheme(module.getThemeColor(pickerColor))
    }

    /**
     * Adds no spacing around this module.
     */
    override fun defaultModuleSpacing() = 0

    override fun moduleNeedsDisplay(moduleId: String) {
        runOnMainLoop {
            titleModule?.let {
                // The parent check adds the title view only once, because Android refuses to add a
                // view that already has a parent; later requests only reach super.attached.
                if(it.parent == null){
                    it.applyTheme()
                    titleHolder.addView(titleModule)
                    it.shown()
                }
            }
            super.attached()
        }
    }

    /**
     * The picker is shown only when at least one navigation destination is configured.
     */
    override fun needsDisplay(): Boolean = moduleNavigation.destinations.any()

    override fun scrollToTop() {
        TODO("Not yet implemented")
    }

    override fun scrollToModule(moduleId: String) {
        TODO("Not yet implemented")
    }

    override fun moduleSpacing(): Int {
        TODO("Not yet implemented")
    }

    override fun enclosingContainerId(): String {
        TODO("Not yet implemented")
    }
}
