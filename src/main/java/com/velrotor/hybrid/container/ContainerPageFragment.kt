/*
 * Shows one page of a container's modules in a vertical RecyclerView, with an optional page header
 * module above the list, an optional empty-state module and pull-to-refresh. The container
 * configuration drives the page through two callbacks. A reload monitor tears the page down at
 * RELOAD_BEGIN and rebuilds the header and empty modules at RELOAD_END. A modules monitor,
 * registered only between onResume and onPause, swaps in the current module list. Display requests
 * go through moduleNeedsDisplay, which throttles them and runs doUpdate on the main thread;
 * doUpdate fades the list in and submits the modules that need display.
 */
package com.velrotor.hybrid.container

import android.animation.Animator
import android.animation.ValueAnimator
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.core.view.allViews
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.velrotor.core.ApplicationCoreModuleContainerUXInterface
import com.velrotor.core.ContainerLiveConfiguration
import com.velrotor.core.ContainerLiveConfiguration.ModuleChanges
import com.velrotor.core.ContainerLiveConfiguration.ReloadMonitorState
import com.velrotor.core.Core
import com.velrotor.core.util.ThemeColor
import com.velrotor.core.util.ThemePadding
import com.velrotor.hybrid.Module
import com.velrotor.hybrid.R
import com.velrotor.hybrid.ScreenUtility
import com.velrotor.hybrid.applyBackgroundTheme
import com.velrotor.hybrid.module.ModuleFactory
import com.velrotor.hybrid.module.ScrollModule
import com.velrotor.hybrid.ui.DetectVerticalScrollEventRecyclerView
import kotlin.math.abs
import kotlin.math.max
import kotlin.random.Random
import kotlin.random.nextUInt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class ContainerPageFragment : Fragment(), ApplicationCoreModuleContainerUXInterface {
    /**
     * Page index read from the "page" argument in onCreate; it stays -1 when no arguments are
     * supplied.
     */
    var page = -1
    var containerId: String = ""
    var isDisplaying = false
    /**
     * Random per-instance key that, together with page, registers and removes this fragment's
     * monitors, so two pages of one container never remove each other's callbacks.
     */
    private val containerPageIdentifier = Random.nextUInt().toString()
    /**
     * Read from "Pages.<page>.PageHeaderModule.Collapsing", default true. When false, the header
     * stays expanded and the list receives bottom padding equal to the header height.
     */
    private var pageHeaderModuleCollapses: Boolean = true

    // the modules currently attached to this page
    private var currentModules: MutableList<Module> = mutableListOf()
    // the ids of the modules last submitted to the adapter
    private var lastSubmittedModuleIds: List<String> = emptyList()
    /**
     * Module id mapped to the visibility last reported by updateModuleVisibility. A missing entry
     * means unknown, so the next walk emits shown or hidden whatever the state.
     */
    private val moduleVisibility = mutableMapOf<String, Boolean>()

    private lateinit var moduleRecyclerView: DetectVerticalScrollEventRecyclerView
    private lateinit var emptyModuleView: FrameLayout
    private lateinit var pageHeaderModuleView: FrameLayout
    private lateinit var swipeToRefresh: SwipeRefreshLayout
    /**
     * Set only when a fade-out finishes, and consumed by fadeIn(), so each fade-out is followed by
     * at most one fade-in.
     */
    private var needsFadeIn = false
    /**
     * While true, moduleNeedsDisplay drops every request.
     */
    private var isDoingFadeOut = false
    /**
     * True from onCreateView until RELOAD_END, and again from each RELOAD_BEGIN; it blocks display
     * requests the same way.
     */
    private var waitingForReload = false
    /**
     * 0 means the required-content check has not triggered yet; from 1 it counts retries, and
     * doUpdate stops waiting once the count reaches 8.
     */
    private var waitingForContentLimit = 0
    /**
     * True until one doUpdate gets past the required-content wait; RELOAD_BEGIN sets it again.
     */
    private var isLoadingContent = true
    /**
     * Serialises the check-and-set of debounceJob across the coroutines launched by
     * moduleNeedsDisplay.
     */
    private var debounceMutex = Mutex()

    /**
     * Non-null during the 100 ms throttle window opened by moduleNeedsDisplay.
     */
    private var debounceJob: Job? = null
    /**
     * Pending required-content retry; it is cancelled before a new one is scheduled, so at most
     * one is queued.
     */
    private var suppressDisplayJob: Job? = null

    private lateinit var moduleAdapter: ContainerPageModuleAdapter
    private lateinit var moduleFactory: ModuleFactory
    private var emptyModule: Module? = null
    private var pageHeaderModule: Module? = null
    /**
     * List width in dp, measured in a post after the first layout; it stays -1 until then and is
     * passed to the header's heightForWidth.
     */
    private var containerWidth: Int = -1
    private var containerHeight: Int = -1
    private var needsPullToRefresh = false

    // keep track of the container configuration
    private var container: ContainerLiveConfiguration? = null

    /**
     * Arguments are read before super.onCreate so container and adapter exist before any view is
     * created; the adapter's module margin falls back to 0 without a container.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        arguments?.let { page = it.getInt("page") }
        arguments?.getString("containerId")?.let { containerId = it }
        container = ContainerLiveConfiguration.getContainer(containerId)
        moduleAdapter = ContainerPageModuleAdapter(container?.getThemeMargin(ThemePadding.CONTAINER_MODULE) ?: 0)
        super.onCreate(savedInstanceState)
    }

    /**
     * Clearing the known visibility makes the walk posted below re-emit shown or hidden for every
     * module after resuming.
     */
    override fun onResume() {
        super.onResume()
        // reset the known visibility so shown/hidden events are emitted again
        moduleVisibility.clear()
        container?.addModulesMonitorOnPage(containerPageIdentifier, page, ::handleModuleChanges)
        // check the visibility asynchronously on the main loop
        Handler(Looper.getMainLooper()).post {
            updateModuleVisibility()
        }
    }

    /**
     * Only the modules monitor stops here; the reload monitor stays registered until
     * detachModules.
     */
    override fun onPause() {
        super.onPause()
        container?.removeModulesMonitorOnPage(containerPageIdentifier, page)
    }

    /**
     * Unregisters both monitors and detaches every module. currentModules keeps its entries.
     */
    fun detachModules() {
        container?.removeModulesMonitorOnPage(containerPageIdentifier, page)
        container?.removeReloadMonitor(containerPageIdentifier, page)
        currentModules.forEach { it.detachModuleConfiguration() }
        destroyPageHeaderModule()
        destroyEmptyModule()
    }

    override fun onDestroy() {
        detachModules()
        super.onDestroy()
    }

    override fun onCreateView(
        inflater: LayoutInflater, viewGroup: ViewGroup?, savedInstanceState: Bundle?
    ): View {
        val view = inflater.inflate(R.layout.container_page, viewGroup, false)
        // The factory needs the fragment's context and lifecycle, so modules can only be created
        // once this view exists.
        moduleFactory = ModuleFactory(this, requireContext(), lifecycle)
        emptyModuleView = view.findViewById(R.id.empty_module)!!
        pageHeaderModuleView = view.findViewById(R.id.top_module)!!
        moduleRecyclerView = view.findViewById(R.id.modules_recycler_view)!!
        moduleRecyclerView.setHasFixedSize(true)
        moduleRecyclerView.adapter = moduleAdapter

        // setup pull-to-refresh
        swipeToRefresh = view.findViewById(R.id.pull_to_refresh)!!
        // Refreshes all data for the container and sends the pull-to-refresh navigation, then
        // hides the spinner after a fixed 1000 ms without waiting for any result.
        swipeToRefresh.setOnRefreshListener {
            container?.let { Core.dataVerseCore.refreshAllFromId(it.containerId) }
            Core.applicationCore.navigateTo("Application:pullToRefresh()")
            Handler(Looper.getMainLooper()).postDelayed({swipeToRefresh.isRefreshing = false}, 1000)
        }
        // Stays disabled until doUpdate submits a module whose supportsPullToRefresh() is true.
        swipeToRefresh.isEnabled = false

        // refresh the module visibility whenever a layout pass completes
        moduleRecyclerView.layoutManager = object : LinearLayoutManager(context, VERTICAL, false) {
            override fun supportsPredictiveItemAnimations(): Boolean {
                return true
            }

            override fun onLayoutCompleted(state: RecyclerView.State?) {
                super.onLayoutCompleted(state)
                updateModuleVisibility()
            }
        }
        // Visibility is re-checked on every scroll step and again when scrolling settles.
        moduleRecyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                updateModuleVisibility()
            }

            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    updateModuleVisibility()
                }
            }
        })
        // The size is only known after layout, hence the post; it is stored in dp.
        moduleRecyclerView.post {
            containerWidth = ScreenUtility.pxToDp(moduleRecyclerView.width)
            containerHeight = ScreenUtility.pxToDp(moduleRecyclerView.height)
        }

        // Display requests are ignored from here until the reload monitor reports RELOAD_END.
        waitingForReload = true
        container?.addReloadMonitor(containerPageIdentifier, page) {
            when (it) {
                // Resets the page for a new load. Clearing lastSubmittedModuleIds makes the next
                // doUpdate resubmit even an identical id list, and the retry counter starts again
                // from 0. The known visibility goes with the modules, so their successors are
                // told when they show; it is cleared on the main thread, after any visibility walk
                // of the old modules and before the new ones are handed over.
                ReloadMonitorState.RELOAD_BEGIN -> {
                    fadeOut()
                    isLoadingContent = true
                    waitingForContentLimit = 0
                    waitingForReload = true
                    currentModules.forEach { module ->  module.detachModuleConfiguration() }
                    currentModules = mutableListOf()
                    runOnMainLoop { moduleVisibility.clear() }
                    lastSubmittedModuleIds = emptyList()
                    moduleAdapter.submit(mutableListOf())
                    destroyPageHeaderModule()
                    destroyEmptyModule()
                }

                // Rebuilds the header and empty modules before lifting the block on display
                // requests. The empty module appears only a second later, and only if no module
                // needs display by then.
                ReloadMonitorState.RELOAD_END -> {
                    createPageHeaderModule()
                    createEmptyModule()
                    waitingForReload = false
                }

                else -> {}
            }

        }

        return view
    }

    /**
     * Replaces any previous empty module. Without a "Pages.<page>.EmptyModule" map nothing
     * happens. After a 1000 ms delay the padding is set, and the module is created only if no
     * current module needs display. Its type defaults to "PropertyRender". doUpdate adds it to the
     * view later.
     */
    private fun createEmptyModule() {
        destroyEmptyModule()
        val emptyModuleMap = container?.getMapOrNull("Pages.$page.EmptyModule") ?: return
        Handler(Looper.getMainLooper()).postDelayed({
            val emptyModuleMargin = ScreenUtility.dpToPx(container?.getThemeMargin(ThemePadding.CONTAINER_MODULE) ?: 0)
            emptyModuleView.setPadding(emptyModuleMargin, 0, emptyModuleMargin, 0)
            if (currentModules.any { it.needsDisplay() }) return@postDelayed
            (emptyModuleMap["Id"] as? String)?.let {
                val moduleType = emptyModuleMap["ModuleType"] as? String ?: "PropertyRender"
                emptyModule = moduleFactory.createAndAttach(moduleType, it)
            }
        },1000)
    }

    /**
     * The view removal is posted to the main loop, but the module is detached and the reference
     * cleared at once.
     */
    private fun destroyEmptyModule() {
        Handler(Looper.getMainLooper()).post { emptyModuleView.removeAllViews() }
        emptyModule?.detachModuleConfiguration()
        emptyModule = null
    }

    /**
     * Places the list and header without animation. For a 120 px header, expanding gives list
     * translationY 120 and header 0. Collapsing gives list 0 and header 120 and removes the bottom
     * padding.
     */
    private fun setPageHeaderPlacement(expand: Boolean) {
        runOnMainLoop {
            val headerModuleHeight = pageHeaderModule?.measuredHeight?.toFloat() ?: 0f
            if (expand) {
                moduleRecyclerView.translationY = headerModuleHeight
                pageHeaderModuleView.translationY = 0f

                if (!pageHeaderModuleCollapses) {
                    moduleRecyclerView.setPadding(0, 0, 0, headerModuleHeight.toInt())
                }
            } else {
                moduleRecyclerView.translationY = 0f
                pageHeaderModuleView.translationY = headerModuleHeight
                moduleRecyclerView.setPadding(0, 0, 0, 0)
            }
        }
    }

    var isExpanded = false
    var animating = false
    /**
     * Animates over 400 ms between 0 and the header's measured height. For a 120 px header,
     * expanding runs 0 to 120: the list moves 0 to 120 and the header moves -120 to 0. isExpanded
     * changes only when the animation ends; with a 0 px header, expanding leaves it false.
     */
    private fun animatePageHeaderPlacement(expand: Boolean) {
        // already in the wanted state, nothing to animate
        if (expand == isExpanded) return

        runOnMainLoop {
            val verticalTranslation = if (isExpanded) pageHeaderModule?.measuredHeight ?: 0 else 0
            val endTranslation = if (isExpanded) 0 else pageHeaderModule?.measuredHeight ?: 0
            val positionAnimator = ValueAnimator.ofInt(verticalTranslation, endTranslation)
            positionAnimator.duration = 400L
            positionAnimator.addUpdateListener { update ->
                val value = positionAnimator.animatedValue as Int
                moduleRecyclerView.translationY = value.toFloat()
                // keep the header directly above the module list
                pageHeaderModuleView.translationY = value.toFloat() - max(verticalTranslation, endTranslation)
            }
            // The animating flag lets the scroll listener in createPageHeaderModule skip new
            // direction events while this animation runs.
            positionAnimator.addListener(object : Animator.AnimatorListener {
                override fun onAnimationStart(animation: Animator) {
                    animating = true
                }

                override fun onAnimationEnd(animation: Animator) {
                    animating = false
                    // we're in an expanded state if the end value is larger than 0
                    isExpanded = endTranslation > 0
                }

                override fun onAnimationCancel(animation: Animator) {
                }

                override fun onAnimationRepeat(animation: Animator) {
                }
            })
            positionAnimator.start()
        }
    }

    // this is the callback from the container configuration when the modules on this page change
    private fun handleModuleChanges(moduleChanges: ModuleChanges) {
        val added = moduleChanges.added
        val removed = moduleChanges.removed
        val current = moduleChanges.current

        val newList = mutableListOf<Module>()
        current.forEach { moduleId ->
            // if the module has been added, create a new one, otherwise, grab the old version
            if (added.contains(moduleId)) {
                val moduleType = Core.applicationCore.moduleType(moduleId)
                val module = moduleFactory.createAndAttach(moduleType, moduleId)
                if (current.size > 1) {
                    module.internalBottomMargin =
                        ScreenUtility.dpToPx(moduleSpacing())
                } else {
                    module.internalBottomMargin = 0
                }
                newList.add(module)
            } else {
                // skip modules we don't know about
                val memoryModule = currentModules.firstOrNull { module ->
                    module.moduleId == moduleId
                } ?: return@forEach
                newList.add(memoryModule)
            }
        }

        // detach the removed modules
        removed.forEach { moduleId ->
            val module = currentModules.firstOrNull { module -> module.moduleId == moduleId }
            module?.detachModuleConfiguration()
        }

        // An update is forced only when nothing was added; otherwise this method requests none.
        runOnMainLoop {
            currentModules = newList
            // force an update when no modules were added
            if (added.isEmpty()) {
                moduleNeedsDisplay("")
            }
        }
    }

    /**
     * Fades the list to full opacity over 300 ms and then scrolls back to the top.
     */
    private val fadeIn: () -> Unit = {
        moduleRecyclerView.clearAnimation()
        moduleRecyclerView.animate().alpha(1.0f).setDuration(300).withEndAction {
            scrollToTop()
        }
    }

    /**
     * Always clears isDoingFadeOut, but animates only if a finished fade-out left needsFadeIn set.
     */
    private fun fadeIn() {
        isDoingFadeOut = false
        if (!needsFadeIn) return
        needsFadeIn = false
        runOnMainLoop(fadeIn)
    }

    /**
     * Fades the list out over 300 ms. During the fade, display requests are ignored.
     */
    private fun fadeOut() {
        runOnMainLoop {
            isDoingFadeOut = true
            moduleRecyclerView.clearAnimation()
            moduleRecyclerView.animate().alpha(0f).setDuration(300).withEndAction {
                isDoingFadeOut = false
                needsFadeIn = true
                // Requests dropped during the fade-out are made up for by this one.
                moduleNeedsDisplay("")
            }
        }
    }

    /**
     * On the main thread the block runs inline before returning; from any other thread it is
     * posted and runs later. Callers therefore cannot rely on it having run.
     */
    private fun runOnMainLoop(run: () -> Unit) {
        if (!Looper.getMainLooper().isCurrentThread) Handler(Looper.getMainLooper())
            .post { run() }
        else run()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        moduleRecyclerView.clearOnScrollListeners()
    }

    /**
     * Requests are dropped while fading out, while waiting for a reload, or when the container is
     * missing or detached (isDetached != false).
     */
    override fun moduleNeedsDisplay(moduleId: String) {
        // ignore display requests while fading out or waiting for a reload
        if (isDoingFadeOut || waitingForReload) return
        // nothing to display without an attached container
        if (container?.isDetached != false) return
        // support the debounce if necessary
        CoroutineScope(Dispatchers.Main).launch {
            // The first request posts doUpdate at once and opens a 100 ms window. Requests
            // arriving in that window are dropped, and a trailing doUpdate covers them when it
            // closes. Both calls use the moduleId of the request that opened the window.
            debounceMutex.withLock {
                if (debounceJob == null) {
                    Handler(Looper.getMainLooper()).post { doUpdate(moduleId) }
                    debounceJob = CoroutineScope(Dispatchers.Main).launch {
                        delay(100)
                        Handler(Looper.getMainLooper()).post {
                            // debounceJob is cleared before doUpdate, so a request made during
                            // that update opens a new window.
                            debounceJob = null
                            doUpdate(moduleId)
                        }
                    }
                }
            }
        }
    }

    override fun scrollToModule(moduleId: String) {
        if (!::moduleRecyclerView.isInitialized) return
        // The position comes from the adapter's submitted list; -1 means the module is not
        // currently shown.
        val index = moduleAdapter.getIndexOfModule(moduleId)
        if (index == -1) return

        moduleRecyclerView.smoothScrollToPosition(index)
    }

    /**
     * A page whose only module is a ScrollModule delegates the scroll to it. Either way the header
     * is expanded.
     */
    override fun scrollToTop() {
        if (!::moduleRecyclerView.isInitialized) return

        // a single scroll module scrolls its own content
        if (currentModules.size == 1) {
            (currentModules.firstOrNull() as? ScrollModule)?.let {
                it.scrollToTop()
                animatePageHeaderPlacement(true)
                return
            }
        }
        moduleRecyclerView.post { moduleRecyclerView.smoothScrollToPosition(0) }
        animatePageHeaderPlacement(true)
    }

    /**
     * Deferred to the configuration core's next clean loop; only modules reporting
     * supportsPullToRefresh() are called.
     */
    public fun pullToRefresh() {
        Core.configurationCore.runOnNextCleanLoop {
            currentModules.forEach {
                if (it.supportsPullToRefresh()) {
                    it.pullToRefresh()
                }
            }
        }
    }

    override fun enclosingContainerId(): String {
        return container?.containerId ?: ""
    }

    /**
     * Reads the container property "moduleSpacing", defaulting to 20; it is 0 without a container.
     * Callers convert the value with dpToPx.
     */
    override fun moduleSpacing(): Int {
        return container?.getPropertyInt(
            "moduleSpacing",
            defaultModuleSpacing()
        ) ?: 0
    }

    override fun defaultModuleSpacing(): Int {
        return 20
    }

    /**
     * Runs in order: attach the header, show a pending empty module, hold back while required
     * content is missing, fade in, fix holder heights, then submit. Only the content wait can end
     * the pass before the fade-in.
     */
    internal fun doUpdate(moduleId: String) {
        if (pageHeaderModule != null) {
            addPageHeaderModule()
            // is our 'special' module the one that is displaying, then do the displaying
            if (moduleId == pageHeaderModule?.moduleId && isExpanded) {
                animatePageHeaderPlacement(pageHeaderModule?.needsDisplay() ?: false)
            }
        }
        // show the empty module if it has been created but not added yet
        if (emptyModule != null) {
            // allViews counts the FrameLayout itself, so a count of 1 means no child has been
            // added yet.
            if (emptyModuleView.allViews.count() == 1) {
                emptyModuleView.addView(emptyModule as View)
                emptyModuleView.visibility = View.VISIBLE
                isDisplaying = true
            }
        }
        if (isLoadingContent) {
            // we'll do a simple check here to see if any of the modules definitely need to be there, i.e. they are content-receivers
            if (waitingForContentLimit == 0 && waitingForContent()) waitingForContentLimit = 1
            if (waitingForContentLimit > 0) {
                suppressDisplayJob?.cancel()
                suppressDisplayJob = null
                // Each retry adds 1 and waits 500 ms. Starting at 1, at most seven retries (about
                // 3.5 s) run before the limit of 8 lets display proceed, even if content is still
                // missing.
                if (waitingForContent() && waitingForContentLimit < 8) {
                    suppressDisplayJob = CoroutineScope(Dispatchers.Main).launch {
                        // count this retry
                        waitingForContentLimit += 1
                        // give the required content some time to arrive
                        delay(500)
                        // and force an update...
                        moduleNeedsDisplay("")
                    }
                    // Nothing is faded in or submitted on this pass; the retry's
                    // moduleNeedsDisplay schedules the next one.
                    return
                }
            }
            // we're done with the loading part
            isLoadingContent = false
        }

        fadeIn()
        // Only modules reporting needsDisplay() are shown, in currentModules order.
        val modulesToDisplay = currentModules.filter { it.needsDisplay() }
        val modulesIds = modulesToDisplay.map { it.moduleId }
        // resize the visible holders whose height no longer matches the module's reported height
        modulesToDisplay.forEachIndexed { index, module ->
            (moduleRecyclerView.findViewHolderForAdapterPosition(index) as? ContainerPageModuleAdapter.ModuleItemViewHolder)?.let {
                // Each module's index in modulesToDisplay is used as the adapter position.
                // MATCH_PARENT and WRAP_CONTENT heights are left alone. A module reporting 200 dp
                // in a 185 dp holder (difference 15) is resized; in a 195 dp holder it is not.
                val newModuleHeight = module.moduleHeight()
                if (newModuleHeight == ViewGroup.LayoutParams.MATCH_PARENT || newModuleHeight == ViewGroup.LayoutParams.WRAP_CONTENT) return@let

                if (abs(newModuleHeight - ScreenUtility.pxToDp(it.moduleView.height)) > 10) {
                    // set the new module height if the current height differs by more than 10dp
                    it.moduleView.layoutParams.height =
                        ScreenUtility.dpToPx(module.moduleHeight())
                }
            }
        }
        // nothing more to do if the displayed module ids are unchanged
        if (modulesIds == lastSubmittedModuleIds) return

        // This runs only when the shown id list changed; an empty list schedules the empty module,
        // and any other list removes it.
        lastSubmittedModuleIds = modulesIds
        // do we have anything to show?
        if (modulesIds.isEmpty()) createEmptyModule() else destroyEmptyModule()
        // any modules that require pull-to-refresh?
        needsPullToRefresh = false
        modulesToDisplay.forEach { module ->
            if (module.supportsPullToRefresh()) {
                needsPullToRefresh = true
            }
        }
        // Pull-to-refresh is enabled exactly when at least one displayed module supports it.
        swipeToRefresh.isEnabled = needsPullToRefresh
        moduleAdapter.submit(modulesToDisplay)
        isDisplaying = true
    }

    /**
     * Attaches the header only when it needs display and is not already a child of the header
     * frame. The theme is applied on the main loop, the frame is sized from
     * heightForWidth(containerWidth), and the header is placed expanded.
     */
    private fun addPageHeaderModule() {
        if (pageHeaderModule?.needsDisplay() != true) return
        // this header module is already shown
        if ((pageHeaderModule as View).parent == pageHeaderModuleView) return
        // clear the previous header view
        pageHeaderModuleView.removeAllViews()
        // we have a new module to show
        pageHeaderModuleView.addView(pageHeaderModule as View)
        // invoke the render-loop thread
        runOnMainLoop {
            // apply the background
            pageHeaderModule?.module?.getThemeColor(ThemeColor.MODULE_BACKGROUND)?.let {
                pageHeaderModuleView.applyBackgroundTheme(it)
                pageHeaderModule?.applyTheme()
            }
        }
        // get the height of this module and sort it out...
        val moduleSize =
            pageHeaderModule!!.heightForWidth(containerWidth)

        // A MATCH_PARENT height from the module makes the frame wrap its content; any other height
        // is treated as dp and converted.
        val layoutParams = pageHeaderModuleView.layoutParams
        // let's ensure that we use the full width for this module
        if (moduleSize.height == ViewGroup.LayoutParams.MATCH_PARENT) {
            // fill the width
            layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT
            // wrap the content
            layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT
        } else {
            // fill the width
            layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT
            // show what we need...
            layoutParams.height = ScreenUtility.dpToPx(moduleSize.height)
        }
        pageHeaderModuleView.layoutParams = layoutParams
        // The placement is posted so it reads the header's measured height after layout.
        isExpanded = true
        pageHeaderModuleView.post {
            setPageHeaderPlacement(true)
        }
    }

    /**
     * Creates the header only when "Pages.<page>.PageHeaderModule.Id" is set and no header exists.
     * The type defaults to "PropertyRender".
     */
    private fun createPageHeaderModule() {
        val propId = container?.getPropertyStringOrNull("Pages.$page.PageHeaderModule.Id")
        if (propId != null && pageHeaderModule == null) {
            val moduleType = container?.getPropertyStringOrNull("Pages.$page.PageHeaderModule.ModuleType") ?: "PropertyRender"
            pageHeaderModule = moduleFactory.createAndAttach(moduleType, propId)
            Handler(Looper.getMainLooper()).post {
                val margin = ScreenUtility.dpToPx(container?.getThemeMargin(ThemePadding.CONTAINER_MODULE) ?: 0)
                pageHeaderModuleView.setPadding(margin, 0, margin, 0)
                pageHeaderModuleView.visibility = View.VISIBLE
            }

            pageHeaderModuleCollapses = (container?.getProperty("Pages.$page.PageHeaderModule.Collapsing") as? Boolean) ?: true

            // Only a collapsing header follows scrolling. A positive direction value expands it,
            // and any other value collapses it.
            if (pageHeaderModuleCollapses) {
                moduleRecyclerView.setOnVerticalScrollEventListener { scrollDirection ->
                    if (!animating) {
                        pageHeaderModule?.let { // only if the module is there
                            if (scrollDirection > 0) {
                                animatePageHeaderPlacement(true)
                            } else {
                                animatePageHeaderPlacement(false)
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * The header view stays in its frame; only the module is detached and forgotten.
     */
    private fun destroyPageHeaderModule() {
        pageHeaderModule?.detachModuleConfiguration()
        pageHeaderModule = null
    }

    /**
     * True while some module marked requiredContent is not yet ready to display; doUpdate uses it
     * to delay the first display.
     */
    private fun waitingForContent(): Boolean {
        return currentModules.any { it.requiredContent() && !it.needsDisplay() }
    }

    /**
     * Emits shown or hidden only on a change from the recorded state, or once when no state is
     * recorded. For example, recorded false and now visible calls shown(); recorded true and still
     * visible calls nothing.
     */
    fun updateModuleVisibility() {
        for (module in currentModules) {
            val isVisible = module.isVisible()
            val oldVisibility = moduleVisibility[module.moduleId]

            if (oldVisibility != null) {
                if (isVisible && oldVisibility == false) {
                    module.shown()
                }

                if (!isVisible && oldVisibility == true) {
                    module.hidden()
                }
            } else {
                // Unknown visibility -> emit visibility events
                if (isVisible) {
                    module.shown()
                }

                if (!isVisible) {
                    module.hidden()
                }
            }

            moduleVisibility[module.moduleId] = isVisible
        }
    }
}
