/*
 * Provides a base view for modules hosted in a container, backed by a live configuration created
 * from moduleId. The configuration object is lateinit, so attachModuleConfiguration must run
 * before anything that reads sizes, margins, title, type, theme or action from it. A detached flag
 * gates subscriptions, and attached() marks the module ready and asks the container to redisplay
 * it. A computed size can be cached through setLayoutSize, and setupModuleTitleValues fills an
 * adapter holder's title header and returns the height it takes. Most callbacks are empty hooks
 * for subclasses to override.
 */
package com.velrotor.hybrid

import android.content.Context
import android.content.res.Resources
import android.graphics.Rect
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.Lifecycle
import com.velrotor.core.ApplicationCoreModuleContainerUXInterface
import com.velrotor.core.ApplicationCoreModuleUXInterface
import com.velrotor.core.ConfigurationHelper
import com.velrotor.core.Core
import com.velrotor.core.DateHelper
import com.velrotor.core.ModuleLiveConfiguration
import com.velrotor.core.ModuleSize
import com.velrotor.core.Navigation
import com.velrotor.core.util.ThemeColor
import com.velrotor.core.util.ThemeEnum
import com.velrotor.core.util.ThemeFont
import com.velrotor.core.util.ThemePadding
import com.velrotor.hybrid.container.ContainerPageModuleAdapter

