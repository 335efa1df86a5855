/*
 * Holds the live configuration of one running container, kept current through a child-change
 * subscription on the configuration core. A companion map keyed by container id holds one live
 * configuration per container. Each processed change rebuilds the merging helper. When the page id
 * list changes, the UX gets the new list. On the first pass, a page holding EmptyModule is added
 * if there are no pages, and the theme properties are resolved before the container becomes ready.
 * Page monitors receive added, removed and current module ids for each page, and modules are
 * marked in internal state so each counts as added only once. A reload runs reloadBegin, an
 * optional revert to static or snapshot configuration, then reloadEnd, with node ids held in the
 * core's pauseList in between.
 */
package com.velrotor.core

import com.velrotor.core.util.ThemeColor
import com.velrotor.core.util.ThemeFont
import com.velrotor.core.util.ThemePadding
import kotlin.random.Random

// this is the internal - running container config container

class ContainerLiveConfiguration(val containerId: String, private var ux: ApplicationCoreContainerUXInterface?) : ConfigurationAccessor
{
    // Computed on every read from the configuration core, so it follows the core's current path
    // for this id instead of being fixed at construction.
    private val containerPath: String
        get() = Core.configurationCore.pathToConfiguration(containerId)
    // Once true, change notifications and updateState do nothing.
    var isDetached = false
    // Set only inside callAttached's theme callback; after that, change notifications are ignored
    // unless their changed ids include "Pages".
    private var isReady = false
    // True from reloadBegin until reloadEnd's clean loop. In that time change notifications are
    // dropped, and newly added page monitors skip their first module update.
    private var isInReload = false
    // Latches on the first processed change so the attach or empty-module path runs only once.
    private var isBecomingReady = false
    private var pageCount = 0

    // Starts with a map holding only Id until updateState swaps in the real configuration.
    private var configurationHelper = ConfigurationHelperMerging(mapOf("Id" to containerId))
    // Built from the configuration the first time updateState runs, and reset by reloadEnd so it
    // is rebuilt. While null, callAttached does nothing and the theme getters return null, an
    // empty map or 0.
    private var themeHelper: ThemeHelper? = null
    // -1 means no valid active page.
    private var activePage = -1
    // Random suffix gives each instance for the same containerId its own subscriber id; detach
    // unsubscribes with this same value.
    private val subscriberId: String = "Container$containerId${Random.nextInt()}"
    private val snapshots = mutableMapOf<String, Map<String, Any?>>()

    // Keyed by page index. Only the last monitor in each list receives module changes, and the
    // keys decide which pages updateModules recomputes.
    public  val pageMonitors = mutableMapOf<Int, MutableList<PageMonitor>>()
    // On RELOAD_BEGIN only the last monitor per page is called; on RELOAD_END every monitor is
    // called.
    public  val reloadMonitors = mutableMapOf<Int, MutableList<ReloadMonitor>>()
    // Module ids last seen per page, used to work out which modules were removed.
    private val previousModulesPage = mutableMapOf<Int, List<String>>()
    private var previousPages: List<String> = listOf()

    private val containerThemeProperties: List<String>

    // Gets every identifier passed to addModulesMonitorOnPage and is never pruned on removal;
    // detach uses it to clear the matching "configured" markers.
    private val containerPageIdentifiers = ArrayList<String>()

    // Node ids this container added to the core's pauseList, so reloadEnd lifts exactly those.
    var reloadPauseList: MutableList<String>

    companion object {
        // there is only one live configuration per containerId at any given time
        private val liveContainerConfigurations = mutableMapOf<String, ContainerLiveConfiguration>()

        // Replaces any instance already registered under the same id.
        fun putContainer(container: ContainerLiveConfiguration) {
            liveContainerConfigurations[container.containerId] = container
        }

        // Logs an error for unknown ids but still returns null.
        fun getContainer(containerId: String): ContainerLiveConfiguration? {
            if (!liveContainerConfigurations.containsKey(containerId)) {
                Core.errorLog("ApplicationCoreContainer: attempt to getContainer() for non-live container: $containerId")
            }
            return liveContainerConfigurations[containerId]
        }

        fun removeContainer(container: ContainerLiveConfiguration) {
            // Identity check so detaching an older instance cannot unregister a newer one with the
            // same id.
            if (liveContainerConfigurations[container.containerId] === container) {
                liveContainerConfigurations.remove(container.containerId)
            }
        }
    }

