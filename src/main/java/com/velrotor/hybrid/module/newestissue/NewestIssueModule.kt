/*
 * Shows the newest available issue as a cover with an optional strip of that issue's sections, and
 * hosts both as embedded child modules. When the module is attached, it reads its flags and
 * subscribes to the "available" list. When the first entry of that list changes, updateNewest
 * marks the module not ready, rebuilds the layout on the main thread, detaches the old children
 * and writes a fresh child configuration. The callback of that write creates a new
 * FrontpageItemModule and, if sections are shown, a new SectionModule, with this module as their
 * container. Their moduleNeedsDisplay calls then place and size them in their holders.
 */
package com.velrotor.hybrid.module.newestissue

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.os.Handler
import android.os.Looper
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.updateLayoutParams
import androidx.lifecycle.Lifecycle

import com.velrotor.core.ApplicationCoreModuleContainerUXInterface
import com.velrotor.core.ConfigurationAccessor
import com.velrotor.core.ConfigurationHelper
import com.velrotor.core.Core
import com.velrotor.core.DateHelper
import com.velrotor.core.ModuleSize
import com.velrotor.core.Provisional
import com.velrotor.core.util.ThemeColor
import com.velrotor.core.util.ThemeFont
import com.velrotor.core.util.ThemePadding
import com.velrotor.hybrid.Module
import com.velrotor.hybrid.NativeMapper
import com.velrotor.hybrid.R
import com.velrotor.hybrid.ScreenUtility
import com.velrotor.hybrid.applyFontTheme
import com.velrotor.hybrid.module.SectionModule
import com.velrotor.hybrid.module.frontpage.FrontpageItemModule
import com.velrotor.hybrid.ui.ImageHelper

import kotlin.random.Random
import kotlin.random.nextUInt

/**
 * Works both as a module inside its own container and as the container of its two children, which
 * report back through moduleNeedsDisplay and enclosingContainerId.
 */