open class Module(
        val container: ApplicationCoreModuleContainerUXInterface,
        val moduleId: String,
        context: Context,
        val lifecycle: Lifecycle?
) : FrameLayout(context), ApplicationCoreModuleUXInterface {


    /**
     * Indicate that the container wants to mask the module
     */
    var isFitted = false

    /**
     * Tell the container if it is supported to allow PTR
     */
    override fun supportsPullToRefresh(): Boolean {
        // Returning false keeps the container from offering pull to refresh unless a subclass
        // overrides this.
        return false
    }

    /**
     * Callback when the container pulls to refresh
     */
    override fun pullToRefresh() {
        // NO-OP ( can be used for PTR)
    }

    /**
     * Callback when the module changes visibility
     * Subclasses can use this to allow for dequeuing large data structures when they are not visible and
     * re-enqueue during either [applyTheme] or [shown]
     */
    override fun hidden() {
        // NO-OP
    }

    /**
     * Callback when the module changes visibility
     * Subclasses can use this to allow for enqueueing large data structures and re-dequeue during [hidden].
     */
    override fun shown() {
        // NO-OP
    }

    /**
     * Applies the themed module background. Subclasses can apply ui element fixes here when the theme changes.
     */
    override fun applyTheme() {
        // Reads the lateinit configuration, so calling this before attachModuleConfiguration
        // throws UninitializedPropertyAccessException.
        val themeColor = module.getThemeColor(ThemeColor.MODULE_BACKGROUND)
        this.applyBackgroundTheme(themeColor)
    }

    /**
     * Themed properties that contain fonts, color, sizes, images that should be tracked from server
     */
    override fun themeProperties(): List<String> = listOf<ThemeEnum>(
            ThemeFont.MODULE_HEADER,
            ThemeColor.MODULE_HEADER,
            ThemeColor.MODULE_BACKGROUND,
            ThemeColor.CARD_BACKGROUND,
            ThemeColor.CONTAINER_BACKGROUND,
            ThemeColor.MODULE_ACTION_BACKGROUND,
            ThemeColor.BRAND_PRIMARY,
            ThemeColor.BRAND_QUINARY
    ).map { it.key }

    /**
     * Translations that should be tracked from server
     */
    override fun translatable(): List<String> = emptyList<String>()


    /**
     * These values are set externally and are not retrieved from the module configuration.
     */
    var internalLeftMargin: Int = 0
    var internalRightMargin: Int = 0
    var internalTopMargin: Int = 0
    var internalBottomMargin: Int = 0

    /**
     * Nothing in this class reads or changes span or index after these defaults.
     */
    var span: Int = 1
    var index: Int = -1

    /**
     * Caches the width paired with the configured height, so later layoutSize calls return it;
     * with width 400 and no "height" property the cached size is (400, MATCH_PARENT), that is
     * (400, -1).
     */
    override fun heightForWidth(width: Int): ModuleSize {
        setLayoutSize(ModuleSize(width, moduleHeight()))
        return layoutSize()
    }
    /**
     * Mirror of heightForWidth: the given height is kept and the width comes from configuration or
     * defaultWidth.
     */
    override fun widthForHeight(height: Int): ModuleSize {
        setLayoutSize(ModuleSize(moduleWidth(), height))
        return layoutSize()
    }
    override fun moduleHeight(): Int {
        // Missing "height" falls back to defaultHeight, MATCH_PARENT here unless a subclass
        // overrides it.
        return module.getPropertyInt("height", defaultHeight())
    }
    override fun moduleWidth(): Int {
        return module.getPropertyInt("width", defaultWidth())
    }
    override fun moduleTopMargin(): Int {
        return module.getPropertyInt("topMargin", 0)
    }
    override fun moduleBottomMargin(): Int {
        return module.getPropertyInt("bottomMargin", 0)
    }
    override fun moduleRightMargin(): Int {
        return module.getPropertyInt("rightMargin", 0)
    }
    override fun moduleLeftMargin(): Int {
        return module.getPropertyInt("leftMargin", 0)
    }
    override fun defaultHeight(): Int {
        return ViewGroup.LayoutParams.MATCH_PARENT
    }
    override fun defaultWidth(): Int {
        return ViewGroup.LayoutParams.MATCH_PARENT
    }
    /**
     * Before any setLayoutSize call, the size is rebuilt from configuration on every call instead
     * of being cached.
     */
    override fun layoutSize(): ModuleSize {
        return bestSize ?: ModuleSize(moduleWidth(), moduleHeight())
    }

    override fun title(): String? {
        // The key here is capitalized "Title", unlike the lower-case size and margin keys.
        return module.getProperty("Title") as String?
    }

    override fun requiredContent(): Boolean {
        // A missing or null "required" property counts as not required.
        return module.getPropertyBooleanOrNull("required") ?: false
    }

    lateinit var module: ModuleLiveConfiguration

    override fun attachModuleConfiguration() {
        // Cleared before the configuration is created, so subscribe calls made from here on are
        // forwarded.
        detached = false
        module = ModuleLiveConfiguration(moduleId, this)
    }

    /**
     * Pushes an update into the configuration at this module's id and re-attaches the module
     * configuration once the update has been applied
     */
    fun attachWithUpdateModuleConfiguration(update: Map<String, Any>) {
        detached = false
        // The flag is cleared at once, while the configuration object is replaced only when the
        // core invokes attachModuleConfiguration after applying the update.
        Core.configurationCore.updateConfigurationAtId(moduleId, update, this::attachModuleConfiguration)
    }

    final override fun setDetached(isDetached: Boolean) {
        this.detached = isDetached
    }

    override fun setLayoutSize(size: ModuleSize): ModuleSize {
        bestSize = size
        return size
    }
    /**
     * Starts true, so subscriptions made before attaching are logged and dropped.
     */
    private var detached = true
    fun isDetached(): Boolean {
        return detached
    }

    override fun attached() {
        // Set before notifying the container, so needsDisplay already returns true if the
        // container checks it during moduleNeedsDisplay.
        isReady = true
        container.moduleNeedsDisplay(moduleId)
    }

    override fun detachModuleConfiguration() {
        // Makes repeated detaching a no-op, and skips touching the configuration when it was never
        // attached, because detached starts true.
        if (detached) {
            return
        }
        detached = true
        module.detach()
    }

    override fun subscribeToProperty(property: String, callback: (List<String>, ConfigurationHelper) -> Unit) {
        subscribeToProperties(listOf(property), callback)
    }

    override fun subscribeToProperties(properties: List<String>, callback: (List<String>, ConfigurationHelper) -> Unit) {
        // Forwarded only while attached; otherwise the callback is never registered and only an
        // error is logged.
        if (!detached) {
            module.subscribeToProperties(properties, callback)
        } else {
            Core.errorLog("Module attempt to subscribe to values while detached in $moduleId")
        }
    }

    override fun subscribeToRawProperties(properties: List<String>, callback: (List<String>, ConfigurationHelper) -> Unit) {
        if (!detached) {
            module.subscribeToRawProperties(properties, callback)
        } else {
            Core.errorLog("Module attempt to subscribe to values while detached in $moduleId")
        }
    }

    override fun subscribeToNode(nodeId: String, properties: List<String>, callback: (String, List<String>, ConfigurationHelper) -> Unit) {
        if (!detached) {
            module.subscribeToNode(nodeId, properties, callback)
        } else {
            Core.errorLog("Module attempt to subscribe to a node while detached in $moduleId")
        }
    }

    override fun needsDisplay(): Boolean {
        return isReady
    }

    override fun navigateTo(localPath: String) {
        // NO-OP
    }

    /**
     * Set to true in attached()
     */
    var isReady = false
    fun moduleType(): String {
        // Falls back to "unknown" when the configuration has no ModuleType.
        return module.getPropertyString("ModuleType", "unknown")
    }

    init {
        // Disabling clipping lets children draw outside this view's bounds and padding.
        clipChildren = false
        clipToPadding = false
    }

    private var bestSize: ModuleSize? = null

    open fun isVisible(): Boolean {
        // isShown is false when this view or any ancestor is not visible, which avoids measuring
        // an off-screen rectangle.
        if (!isShown) return false
        val actualPosition = Rect()
        getGlobalVisibleRect(actualPosition)
        // The screen is the full display size from system resources, not the window, so any part
        // of the view inside display bounds counts as visible.
        val screen = Rect(0, 0, Resources.getSystem().displayMetrics.widthPixels, Resources.getSystem().displayMetrics.heightPixels)
        return actualPosition.intersect(screen)
    }

    fun moduleActionNavigation(): Navigation {
        // Lets callers ask for the action before the configuration is attached; they get an empty
        // navigation instead of an exception.
        if (!::module.isInitialized) {
            return Navigation(emptyList<Navigation.Destination>())
        }

        val moduleAction = module.getProperty("moduleAction") ?: return Navigation(emptyList<Navigation.Destination>())

        // Only the first action is used; an empty list yields an empty navigation.
        val firstDestinationDict = (moduleAction as List<Map<String, Any>>).firstOrNull()
                ?: return Navigation(emptyList<Navigation.Destination>())

        // mapToDestination may return null for a map it cannot convert, which also gives an empty
        // navigation.
        val destination = Navigation.Destination.mapToDestination(firstDestinationDict)

        return if (destination == null) {
            Navigation(emptyList<Navigation.Destination>())
        } else {
            Navigation(listOf(destination))
        }
    }

    fun runOnMainLoop(run: () -> Unit) {
        // Off the main thread the block is posted and runs later; on the main thread it runs at
        // once, before this method returns.
        if (!Looper.getMainLooper().isCurrentThread) {
            Handler(Looper.getMainLooper()).post(run)
        } else {
            run()
        }
    }

    /**
     * The returned offset is the title container's measured height plus its top and bottom
     * margins; with a theme margin of 16 the half is 8, raised to 12 dp before conversion, while
     * 40 gives 20 dp unchanged.
     */
    fun setupModuleTitleValues(holder: ContainerPageModuleAdapter.ModuleItemViewHolder): Int {
        var heightOffset = 0
        if (holder.moduleTitle != null) {
            setupModuleActionButton(holder)
            holder.moduleTitle?.apply {
                this.text = title()
                this.applyFontTheme(module.getThemeFont(ThemeFont.MODULE_HEADER, ThemeColor.MODULE_HEADER))
            }
            val moduleTitleContainer = holder.moduleTitle?.parent as ConstraintLayout
            // Measures the title container here so that measuredHeight can be read below, before
            // any layout pass.
            moduleTitleContainer.measure(width, 0) // force a measure on this element to read its height
            val p = moduleTitleContainer.layoutParams as ViewGroup.MarginLayoutParams

            // Integer division: an odd margin such as 25 gives 12.
            val moduleVerticalPadding = module.getThemeMargin(ThemePadding.CONTAINER_MODULE) / 2
            val constrainedValue = ScreenUtility.dpToPx(moduleVerticalPadding.coerceIn(12, null))

            p.topMargin = constrainedValue
            p.bottomMargin = constrainedValue

            moduleTitleContainer.layoutParams = p
            // Reads back the margins just assigned, so both equal constrainedValue.
            heightOffset = moduleTitleContainer.measuredHeight +
                    ((moduleTitleContainer.layoutParams as? ViewGroup.MarginLayoutParams)?.bottomMargin ?: 0) +
                    ((moduleTitleContainer.layoutParams as? ViewGroup.MarginLayoutParams)?.topMargin ?: 0)
        }
        // Style action button if it is there
        holder.moduleActionButton?.let { actionBtn ->
            actionBtn.applyFontTheme(module.getThemeFont(ThemeFont.MODULE_ACTION, ThemeColor.BRAND_PRIMARY))
        }

        holder.moduleActionButton?.let { actionBtn ->
            actionBtn.applyBackgroundTheme(module.getThemeColor(ThemeColor.BRAND_QUINARY))
        }

        return heightOffset
    }

    private fun setupModuleActionButton(holder: ContainerPageModuleAdapter.ModuleItemViewHolder) {
        // Computed before the null check, so the configuration is read even when the holder has no
        // button.
        val navigation = moduleActionNavigation()
        if (holder.moduleActionButton == null) {
            return
        }

        if (navigation.destinations.isEmpty()) {
            // No usable destination hides the button instead of leaving a stale label and
            // listener.
            holder.moduleActionButton?.visibility = View.GONE
            return
        }

        val action = navigation.destinations.first()

        holder.moduleActionButton?.visibility = View.VISIBLE

        val actionText = action.getState(Navigation.StateType.DEFAULT).text

        if (actionText.isNullOrEmpty()) {
            // A null or empty default-state text gets this fixed label.
            holder.moduleActionButton?.text = "Module Action"
        } else {
            holder.moduleActionButton?.text = actionText
        }
        holder.moduleActionButton?.setOnClickListener {
            // The listener captures the first destination, so a later configuration change takes
            // effect only when this setup runs again.
            Core.applicationCore.navigateTo(action.target)
        }
    }

    fun translate(key: String): String {
        // Needs the configuration to be attached, like the other getters.
        return module.translate(key)
    }

    /**
     * Translates the key, then passes the text to formatEmbedded on a DateHelper built from
     * serverDateTime.
     */
    fun translate(key: String, serverDateTime: String) =
        DateHelper(serverDateTime).formatEmbedded(module.translate(key))
}