    init {
        // Registered during construction, so getContainer finds the instance before any change
        // arrives.
        putContainer(this)

        // define our container theme keys, extended by the theme properties of the ux

        val defaultProperties = listOf(ThemePadding.CONTAINER_MODULE.key,
            ThemePadding.NAVIGATION_BAR.key,
            ThemePadding.DIALOG.key,
            ThemeColor.CONTAINER_BACKGROUND.key,

            ThemeColor.TOP_BAR_BACKGROUND.key,
            ThemeColor.TOP_BAR_ELEMENT.key,
            ThemeColor.TOP_BAR_ELEMENT_INACTIVE.key,

            ThemeColor.BOTTOM_BAR_BACKGROUND.key,
            ThemeColor.DIALOG_BACKGROUND.key,

            ThemeFont.UNIVERSE_HEADER.key,
            ThemeFont.MENU_H3.key,

            ThemeColor.CONTENT_ELEMENT.key,
            ThemeColor.CONTENT_SECONDARY.key,
            ThemeColor.CONTENT_TERTIARY.key,

            ThemeFont.MENU_ITEM.key,
            ThemeFont.MENU_DETAIL.key,

            ThemeColor.BRAND_PRIMARY.key,
            ThemeColor.BRAND_SECONDARY.key,
            ThemeColor.BRAND_TERTIARY.key,
            ThemeColor.BRAND_ACCENT.key,

            ThemeColor.ERROR_PRIMARY.key,
            ThemeColor.ERROR_SECONDARY.key)

        // With no UX only the default keys are used.
        val uxThemes = ux?.themeProperties() ?: listOf()
        containerThemeProperties = defaultProperties + uxThemes

        subscribeToChanges()

        reloadPauseList = mutableListOf()
    }

    fun subscribeToChanges() {
        Core.configurationCore.subscribeToChildChanges(containerId, subscriberId) { changedIds ->
            if (isReady && (!changedIds.contains("Pages"))) {
                return@subscribeToChildChanges
            }

            if (isDetached) {
                return@subscribeToChildChanges
            }

            if (isInReload) {
                return@subscribeToChildChanges
            }

            // The helper must be refreshed before pageNodeIds reads from it.
            updateState()

            val pages = pageNodeIds()
            // For example, going from ["a","b"] to ["a","c"] sets pageCount to 2, drops every
            // monitor registered for the old pages and sends "a,c" to the UX.
            if (previousPages != pages) {
                pageCount = pages.size
                previousPages = pages
                reloadMonitors.clear()
                pageMonitors.clear()
                Core.log("ContainerLive: $containerId new pages $pages calling: newPagesConfiguration()")
                ux?.newPagesConfiguration(pages.joinToString(","))
            }

            if (!isBecomingReady) {
                isBecomingReady = true
                // With no pages, the container writes a single page holding a copy of EmptyModule
                // and attaches only after that write completes. The return skips updateModules,
                // since isReady is still false.
                if (pages.isEmpty()) {
                    Core.log("ContainerLive: $containerId adding empty module to pages")
                    val emptyModuleMap = getMapOrNull("EmptyModule")
                    if (emptyModuleMap == null) {
                        Core.errorLog("Container $containerId has no Pages and no EmptyModule configured")
                        // Attaches anyway, even though the container has no pages.
                        callAttached()
                    }
                    else {
                        val emptyModule = Core.configurationCore.copyMapAsValue(emptyModuleMap)
                        Core.configurationCore.updateConfigurationAtId(containerId, mapOf("Pages" to listOf(mapOf("Modules" to listOf(emptyModule))))) {
                            Core.log("ContainerLive: $containerId done adding empty module to pages - attaching")
                            callAttached()
                        }
                    }
                    return@subscribeToChildChanges
                }
                callAttached()
            }

            // On the first pass isReady only becomes true inside the theme callback, so this runs
            // here only if that callback has already run.
            if (isReady) {
                updateModules()
            }
        }
    }

