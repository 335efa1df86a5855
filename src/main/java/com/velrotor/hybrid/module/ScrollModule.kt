/*
 * Lays out a changing list of child modules in a RecyclerView grid of 12 spans that scrolls
 * horizontally or vertically. A subclass calls initWithScrollDirection to build the view. Then
 * attached reads patterns, spacing and cell width from the module properties and subscribes to the
 * modules list. updateModules reuses or creates children, attaches them in batches and requests a
 * display. Display requests are coalesced, and each pass sizes one unfitted child from the
 * repeating span pattern, submits the fitted children to the adapter and reschedules itself until
 * all are fitted. Scroll listeners and hidden calls keep the children's shown and hidden
 * notifications in step with what is on screen.
 */
package com.velrotor.hybrid.module

import android.content.Context
import android.content.res.Configuration
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import androidx.lifecycle.Lifecycle
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.velrotor.core.ApplicationCoreModuleContainerUXInterface
import com.velrotor.core.ConfigurationHelper
import com.velrotor.core.Core
import com.velrotor.core.ModuleSize
import com.velrotor.hybrid.Module
import com.velrotor.hybrid.R
import com.velrotor.hybrid.ScreenUtility
import com.velrotor.hybrid.ui.BounceEdgeEffectFactory
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

// The ScrollModule is used to show modules in a flexible flowpattern
// Parameters:
//   spacing: 12 <- gap between modules
//   pattern: "4,4,12", "4,4,4" <- default layout pattern
//   moduleSpacing: Override the general spacing value
//   verticalSpacing: Override the vertical spacing
//   horizontalSpacing: Override the horizontal spacing
//   landscapePattern: Allow other pattern when in landscape mode
//   portraitPattern: Allow other pattern in portrait mode
abstract class ScrollModule(
    container: ApplicationCoreModuleContainerUXInterface,
    moduleId: String,
    context: Context,
    lifecycle: Lifecycle,
) : Module(container, moduleId, context, lifecycle), ApplicationCoreModuleContainerUXInterface {
    /**
     * Creates child modules by type name, with this scroll module passed in as their container.
     */
    private val moduleFactory: ModuleFactory = ModuleFactory(this, context, lifecycle)

    /**
     * Children in configuration order as last built by updateModules; attaching, detaching and
     * hiding walk this list.
     */
    protected var currentModules: List<Module> = listOf()
    /**
     * Copy of the children sorted by index, replaced only on the main thread after updateModules;
     * fitting, adapter submission and visibility checks read this list.
     */
    protected var displayableModules: List<Module> = listOf()
    /**
     * Last known on-screen state per child id, so updateModuleVisibility fires shown or hidden
     * only on a change.
     */
    private val moduleVisibility = mutableMapOf<String, Boolean>()
    private lateinit var adapter: ScrollModuleAdapter
    protected lateinit var recyclerView: RecyclerView
    private var cellStyle: String? = null

    /**
     * Both start at -1 until attached or onSizeChanged sets them; onSizeChanged stores dp values.
     */
    private var containerWidth: Int = -1
    private var containerHeight: Int = -1
    /**
     * Ids of the list last sent to the adapter; a pass resubmits only when the fitted list differs
     * from it.
     */
    private var lastSubmittedModuleIds: List<String> = listOf()
    /**
     * Expanded span sequence with one entry per cell, e.g. [6,6,4,4,4]; stays empty until
     * setPattern runs, which doModuleDisplay checks for.
     */
    private var pattern: List<Int> = listOf()
    private var verticalSpacing: Int = defaultVerticalSpacing()
    private var horizontalSpacing: Int = defaultHorizontalSpacing()
    /**
     * Subtracted from the container width before dividing by the visible item count in horizontal
     * sizing.
     */
    private var configuredPadding: Int = 30
    /**
     * When set, updatePattern derives a column count from it and the container width instead of
     * parsing the pattern strings.
     */
    private var desiredCellWidth: Int? = null
    /**
     * Counts modules fitted since the last refit and indexes the pattern cyclically to pick the
     * next span.
     */
    private var layoutIndex: Int = 0
    /**
     * Span used so far in the current row, kept modulo 12, so 0 means the next module starts a new
     * row.
     */
    private var accumulatedSpan: Int = 0
    private var scrollDirection = 0
    /**
     * Set by shown or by the first display pass that finds the view visible, and cleared by
     * hidden. Display passes are skipped while it is false and the view is not visible.
     */
    private var isShownModule = false
    /**
     * Set when previously ready children disappear or the aspect flips; the next display pass then
     * clears every fit and restarts the pattern.
     */
    private var redoFitting = false
    /**
     * Sum of the frame widths of fitted modules, used as the recycler width when the module wraps
     * its content horizontally; reset to 0 on a refit.
     */
    private var desiredContainerWidth = containerWidth

    protected open fun adjustModuleWidthToScreenType(originalWidth: Int): Int {
        return originalWidth
    }

    /**
     * Must run before attached or any display pass, because it creates adapter and recyclerView,
     * which are lateinit.
     */
    fun initWithScrollDirection(direction: Int) {
        this.scrollDirection = direction
        adapter = ScrollModuleAdapter(this.scrollDirection)
        if(this.scrollDirection == RecyclerView.HORIZONTAL) {
            View.inflate(context, R.layout.horizontal_scroll_module, this)
        } else {
            View.inflate(context, R.layout.vertical_scroll_module, this)
        }
        // Both inflated layouts must contain a view with the id modules.
        recyclerView = findViewById(R.id.modules)!!

        recyclerView.setHasFixedSize(true)
        recyclerView.setItemViewCacheSize(9)
        // 12 spans across the axis perpendicular to scrolling; each module's span, taken from the
        // pattern, decides how many modules share a row or column.
        val gridLayoutManager = object : GridLayoutManager(context, 12, this.scrollDirection, false) {
            override fun supportsPredictiveItemAnimations(): Boolean {
                return true
            }
        }
        gridLayoutManager.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
            override fun getSpanSize(position: Int): Int {
                // Get the module and its corresponding span.
                val module = adapter.differ.currentList[position]
                return module.span
            }
        }
        recyclerView.addOnScrollListener(object: RecyclerView.OnScrollListener(){
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                // Every scroll step re-checks visibility so children are shown or hidden as they
                // cross the viewport edge; the idle state below checks once more after scrolling
                // settles.
                updateModuleVisibility()
            }

            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    updateModuleVisibility()
                }
            }
        })
        recyclerView.setLayoutManager(gridLayoutManager)
        recyclerView.adapter = adapter
        if(direction == RecyclerView.HORIZONTAL) {
            recyclerView.setEdgeEffectFactory(BounceEdgeEffectFactory());
        }
    }

    /**
     * Patterns and spacing are read before subscribing, because the updateModules callback leads
     * to display passes that use them.
     */
    override fun attached() {
        containerHeight = moduleHeight()
        containerWidth = moduleWidth()

        setPatterns()
        setSpacing()

        val width = module.getPropertyIntOrNull("desiredCellWidth")
        width?.let {
            // Zero or negative widths are logged and ignored, which leaves the pattern strings in
            // control.
            if(it > 0) {
                desiredCellWidth = width
            } else {
                Core.errorLog("ScrollModule " + moduleId + " configured with invalid desiredCellWidth: " + it.toString())
            }
        }

        cellStyle = cellStyle()

        this.subscribeToRawProperties(listOf("modules"), ::updateModules)
    }

    open fun cellStyle(): String? {
        return module.getPropertyStringOrNull("cellStyle")
    }

    /**
     * Numbers are clamped to 1..4 columns and become a one-entry pattern string, e.g. 7 gives "4".
     * Strings pass through unchecked, and any other type gives null.
     */
    private fun patternOrNull(value: Any?): String? {
        return when (value) {
            is String -> value
            is Int -> {
                value.coerceIn(1, 4).toString()
            }
            is Long -> {
                value.coerceIn(1L, 4L).toString()
            }
            else -> null
        }
    }

    /**
     * The orientation-specific properties fall back to pattern, and when none is set the current
     * portraitPattern and landscapePattern are kept. Only the strings are stored here; setPattern
     * and updatePattern expand them later.
     */
    fun setPatterns() {
        val defaultPattern = patternOrNull(module.getProperty("pattern"))
        val landscapePattern = patternOrNull(module.getProperty("landscapePattern")) ?: defaultPattern
        val portraitPattern = patternOrNull(module.getProperty("portraitPattern")) ?: defaultPattern
        setDefaultPatterns(portraitPattern = portraitPattern ?: this.portraitPattern, landscapePattern = landscapePattern ?: this.landscapePattern)
    }

    /**
     * Ignores non-positive widths; otherwise the pattern is recomputed at once, which takes effect
     * only once containerWidth is positive.
     */
    fun setDefaultDesiredCellWidth(width: Int) {
        if(width > 0) {
            this.desiredCellWidth = width
            updatePattern()
        }
    }

    /**
     * Precedence on each axis is the axis-specific property, then spacing, then the overridable
     * default.
     */
    fun setSpacing() {
        verticalSpacing = module.getPropertyIntOrNull("verticalSpacing") ?: module.getPropertyInt(
            "spacing",
            defaultVerticalSpacing()
        )
        horizontalSpacing = module.getPropertyIntOrNull("horizontalSpacing") ?: module.getPropertyInt(
            "spacing",
            defaultHorizontalSpacing()
        )
    }

    /**
     * Rebuilds the child list from the modules property. Entries without a string Id are skipped
     * and use no index. Existing children are matched by Id and reused, so their state and fit are
     * kept. New children are created by ModuleType, defaulting to PropertyRender.
     */
    fun updateModules(properties: List<String>, result: ConfigurationHelper) {
        val configurationModuleList = result.getList("modules")

        val newModules = mutableListOf<Module>()
        var index = 0
        configurationModuleList.forEach { dictionary ->
            @Suppress("UNCHECKED_CAST")
            val moduleDefinition = dictionary as MutableMap<String, Any>

            val moduleId = moduleDefinition["Id"] as? String
            if (moduleId != null) {

                val existingModule = currentModules.find { module ->
                    module.moduleId == moduleId
                }

                if (existingModule != null) {
                    newModules.add(existingModule)
                    // The index records configuration order; displayableModules is later sorted by
                    // it.
                    existingModule.index = index
                } else {
                    val moduleType = moduleDefinition["ModuleType"] as? String ?: "PropertyRender"
                    val newModule = moduleFactory.create(moduleType, moduleId)
                    newModules.add(newModule)
                    newModule.index = index
                }
                index += 1
            }
        }

        // Detach modules that no longer exist
        for (module in currentModules) {
            val exists = newModules.find { module.moduleId == it.moduleId }
            if (exists == null) {
                module.detachModuleConfiguration()
            }
        }

        // Check for sizing rebuild?
        val updatedModulesWithDimensions: Set<String> = newModules.filter { module -> module.isReady }
                                                       .map { module -> module.moduleId }
                                                       .toSet()

        val currentModuleWithDimensions: List<String> = currentModules.filter { module -> module.isReady }
                                                         .map { module -> module.moduleId }


        // The intersection keeps the old list's order, so the strings differ when any previously
        // ready child was removed or is no longer ready. For example, old [a,b] with new ready {a}
        // gives [a] against [a,b] and forces a full refit. Newly added children alone do not
        // trigger it.
        if(currentModuleWithDimensions.intersect(updatedModulesWithDimensions).toString() != currentModuleWithDimensions.toString()) {
            redoFitting = true
        }

        currentModules = newModules

        attachChildren()

        // Readiness follows whether the list is non-empty, and the parent is told only when it
        // changes.
        if(!this.isReady) {
            if (newModules.count() > 0) {
                this.isReady = true
                container.moduleNeedsDisplay(moduleId)
            }
        } else {
            if(newModules.count() == 0) {
                this.isReady = false
                container.moduleNeedsDisplay(moduleId)
            }
        }
        // displayableModules is swapped on the main thread, where display passes and visibility
        // checks read it.
        Handler(Looper.getMainLooper()).post {
            displayableModules = newModules.sortedBy { it.index }
            moduleNeedsDisplay("")
        }
    }

    /**
     * For example [2,3] becomes [6,6,4,4,4], and an entry of 13 becomes thirteen cells of span 12,
     * because 12 / 13 is 0.
     */
    private fun setPattern(newPattern: List<Int>) {
        val tempArray = mutableListOf<Int>()
        for (element in newPattern) {
            // Each entry is a column count; it expands to that many cells of span 12 / columns
            val span = if(12 / element < 1) { 12 } else { 12 / element }
            repeat(element) { tempArray += span }
        }
        pattern = tempArray.toList()
    }

    // The module is visible on the screen
    override fun shown() {
        // Also schedules a display pass, since passes return early until the module has been shown
        // or is visible.
        isShownModule = true
        moduleNeedsDisplay("")
    }

    /**
     * Attaches at most four detached children per configuration loop, passing cellStyle as style
     * when it is set. While more than four were found, it schedules itself again on the next loop
     * and requests a display so the children already attached can be fitted.
     */
    fun attachChildren() {
        Core.configurationCore.runOnNextCleanLoop {
            val detachedChildren = currentModules.filter { it.isDetached() }
            val detachedSublist = detachedChildren.take(min(4, detachedChildren.size ))
            detachedSublist.forEach { module ->
                if (cellStyle == null) {
                    module.attachModuleConfiguration()
                } else {
                    module.attachWithUpdateModuleConfiguration(mapOf("style" to cellStyle!!))
                }
            }
            if (detachedChildren.size > 4) {
                Core.configurationCore.runOnLoop {
                    attachChildren()
                }
            }
            if (detachedChildren.size > 4) {
                // Not all modules attached so we need to redisplay the scrollmodule
                moduleNeedsDisplay("")
            }
        }
    }

    // Override to anticipate the module needing a display
    var displayJob: Job? = null
    /**
     * Coalesces display requests. A request that arrives while displayJob is pending is dropped,
     * so a burst of requests becomes one pass about 25 ms later. The job is cleared only after the
     * pass runs. The moduleId of a dropped request is lost, and doModuleDisplay does not use it.
     */
    override fun moduleNeedsDisplay(moduleId: String) {
        Handler(Looper.getMainLooper()).post {
            if (displayJob != null) {
                return@post
            }
            displayJob = CoroutineScope(Dispatchers.Main).launch {
                delay(25)
                Handler(Looper.getMainLooper()).post {
                    doModuleDisplay(moduleId)
                    displayJob = null
                }
            }
        }
    }

    /**
     * Performs one layout step. It fits at most one child, submits the fitted children to the
     * adapter when their ids changed, and schedules another pass while unfitted children remain,
     * so N children take about N passes.
     */
    private fun doModuleDisplay(moduleId: String) {
        // Adjust size of modules
        // Determine which modules need fitting and do it

        if (isDetached()) {
            return
        }

        // A scroll module that has never been shown does no layout until it is visible, and the
        // first visible pass counts as shown.
        if (!isShownModule) {
            if (!isVisible()) {
                return
            } else {
                isShownModule = true
            }
        }

        // Fallback for when neither onSizeChanged nor setDefaultDesiredCellWidth has filled the
        // pattern yet.
        if (pattern.isEmpty()) {
            if (context.resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
                setPattern(portraitPattern.split(',').map { Integer.parseInt(it) })
            } else {
                setPattern(landscapePattern.split(',').map { Integer.parseInt(it) })
            }
        }

        // Clears all fits and the row, index and width counters, so every child is sized again
        // from the start of the pattern.
        if(redoFitting) {
            redoFitting = false
            displayableModules.forEach { module ->
                module.isFitted = false
            }
            accumulatedSpan = 0
            layoutIndex = 0
            desiredContainerWidth = 0
        }

        // Only children that report needing display take part; the others are neither fitted nor
        // submitted.
        val notFittedModules = displayableModules.filter {
            module -> (module.needsDisplay() && !module.isFitted)
        }.toMutableList()

        if(notFittedModules.isNotEmpty()) {
            val notFittedModule = notFittedModules.first()
            // Takes the next cell's span from the cyclic pattern, and count is how many such cells
            // fill 12. For example, pattern [6,6,4,4,4] at layoutIndex 7 gives entry 2, so span 4
            // and count 3.
            val span = pattern[layoutIndex % pattern.count()]
            val count = 12 / span
            notFittedModule.isFitted = true
            notFittedModule.span = span
            // Size the module for the scroll direction
            if(scrollDirection == RecyclerView.HORIZONTAL) {
                // In visible-content mode the padded container width is divided by 1 or 2 items on
                // phones and 2 or 3 on tablets, with more items in landscape. For example, a width
                // of 400 in phone landscape gives (400 - 30) / 2 = 185.
                var frameWidth = if (sizeForVisibleScrollContent()) {
                    var visibleItems = if (ScreenUtility.isTablet()) {
                        if (!isPortrait()) {
                            3.0
                        } else {
                            2.0
                        }
                    } else {
                        if (isPortrait()) {
                            1.0
                        } else {
                            2.0
                        }
                    }
                    (containerWidth.toDouble() - configuredPadding) / visibleItems
                } else {
                    // Otherwise the child chooses its width for the cell height. For example,
                    // containerHeight 200 with span 6 (count 2) and horizontalSpacing 12 asks for
                    // (200 - 12) / 2 = 94.
                    val size = notFittedModule.widthForHeight((containerHeight - ((count - 1) * horizontalSpacing)) / count)
                    // -1 means the module fills the container width
                    when (size.width) {
                        -1 -> containerWidth.toDouble()
                        else -> size.width.toDouble()
                    }
                }
                // The cell width is the frame width plus horizontalSpacing, matching the extra
                // right margin set next, and the height is an equal share of the container.
                notFittedModule.setLayoutSize(ModuleSize(frameWidth.toInt() + horizontalSpacing, containerHeight/count))
                notFittedModule.internalRightMargin = notFittedModule.moduleRightMargin() + horizontalSpacing
                notFittedModule.internalLeftMargin = notFittedModule.moduleLeftMargin()
                // Puts half the spacing below every cell that does not complete the 12 spans of
                // its group, and half above every cell that is not first in it, so neighbouring
                // cells end up one full spacing apart.
                if(accumulatedSpan >= 0 && (accumulatedSpan + span) != 12)  {
                    notFittedModule.internalBottomMargin =  verticalSpacing / 2
                }
                if(accumulatedSpan > 0) {
                    notFittedModule.internalTopMargin =  verticalSpacing / 2
                }

                // -2 means the container wraps its content
                if(moduleWidth() == -2) {
                    // The wrap-content width adds up the frame widths only, without the spacing
                    // that was added to the layout size.
                    desiredContainerWidth += frameWidth.toInt()
                }
            } else {
                // In vertical mode the cell width is fixed and the child returns its height. For
                // example, containerWidth 360, span 4 (count 3) and verticalSpacing 12 call
                // heightForWidth(112) and set the width to 120.
                val height = notFittedModule.heightForWidth(( containerWidth - ((count -1) * verticalSpacing) ) / count)
                notFittedModule.setLayoutSize(ModuleSize(containerWidth/count, height.height + verticalSpacing))

                notFittedModule.internalBottomMargin = notFittedModule.moduleBottomMargin() + verticalSpacing
                notFittedModule.internalTopMargin = notFittedModule.moduleTopMargin()
                // Set margins
                if(accumulatedSpan >= 0 && (accumulatedSpan + span) != 12)  {
                    notFittedModule.internalRightMargin =  horizontalSpacing / 2
                }
                if(accumulatedSpan > 0) {
                    notFittedModule.internalLeftMargin = horizontalSpacing / 2
                }
            }
            notFittedModule.applyTheme()
            notFittedModules.remove(notFittedModule)

            // Only a child that is currently bound has a holder and a FrameLayout parent to resize
            // now.
            val viewHolder = recyclerView.findContainingViewHolder(notFittedModule)
            if(viewHolder != null) {
                val container = notFittedModule.parent as FrameLayout
                adapter.adjustSizes(container, notFittedModule)
            }
            layoutIndex += 1
            // Wraps at 12 so the margin tests see the position within the current row; for
            // example, spans 4,4,4 give 4, 8 and 0.
            accumulatedSpan = (accumulatedSpan + span) % 12
        }

        val readyModules = displayableModules.filter {
            module -> (module.needsDisplay() && module.isFitted)
        }

        val readyModuleIds = readyModules.map { module -> module.moduleId }
        // Comparing id lists avoids resubmitting when a pass only changed sizes. Visibility is
        // checked right after and again after 250 ms.
        if(readyModuleIds != lastSubmittedModuleIds) {
            lastSubmittedModuleIds = readyModuleIds
            adapter.submit(readyModules)
            Handler(Looper.getMainLooper()).post {
                updateModuleVisibility()
            }
            Handler(Looper.getMainLooper()).postDelayed({
                updateModuleVisibility()
            }, 250)
        }

        if (notFittedModules.isNotEmpty()) {
            moduleNeedsDisplay("")
        }

        if (scrollDirection == RecyclerView.HORIZONTAL) {
            // Once every displayable child is fitted, replays the pattern to find where the last
            // group along the scroll axis ends. It then takes the trailing horizontalSpacing off
            // the width and right margin of the children in that group.
            if (displayableModules.size == readyModules.size) {
                var accumulatedSpan = 0;
                var lastSpan = 0
                for (index in readyModules.indices) {
                    lastSpan = pattern[index % pattern.count()]
                    accumulatedSpan += lastSpan
                    accumulatedSpan %= 12
                }
                // This is the count of children in the final group: a full group when the spans
                // ended on 12, otherwise the filled span divided by the last span. For example,
                // pattern [6,6] with 3 children sums to 6 with lastSpan 6, giving 6 * 2 / 12 = 1;
                // with 4 children the sum is 0, giving 12 / 6 = 2.
                val lastRowElementCount =
                    if (lastSpan == 0) 0 else if (accumulatedSpan == 0) 12 / lastSpan else accumulatedSpan * (12 / lastSpan) / 12
                val lastRow = readyModules.takeLast(lastRowElementCount).map { it -> it.moduleId }
                for (module in readyModules) {
                    val oldSize = module.layoutSize()
                    // The right-margin check stops repeated passes from shrinking the same child
                    // twice.
                    if (lastRow.contains(module.moduleId) && module.internalRightMargin != 0) {
                        module.setLayoutSize(
                            ModuleSize(
                                oldSize.width - horizontalSpacing, oldSize.height
                            )
                        )
                        module.internalRightMargin = 0
                    }
                    val viewHolder = recyclerView.findContainingViewHolder(module)
                    if (viewHolder != null) {
                        val container = module.parent as FrameLayout
                        adapter.adjustSizes(container, module)
                    }
                }
                // For a wrap-content width, the recycler is sized from the summed frame widths
                // converted from dp to pixels, and only once no child is left to fit.
                if (moduleWidth() == -2 && notFittedModules.isEmpty()) {
                    val recyclerContainerParams = recyclerView.layoutParams as FrameLayout.LayoutParams
                    if(moduleWidth() != -2){
                        recyclerContainerParams.gravity = Gravity.CENTER
                    }
                    recyclerContainerParams.width = ScreenUtility.dpToPx(desiredContainerWidth)
                }
            }
        }

        // Retries a scroll that was requested before its target reached the adapter, 100 ms after
        // the target appears in the submitted ids.
        pendingScrollModuleId?.let { moduleId ->
            if (lastSubmittedModuleIds.contains(moduleId)) {
                Handler(Looper.getMainLooper()).postDelayed({
                    scrollToModule(moduleId)
                }, 100)
            }
        }
    }

    /**
     * Target of a scrollToModule call that found no position yet; display passes retry it, and
     * attempts are counted per target.
     */
    private var pendingScrollModuleId: String? = null
    private var pendingScrollAttempts: Int = 0

    /**
     * A target that is not found is remembered. Its attempt count resets only when the target
     * changes, and retries from display passes count too. After more than five misses the target
     * is dropped. A found target is smooth-scrolled with CenterSmoothScroller.
     */
    override fun scrollToModule(moduleId: String) {
        val position = adapter.getIndexOfModule(moduleId)
        if (position == -1) {
            // Module not yet available, store for later
            if (pendingScrollModuleId != moduleId) {
                pendingScrollModuleId = moduleId
                pendingScrollAttempts = 0
            }
            pendingScrollAttempts++
            if (pendingScrollAttempts > 5) {
                pendingScrollModuleId = null
            }
            return
        }

        pendingScrollModuleId = null
        val context = recyclerView.context
        val smoothScroller = CenterSmoothScroller(context)
        smoothScroller.targetPosition = position
        recyclerView.layoutManager?.startSmoothScroll(smoothScroller)
    }

    override fun scrollToTop() {
        recyclerView.smoothScrollToPosition(0)
    }

    // Override based on your specific scrollmodule
    open fun sizeForVisibleScrollContent(): Boolean {
        // True = cell width is derived from a fixed number of visible items
        // False = cell width is asked from each module
        return false
    }

    // Used by container modules to identify the enclosing container
    override fun enclosingContainerId(): String {
        return this.moduleId
    }

    /**
     * Fires shown or hidden on fitted children only when their on-screen state changes. A child
     * seen for the first time gets one call either way, so its state starts out known. Children
     * that were never fitted are not tracked.
     */
    fun updateModuleVisibility() {
        val readyModules = displayableModules.filter {
                module -> (module.needsDisplay() && module.isFitted)
        }
        readyModules.forEach { module ->
            val moduleIsInView: Boolean = module.isVisible()
            val moduleWasInView = moduleVisibility[module.moduleId]
            if(moduleWasInView != null) {
                // Trigger if moved into view
                if(moduleIsInView && moduleWasInView == false) {
                    module.shown()
                }
                // Trigger if moved out of view
                if(!moduleIsInView && moduleWasInView == true) {
                    module.hidden()
                }
            } else {
                if(moduleIsInView) {
                    module.shown()
                }
                if(!moduleIsInView) {
                    module.hidden()
                }
            }
            moduleVisibility[module.moduleId] = moduleIsInView
        }
    }

    /**
     * Hides only the children recorded as in view and marks them out of view, so the next
     * visibility check after the module is shown again fires shown for those on screen.
     */
    override fun hidden() {
        isShownModule = false
        // Trigger hidden to all currently visible children
        currentModules.forEach { module ->
            val moduleWasInView = moduleVisibility[module.moduleId]
            if(moduleWasInView != null) {
                if(moduleWasInView) {
                    module.hidden()
                    moduleVisibility[module.moduleId] = false
                }
            }
        }
    }

    // Detach all children
    override fun detachModuleConfiguration() {
        // Scroll listeners are removed so scrolling no longer triggers visibility checks, and the
        // children are detached later on idle.
        super.detachModuleConfiguration()
        recyclerView.clearOnScrollListeners()
        Core.configurationCore.runOnIdle {
            currentModules.forEach { module ->
                module.detachModuleConfiguration()
            }
        }

    }

    /**
     * Comma-separated column counts; every entry must parse as an integer wherever they are
     * expanded.
     */
    internal var portraitPattern: String = "1"
    internal var landscapePattern: String = "1"

    /**
     * Fallbacks used when neither the axis-specific property nor spacing is set.
     */
    open fun defaultVerticalSpacing(): Int {
        return 12
    }

    open fun defaultHorizontalSpacing(): Int {
        return 12
    }

    override fun defaultModuleSpacing(): Int {
        return 12
    }

    fun setDefaultPattern(pattern: String) {
        landscapePattern = pattern
        portraitPattern = pattern
    }

    fun setDefaultPatterns(portraitPattern: String, landscapePattern: String) {
        this.landscapePattern = landscapePattern
        this.portraitPattern = portraitPattern
    }

    /**
     * Stores the new size in dp and recomputes the pattern. The product of old and new width minus
     * height is negative only when the aspect switches between portrait and landscape, e.g.
     * 400x800 to 800x400 gives -400 * 400. The first layout from 0x0 gives 0 and does not refit.
     */
    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        containerWidth = ScreenUtility.pxToDp(w)
        containerHeight = ScreenUtility.pxToDp(h)

        updatePattern()
        if((w-h) * (oldw-oldh) < 0) { // Dimensions changed from portrait to landscape or backwards
            redoFitting = true
            Handler(Looper.getMainLooper()).postDelayed({
                moduleNeedsDisplay("")
            }, 100)
        }
    }

    /**
     * With desiredCellWidth, picks the column count whose cell width is closest to it, trying one
     * more column (only below 4) and then one fewer. For example, width 360 with desired 100 gives
     * 120 for 3 columns (off by 20) and 90 for 4 (off by 10), so the pattern becomes [4], i.e.
     * four spans of 3. Without it, the pattern string for the current orientation is expanded.
     * Nothing changes while containerWidth is not positive.
     */
    fun updatePattern() {
        desiredCellWidth?.let {
            if(containerWidth > 0) {
                var colums = max((containerWidth / it), 1)
                var absDifference = abs(it - (containerWidth / colums))

                var difference = abs(it - (containerWidth / (colums + 1)))
                if (colums < 4 && difference < absDifference) {
                    colums += 1
                } else if (colums > 1) {
                    difference = abs(it - (containerWidth / (colums - 1)))
                    if(difference < absDifference) {
                        colums -= 1
                    }
                }
                this.setPattern(listOf(colums))
            }
        } ?: run {
            if(isPortrait()) {
                setPattern(portraitPattern.split(',').map { Integer.parseInt(it) })
            } else {
                setPattern(landscapePattern.split(',').map { Integer.parseInt(it) })
            }
        }
    }

    fun isPortrait(): Boolean {
        return context.resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT
    }

    /**
     * A missing or negative moduleSpacing property falls back to defaultModuleSpacing.
     */
    override fun moduleSpacing(): Int {
        val spacing = module.getPropertyInt("moduleSpacing", -1)
        if(spacing < 0) {
            return defaultModuleSpacing()
        } else {
            return spacing
        }
    }
}