class NewestIssueModule(
    container: ApplicationCoreModuleContainerUXInterface,
    moduleId: String,
    context: Context,
    lifecycle: Lifecycle?
) :
    Module(container, moduleId, context, lifecycle),
    ApplicationCoreModuleContainerUXInterface {

    //frontpage config fields
    private var frontpageProvisional: Provisional? = null
    /**
     * Replaced by a new instance each time the callback in updateEmbeddedModules runs, so it is
     * null until the first issue has been configured.
     */
    private var frontPageModule: FrontpageItemModule? = null
    /**
     * Assigned only in setupViews, which first runs in the posted block of updateNewest, so any
     * access before a non-empty list arrives throws.
     */
    private lateinit var frontpageHolder: FrameLayout
    private lateinit var title: TextView

    //section config fields
    private var sectionModule: SectionModule? = null

    /**
     * Read in attached, but it only takes effect on phones; see setSectionsUnderneathFrontpage.
     */
    private var displaySectionsBelow: Boolean = false
    /**
     * Height in dp of the section strip; it is added to moduleHeight in the stacked layout, sent
     * in the section configuration and applied to sectionHolder.
     */
    private var sectionHeight: Int = 150
    /**
     * Recomputed for each new issue from its section count and the skip flag.
     */
    private var displaySections: Boolean = false
    private lateinit var sectionHolder: FrameLayout

    //background config fields
    private var backgroundType = ""

    /**
     * updateEmbeddedModules replaces these with ids that carry a random suffix, and
     * moduleNeedsDisplay compares incoming ids against the latest values to tell which child has
     * reported.
     */
    private var frontpageModuleId = moduleId + "Frontpage"
    private var scrollPaneModuleId = moduleId + "ScrollPane"
    /**
     * When true, the strip leaves out the first section: the configuration slices from index 1,
     * and sections are shown only when there are at least two.
     */
    private var skipFrontpageInSectionModule: Boolean = false


    override fun themeProperties(): List<String> {
        return listOf(
            ThemeColor.BRAND_PRIMARY,
            ThemeFont.MODULE_CONTENT_H2,
            ThemeFont.MODULE_HEADER,
            ThemeColor.CONTENT_ELEMENT_ACCENT,
        )
            .map { it.key }
    }

    /**
     * backgroundType must be read here, before updateNewest can trigger setupViews, which picks
     * the background from it.
     */
    override fun attached() {
        skipFrontpageInSectionModule =
            module.getPropertyBoolean(PROPERTY_SKIP_FRONTPAGE_IN_SECTION_MODULE, false)
        backgroundType = (module as ConfigurationAccessor).getPropertyString(PROPERTY_BACKGROUND_TYPE)
        subscribeToProperty(PROPERTY_AVAILABLE, ::updateNewest)
        displaySectionsBelow = module.getPropertyBoolean(PROPERTY_SECTIONS_BELOW, false)

    }

    override fun defaultHeight(): Int = 320

    override fun defaultModuleSpacing(): Int = 0
    override fun requiredContent(): Boolean = true
    override fun supportsPullToRefresh(): Boolean = true

    /**
     * In the stacked phone layout the strip sits below the cover, so its height is added; for
     * example, a base of 320 becomes 470 with sections shown.
     */
    override fun moduleHeight(): Int {
        return if (setSectionsUnderneathFrontpage()) {
            super.moduleHeight() + if (displaySections) sectionHeight else 0
        } else
            super.moduleHeight()
    }


    /**
     * Only the first provisional is used. An empty list leaves the current display untouched, and
     * an issue equal to the one already shown returns early, so repeated deliveries do not rebuild
     * anything.
     */
    fun updateNewest(properties: List<String>, result: ConfigurationHelper) {

        val provisionals = Provisional.asProvisionals(
            result.getList(PROPERTY_AVAILABLE)
        )
        if (provisionals.isNotEmpty()) {
            val newProvisional = provisionals.first()
            if (frontpageProvisional == newProvisional) {
                return
            }

            // Stays false until the cover child reports through moduleNeedsDisplay.
            isReady = false

            frontpageProvisional = newProvisional
            val frontpageKey = frontpageProvisional?.publicationKey ?: ""
            // Example: a one-section issue shows the strip with skipping off (1 > 0) but hides it
            // with skipping on (1 > 1 is false).
            if (skipFrontpageInSectionModule) {
                displaySections = frontpageProvisional!!.sections.size > 1
            } else {
                displaySections = frontpageProvisional!!.sections.size > 0
            }

            // Update the ui on the main thread
            Handler(Looper.getMainLooper()).post {

                // Holders are emptied only if a child is still attached, before setupViews removes
                // and re-inflates the whole layout.
                if(sectionModule?.parent != null){
                    sectionHolder.removeAllViews()
                }

                if (frontPageModule?.parent != null){
                    frontpageHolder.removeAllViews()
                }

                setupViews()

                frontPageModule?.detachModuleConfiguration()
                sectionModule?.detachModuleConfiguration()

                // frontpageKey was captured before posting, so it matches the provisional that
                // triggered this rebuild.
                updateEmbeddedModules(frontpageKey)
            }
        }
    }

    /**
     * Both layouts must provide every id looked up here, because each lookup is forced with !!.
     * The title uses the DateFormat property when set, and otherwise the LocalDateTime string.
     */
    private fun setupViews() {
        removeAllViews()

        if (setSectionsUnderneathFrontpage())
            inflate(context, R.layout.newest_issue_module_above_below_layout, this)
        else
            inflate(context, R.layout.newest_issue_module_side_by_side_phone, this)

        frontpageHolder = findViewById(R.id.frontpage_holder)!!
        title = findViewById(R.id.title)!!
        if(frontpageProvisional != null) {
            val dateFormat = module.getPropertyStringOrNull(PROPERTY_DATE_FORMAT)
            val date = DateHelper(frontpageProvisional!!.date)
            title.text = dateFormat?.let {
                date.format(it)
            } ?: date.localDateTime.toString()
        }

       sectionHolder = findViewById(R.id.section_holder)!!
        if (!displaySections) {
            sectionHolder.visibility = GONE
        }

        val backgroundGraphic = findViewById<ImageView>(R.id.newest_issue_background_graphic)!!
        // The theme's container margin in px plus one pixel; applied as negative left and right
        // margins, it lets the background extend past the module's side padding.
        val marginSize = ScreenUtility.dpToPx(module.getThemeMargin(ThemePadding.CONTAINER_MODULE)) + 1

        // An empty or unrecognised type falls back to the gradient.
        when (backgroundType) {
            "Solid" -> {
                createSolidWithColor(backgroundGraphic)
            }
            "Gradient" -> {
                createGradientWithColor(backgroundGraphic)
            }
            "Image" -> {
                createImageBackground(backgroundGraphic)
            }
            else -> {
                createGradientWithColor(backgroundGraphic)
            }
        }
        (backgroundGraphic!!.layoutParams as MarginLayoutParams).setMargins(-marginSize, 0, -marginSize, 0 )
        // In the stacked layout the gradient container's bottom margin is 32dp for "Gradient" and
        // -16dp for the other types.
        if (setSectionsUnderneathFrontpage()) {
            val backgroundDpToMove =
                if (backgroundType == "Gradient") { ScreenUtility.dpToPx(32) } else {
                    ScreenUtility.dpToPx(-16)
                }
            (findViewById<ConstraintLayout>(R.id.newestissue_gradient_background)!!.layoutParams as MarginLayoutParams)
                .setMargins(0,0,0, backgroundDpToMove)
        }
    }

    /**
     * Fresh random ids give each rebuild's children distinct configuration entries. When sections
     * are hidden, an empty map is sent for the scroll pane.
     */
    private fun updateEmbeddedModules(frontpageKey: String) {
        frontpageModuleId = moduleId + "Frontpage" + Random.nextUInt()
        scrollPaneModuleId = moduleId + "Section" + Random.nextUInt()

        val frontpage = createFrontPageConfiguration(frontpageModuleId, frontpageProvisional!!)
        val scrollPane =
            if (displaySections) createScrollPaneConfiguration(
                scrollPaneModuleId,
                frontpageProvisional!!
            )
            else emptyMap()

        // TODO Use typesafe helper here
        Core.configurationCore.updateConfigurationAtId(
            moduleId,
            mapOf(
                "frontpageKey" to frontpageKey,
                "frontpageModule" to frontpage,
                "scrollpaneModule" to scrollPane
            )
        ) {
            // Children are built inside the callback passed to updateConfigurationAtId, after the
            // configuration they attach to has been handed over.
            frontPageModule = FrontpageItemModule(this, frontpageModuleId, context, lifecycle)
            frontPageModule?.attachModuleConfiguration()

            if (displaySections) {
                // Requires a non-null lifecycle whenever sections are shown.
                sectionModule = SectionModule(this, scrollPaneModuleId, context, lifecycle!!)
                sectionModule?.attachModuleConfiguration()
            }
        }
    }

    /**
     * Builds the cover child's entry, passing the provisional's medium image under "image:data".
     */
    private fun createFrontPageConfiguration(
        moduleId: String,
        provisional: Provisional
    ): Map<String, Any?> {
        return mapOf(
            "Id" to moduleId,
            "ModuleType" to "FrontPageItem",
            "image:data" to provisional.mediumImage.toConfiguration()
        )
    }

    /**
     * The slice key encodes the skip flag; with skipping on it becomes "images:slice(1)".
     */
    private fun createScrollPaneConfiguration(
        moduleId: String,
        provisional: Provisional
    ): Map<String, Any?> {
        val sections = provisional.sections.map { it.toConfiguration() }

        return mapOf(
            "Id" to moduleId,
            "ModuleType" to "Section",
            "images:slice(${if (skipFrontpageInSectionModule) 1 else 0})" to sections,
            "height" to sectionHeight,
            "horizontalSpacing" to 8
        )
    }

    /**
     * Detaches its own configuration first, then that of both children.
     */
    override fun detachModuleConfiguration() {
        super.detachModuleConfiguration()

        sectionModule?.detachModuleConfiguration()
        frontPageModule?.detachModuleConfiguration()
    }

    /**
     * Children see this module's id as their enclosing container.
     */
    override fun enclosingContainerId(): String = moduleId

    /**
     * Work is posted to the main thread. The first report from the current cover marks the module
     * ready, forwards the report to the outer container and scrolls that container to the top
     * after 500 ms. A child not yet in its holder is added, and shown() is posted so that it runs
     * after layout.
     */
    override fun moduleNeedsDisplay(moduleId: String) {
        Handler(Looper.getMainLooper()).post {
            if (moduleId == frontpageModuleId) {
                if (!isReady) {
                    isReady = true
                    container.moduleNeedsDisplay(this@NewestIssueModule.moduleId)

                    Handler(Looper.getMainLooper()).postDelayed({
                        container.scrollToTop()
                    }, 500)
                }

                if (frontPageModule?.parent == null) {
                    frontpageHolder.removeAllViews()
                    frontpageHolder.addView(frontPageModule)
                    frontpageHolder.post { frontPageModule?.shown() }

                    // Stacked example: moduleHeight 470, strip 150 and a measured title of 30dp
                    // leave 290, so the cover is sized by widthForHeight(270). Side by side, it
                    // uses moduleHeight minus 40.
                    val size: ModuleSize = if (setSectionsUnderneathFrontpage()){

                        val titleHeight = findViewById<TextView>(R.id.title)?.let {
                            // measure(0, 0) passes UNSPECIFIED specs, so the result is the title's
                            // natural height. Padding is removed and margins are added before the
                            // total is converted to dp.
                            it.measure(0, 0)
                            val height = it.measuredHeight - it.paddingTop - it.paddingBottom
                            (height + (it.layoutParams as? MarginLayoutParams)?.topMargin.orZero() + (it.layoutParams as? MarginLayoutParams)?.bottomMargin.orZero()).run {
                                ScreenUtility.pxToDp(this)
                            }
                        }
                        val availableHeight = moduleHeight() - (if (displaySections) sectionHeight else 0) - (titleHeight ?: 0)

                        frontPageModule!!.widthForHeight(availableHeight - 20)
                    } else {
                        frontPageModule!!.widthForHeight(moduleHeight() - 40)
                    }

                    // ModuleSize is in dp and is converted to px for the holder.
                    frontpageHolder.updateLayoutParams<ViewGroup.LayoutParams> {
                        width = ScreenUtility.dpToPx(size.width)
                        height = ScreenUtility.dpToPx(size.height)
                    }
                }
            }

            if (moduleId == scrollPaneModuleId) {
                if (sectionModule?.parent == null) {
                   // Only the stacked layout forces the strip holder to sectionHeight.
                   if (setSectionsUnderneathFrontpage()) {
                       sectionHolder.updateLayoutParams<ViewGroup.LayoutParams> {
                           height = ScreenUtility.dpToPx(sectionHeight)
                       }
                   }
                    sectionHolder.removeAllViews()
                    sectionHolder.addView(sectionModule)
                    sectionHolder.post { sectionModule?.shown() }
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

    /**
     * Three evenly spaced stops make the brand colour solid down to the middle, then fade it to
     * transparent at the bottom.
     */
    private fun createGradientWithColor(backgroundView: ImageView) {
        val colour = NativeMapper.getColor(module.getThemeColor(ThemeColor.BRAND_PRIMARY))
        val gradientColors =
            intArrayOf(
                colour,
                colour,
                Color.TRANSPARENT
            )
        val gradientDrawable =
            GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, gradientColors)
        backgroundView.background = gradientDrawable
    }

    private fun createSolidWithColor(backgroundView: ImageView) {
        val colour = NativeMapper.getColor(module.getThemeColor(ThemeColor.BRAND_PRIMARY))
        val bkgNewestIssue = ColorDrawable()
        bkgNewestIssue.color = colour
        backgroundView.background = bkgNewestIssue
    }

    /**
     * The image comes from the BackgroundSource property; the background colour is cleared first
     * so the loaded image shows without a fill behind it.
     */
    private fun createImageBackground(backgroundView: ImageView) {
        val backgroundSource = (module as ConfigurationAccessor).getPropertyString(PROPERTY_BACKGROUND_SOURCE)
        val imageHelper = ImageHelper(backgroundSource)
        backgroundView.setBackgroundColor(NativeMapper.getColor("Transparent"))
        imageHelper.loadIntoView(backgroundView)
    }

    /**
     * Tablets always use the side-by-side layout, whatever the flag says.
     */
    private fun setSectionsUnderneathFrontpage(): Boolean =
        (displaySectionsBelow && !ScreenUtility.isTablet())

    /**
     * Depends on title, which exists only after setupViews has run.
     */
    override fun applyTheme() {
        title.applyFontTheme(module.getThemeFont(ThemeFont.MODULE_HEADER, ThemeColor.CONTENT_ELEMENT_ACCENT))
    }

    companion object {
        private const val PROPERTY_AVAILABLE = "available"
        private const val PROPERTY_SKIP_FRONTPAGE_IN_SECTION_MODULE = "skipFrontpageInSectionModule"
        private const val PROPERTY_BACKGROUND_TYPE = "BackgroundType"
        private const val PROPERTY_DATE_FORMAT = "DateFormat"
        private const val PROPERTY_SECTIONS_BELOW = "sectionsBelow"
        private const val PROPERTY_BACKGROUND_SOURCE = "BackgroundSource"
    }
}

/**
 * Turns a missing margin into 0 when layoutParams are not MarginLayoutParams.
 */
private fun Int?.orZero(): Int {
    return this ?: 0
}