    // Page entries that are not maps or have no string Id are skipped.
    fun pageNodeIds(): List<String> {
        val pageList = configurationHelper.getList("Pages")
        return pageList.mapNotNull { (it as? Map<*, *>)?.get("Id") as? String }
    }

    // Does nothing if updateState has not yet built a theme helper. Otherwise, once the theme keys
    // resolve, it tells the UX, pushes module changes, then marks the container ready.
    fun callAttached() {
        themeHelper?.resolveThemeUnsafe(containerThemeProperties) {
            ux?.attached()
            updateModules()
            isReady = true
        }
    }

    fun updateModules() {
        for (page in pageMonitors) {
            updateModulesOnPage(page.key)
        }
    }

    // The marker key is "configured" plus the last monitor's identifier, for example
    // "configuredlist". A module counts as added only while its internal state lacks that key;
    // modules with no internal state are never added. For example, previous [a,b] and current
    // [b,c] with c unmarked give added [c], removed [a].
    fun updateModulesOnPage(page: Int) {
        val previousGroup = previousModulesPage[page] ?: listOf()
        val currentGroup = moduleIdsForPage(page)
        val addedGroup = mutableListOf<String>()

        var identifier = "configured"
        val currentHead = pageMonitors[page]?.lastOrNull()
        if (currentHead != null) {
            identifier += currentHead.identifier
        }

        // mark all configured - add to added group
        for (childId in currentGroup) {
            val state = Core.configurationCore.getInternalStateForId(childId)
            if (state != null && !state.containsKey(identifier)) {
                state[identifier] = "yes"
                Core.configurationCore.setInternalStateForId(childId, state)
                addedGroup.add(childId)
            }
        }

        val removedGroup = previousGroup.filter { it !in currentGroup }

        // A change in order alone also fires the callback, because the lists are compared as
        // sequences.
        if (addedGroup.size > 0 || removedGroup.size > 0 || currentGroup != previousGroup) {
            pageMonitors[page]?.lastOrNull()?.let { monitor ->
                monitor.callback(ModuleChanges(added = addedGroup, removed = removedGroup, current = currentGroup))
            }
        }

        // Stored even if no monitor was called, so the next diff starts from here.
        previousModulesPage[page] = currentGroup
    }

    // Appends to the page's list or creates it. The callback then runs at once with RELOAD_END,
    // even if a reload is in progress.
    fun addReloadMonitor(identifier: String, page: Int, callback: (state: ReloadMonitorState) -> Unit) {
        reloadMonitors[page].let {
            it?.add(ReloadMonitor(identifier, callback))
                ?: reloadMonitors.put(page, mutableListOf(ReloadMonitor(identifier, callback)))
        }

        callback(ReloadMonitorState.RELOAD_END)
    }

    // Does nothing if the page has no list; an emptied list stays in the map.
    fun removeReloadMonitor(identifier: String, page: Int) {
        reloadMonitors[page].let {
            it?.removeAll { it.identifier == identifier }
        }
    }

    // Runs on the configuration loop. During a reload only the registration happens, and
    // reloadEnd's idle pass later delivers the module changes.
    fun addModulesMonitorOnPage(identifier: String, page: Int, callback: (ModuleChanges) -> Unit) {
        Core.configurationCore.runOnLoop {
            pageMonitors[page].let {
                it?.add(PageMonitor(identifier, callback))
                    ?: pageMonitors.put(page, mutableListOf(PageMonitor(identifier, callback)))
            }

            containerPageIdentifiers.add(identifier)

            if (isInReload) {
                return@runOnLoop
            }

            updateState()
            updateModulesOnPage(page)
        }
    }

    // Leaves previousModulesPage and the "configured" markers untouched.
    fun removeModulesMonitorOnPage(identifier: String, page: Int) {
        Core.configurationCore.runOnLoop {
            pageMonitors[page].let {
                it?.removeAll { it.identifier == identifier }
            }
        }
    }

    // Page index goes into the path, for example page 1 reads "Pages.1.Modules"; entries that are
    // not maps are skipped.
    fun moduleIdsForPage(page: Int): List<String> {
        val moduleList = configurationHelper.getList("Pages.$page.Modules")
        return moduleList.mapNotNull { if (it is Map<*, *>) it["Id"] as String? else null }
    }

    fun moduleIdForPageHeader(page: Int): String? {
        return configurationHelper.getProperty("Pages.$page.PageHeaderModule.Id") as? String
    }

    // Local state is dropped at once. Unsubscribing and clearing markers wait for the
    // configuration loop.
    fun detach() {
        Core.log("ApplicationCore: ContainerLive: detach() $containerId")
        ux = null
        isDetached = true // safe-guard
        pageMonitors.clear()
        reloadMonitors.clear()
        removeContainer(this)

        Core.configurationCore.runOnLoop {
            Core.configurationCore.unsubscribeToChildChanges(containerId, subscriberId)

            // clear "configured" state
            for (identifier in containerPageIdentifiers) {
                // Each marker is cleared on the container node and on every node under it that has
                // an Id.
                Core.configurationCore.clearInternalState(containerId, listOf("configured$identifier"))
                Core.configurationCore.performActionOnNodesAtId(containerId) { nodeMap ->
                    if (nodeMap.containsKey("Id")) {
                        Core.configurationCore.clearInternalState(nodeMap["Id"] as String, listOf("configured$identifier"))
                    }
                }
            }
        }
    }

    fun updateState() {
        if (isDetached) {
            return
        }

        if (Core.configurationCore.configurationDirty) {
            Core.log("**** WARNING updateState called while unclean for: $containerId")
        }

        // A missing configuration gives an empty map, so the getters return their defaults.
        val configuration = Core.configurationCore.configurationWithId(containerId) ?: mapOf()
        configurationHelper = ConfigurationHelperMerging(configuration)

        // The theme helper is built only once, so later changes do not reach the theme until
        // reloadEnd resets it.
        if (themeHelper == null) {
            themeHelper = ThemeHelper(configuration)
        }

    }

    // Taken on the next clean loop, so ready runs later. A missing configuration is stored as an
    // empty map, and reusing a name overwrites the earlier snapshot.
    fun createSnapshot(name: String, ready: () -> Unit) {
        Core.configurationCore.runOnNextCleanLoop {
            val snap = Core.configurationCore.snapshotConfigurationAtId(containerId) ?: mapOf<String, Any?>()
            snapshots[name] = snap
            ready()
        }
    }

    fun reloadBegin() {
        // The flag is set at once, but pausing nodes waits for the next clean loop.
        isInReload = true

        Core.configurationCore.runOnNextCleanLoop {
            Core.configurationCore.performActionOnNodesAtId(containerId) { nodeMap ->
                val nodeId = nodeMap["Id"] as? String
                if (nodeId != null) {
                    reloadPauseList.add(nodeId)
                    Core.configurationCore.pauseList.add(nodeId)
                }
            }

            // callback - reloadBeginCallback
            for (monitor in reloadMonitors) {
                monitor.value.lastOrNull()?.let {
                    it.callback(ReloadMonitorState.RELOAD_BEGIN)
                }
            }
        }
    }

    // The helper is reset so the theme is rebuilt from the reloaded configuration. RELOAD_END
    // callbacks wait for theme resolution, but the reload flag and the pauses are cleared without
    // waiting.
    fun reloadEnd() {
        Core.configurationCore.runOnNextCleanLoop {
            themeHelper = null
            updateState()
            themeHelper?.resolveThemeUnsafe(containerThemeProperties) {
                // callback - reloadEndCallback,with gate on fonts-colors
                for (monitor in reloadMonitors) {
                    for (item in monitor.value) {
                        item.callback(ReloadMonitorState.RELOAD_END)
                    }
                }
            }

            isInReload = false

            // resume all called here
            for (nodeId in reloadPauseList) {
                Core.configurationCore.pauseList.remove(nodeId)
            }
            reloadPauseList.clear()

            // Module diffs for all monitored pages are deferred until the core is idle.
            Core.configurationCore.runOnIdle {
                for (mapping in pageMonitors) {
                    updateModulesOnPage(mapping.key)
                }
            }
        }
    }

    // A call outside a reload is only logged. If there is no static configuration, ready is never
    // called.
    fun revertToStaticConfiguration(ready: () -> Unit) {
        if (!isInReload) {
            Core.errorLog("RevertToStaticConfiguration called before reloadBegin")
        }

        Core.configurationCore.staticConfigurationAtId(containerId)?.let {
            Core.configurationCore.performActionOnNodes(it) { nodeMap ->
                val nodeId = nodeMap["Id"] as? String
                if (nodeId != null) {
                    reloadPauseList.add(nodeId)
                    Core.configurationCore.pauseList.add(nodeId)
                }
            }

            // The replace completes before ready is called directly.
            Core.configurationCore.replaceConfigurationAtIdUnsafe(containerId, listOf(it))
            ready()
        }
    }

    // An unknown name yields an empty map, and that empty map is what replaces the configuration.
    fun revertToSnapshot(name: String, ready: () -> Unit) {
        if (!isInReload) {
            Core.errorLog("RevertToSnapshot called before reloadBegin")
        }

        val snapshot = snapshotWithName(name)
        Core.configurationCore.performActionOnNodes(snapshot) { nodeMap ->
            val nodeId = nodeMap["Id"] as? String
            if (nodeId != null) {
                reloadPauseList.add(nodeId)
                Core.configurationCore.pauseList.add(nodeId)
            }
        }

        Core.configurationCore.replaceConfigurationAtId(containerId, listOf(snapshot)) {
            ready()
        }
    }

    fun snapshotWithName(name: String): Map<String, Any?> {
        return snapshots[name] ?: mapOf()
    }

    fun clearSnapshots() {
        snapshots.clear()
    }

    fun navigationPoint(): String {
        return containerPath
    }

    // For example, path "X" and page 2 give "X.Pages.2".
    fun navigationPointForPage(page: Int): String {
        return "$containerPath.Pages.$page"
    }

    // With 3 pages only 0 to 2 are valid, so page 5 gives -1. Data source priorities change only
    // for a valid page.
    fun setActiveContainerPage(page: Int) {
        val pages = getList("Pages")

        // Page count comes from the live "Pages" list, not from pageCount.
        if ((page >= 0) && (page <= (pages.size-1))) {
            activePage = page
        } else {
            activePage = -1
        }

        Core.configurationCore.runOnLoop {
            if (activePage > -1) {
                for (visibleSource in visibleDataSources()) {
                    Core.dataVerseCore.raisePriority(visibleSource)
                }

                for (invisibleSource in invisibleDataSources()) {
                    Core.dataVerseCore.lowerPriority(invisibleSource)
                }
            }
        }
    }

    fun pageHeaders(): List<PageHeader> {
        val pages = getList("Pages")

        // A page with no Title gets an empty string.
        return pages.map {
            @Suppress("UNCHECKED_CAST")
            PageHeader(title = (it as Map<String, String>)["Title"] ?: "")
        }
    }

    fun actionBarNavigation(): Navigation {
        return getList("TopBarRightNavigation").first() as Navigation
    }

    // Collects the sources behind each module's _DataTarget on the active page.
    private fun visibleDataSources(): List<String> {
        val list = mutableListOf<String>()
        val modules = configurationHelper.getList("Pages.$activePage.Modules")

        for (module in modules.map { (ConfigurationHelper(it as Map<String, Any?>))} ) {
            list.addAll(Core.dataVerseCore.sourcesInDataTarget(module.getList("_DataTarget") as List<String>))
        }

        return list
    }

    // Gathers sources from every page except the active one, then drops any that are also visible.
    // For example, a source used on pages 0 and 1 with page 0 active stays raised and is not
    // lowered.
    private fun invisibleDataSources(): List<String> {
        val list = mutableListOf<String>()

        // Uses the cached pageCount, which stays 0 until the first page list is seen, leaving the
        // list empty.
        val maxPageIndex = pages() - 1
        if (maxPageIndex >= 0) {
            for (pageIndex in 0..maxPageIndex) {
                if (pageIndex != activePage) {
                    val modules = configurationHelper.getList("Pages.$pageIndex.Modules")

                    for (module in modules.map { (ConfigurationHelper(it as Map<String, Any?>))} ) {
                        list.addAll(Core.getInstance().dataVerseCore.sourcesInDataTarget(module.getList("_DataTarget") as List<String>))
                    }
                }
            }
        }

        // remove all which are raised
        list.removeAll(visibleDataSources().toSet())

        return list
    }

    fun revertOnReentry(): Boolean {
        val revertOnReentry = getProperty("RevertOnReentry")
        // True for any value whose string form is "true", whether Boolean or String.
        return revertOnReentry != null && revertOnReentry.toString() == "true"
    }

    // Delegated reads use whatever helper the last updateState installed.
    override fun hasProperty(key: String): Boolean = configurationHelper.hasProperty(key)
    override fun listProperties(): List<String> = configurationHelper.listProperties()
    override fun listPropertiesInOrder(): List<String> = configurationHelper.listPropertiesInOrder()

    fun getInheritedProperty(key: String, result: (property: Any?) -> Unit) = configurationHelper.getInheritedProperty(key, result)

    fun getInheritedProperties(keys: List<String>, result: (map: Map<String, Any?>) -> Unit) = configurationHelper.getInheritedProperties(keys, result)

    fun getThemeColor(key: String): String? = themeHelper?.getThemeColor(key)
    fun getThemeColor(key: ThemeColor): String? = themeHelper?.getThemeColor(key)
    fun getThemeFont(fontKey: String, colorKey: String): Map<String, String?> = themeHelper?.getThemeFont(fontKey, colorKey) ?: mapOf()
    fun getThemeFont(fontKey: ThemeFont, colorKey: ThemeColor): Map<String, String?> = themeHelper?.getThemeFont(fontKey, colorKey) ?: mapOf()
    fun getThemeMargin(key: String): Int = themeHelper?.getThemeMargin(key) ?: 0
    fun getThemeMargin(key: ThemePadding): Int = themeHelper?.getThemeMargin(key) ?: 0

    override fun getProperty(key: String) = configurationHelper.getProperty(key)

    override fun getPropertyString(key: String, default: String): String = configurationHelper.getPropertyString(key, default)
    override fun getPropertyStringOrNull(key: String): String? = configurationHelper.getPropertyStringOrNull(key)
    override fun getPropertyInt(key: String, default: Int): Int = configurationHelper.getPropertyInt(key, default)
    override fun getPropertyIntOrNull(key: String): Int? = configurationHelper.getPropertyIntOrNull(key)
    override fun getPropertyBoolean(key: String, default: Boolean): Boolean = configurationHelper.getPropertyBoolean(key, default)
    override fun getPropertyBooleanOrNull(key: String): Boolean? = configurationHelper.getPropertyBooleanOrNull(key)

    override fun getList(key: String): List<Any?> = configurationHelper.getList(key)
    override fun getListOrNull(key: String): List<Any?>? = configurationHelper.getListOrNull(key)
    override fun getMap(key: String): Map<String, Any?> = configurationHelper.getMap(key)
    override fun getMapOrNull(key: String): Map<String, Any?>? = configurationHelper.getMapOrNull(key)
    override fun getNavigation(key: String): Navigation = configurationHelper.getNavigation(key)
    override fun getConfigurationHelper(key: String): ConfigurationHelper = configurationHelper.getConfigurationHelper(key)

    override fun toConfiguration(): Map<String, Any?> = configurationHelper.toConfiguration()
    // Cached count, updated only when the page id list changes.
    fun pages(): Int = pageCount

    public data class PageMonitor(val identifier: String, val callback: (state: ModuleChanges) -> Unit)
    public data class ReloadMonitor(val identifier: String, val callback: (state: ReloadMonitorState) -> Unit)
    public enum class ReloadMonitorState {
        RELOAD_BEGIN,
        RELOAD_END
    }
    // Module ids for one page: newly marked, gone since the last diff, and the full current list.
    public data class ModuleChanges(val added: List<String>, val removed: List<String>, val current: List<String>)
    public data class PageHeader(val title: String)
}
