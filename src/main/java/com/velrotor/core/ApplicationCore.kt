/*
 * Coordinates navigation over a stack of universe and viewer states and answers
 * configuration-backed questions about containers, modules, preferences, translations and themes.
 * navigateTo splits off a '|' tail, sends Application:, Viewer: and Debug: paths to local
 * handlers, and otherwise takes the navigation lock and classifies the first path segment as a
 * universe, container or module. Container switches go to the top universe interface and finish in
 * ContainerValidationCallback, which releases the lock. launch must succeed before universeIds,
 * translationMap and theme hold configured values. Most list and expansion changes are scheduled
 * with runOnNextCleanLoop, and their Unsafe counterparts are the bodies that run there.
 */
package com.velrotor.core

import io.ktor.util.isLowerCase
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.datetime.Clock
import kotlin.jvm.internal.Ref

/**
 * Negative values, so they can never equal a non-negative measured size.
 */
const val FILLCONTAINER = -1
const val WRAPCONTENT = -2


class ApplicationCore {

    /**
     * Rebuilt from the Multiverse list on every successful launch. universes() hands out copies of
     * it. startingPath needs it to be non-empty when no configured start universe matches.
     */
    private val universeIds = mutableListOf<String>()

    /**
     * Index 0 is the base universe pushed by registerApplication, later entries are overlay
     * universes or viewers, and the last entry is the top. Many methods call last() on it, so they
     * need at least one entry.
     */
    internal val universeStack = mutableListOf<CurrentState>()
    /**
     * One stack entry. Which constructor built it decides its kind: a viewer entry has a viewer
     * name and viewerInterface, and a universe entry has universeInterface plus the ids and path
     * of what it currently shows.
     */
    class CurrentState {
        var currentContainerPath: String = ""
        var universeInterface: ApplicationCoreUniverseInterface? = null
        var currentContainerId: String? = null
        var currentUniverseId: String? = null
        // Set only by the constructors and null for universe entries, so isViewer(String) never
        // matches a universe entry.
        val viewer: String?
        var viewerInterface: ApplicationCoreViewerInterface? = null

        fun isViewer(viewer: String): Boolean { return this.viewer == viewer }

        constructor(viewer: String, viewerImpl: ApplicationCoreViewerInterface) {
            currentContainerPath = ""
            this.viewer = viewer
            this.universeInterface = null
            this.viewerInterface = viewerImpl
        }
        // addUniverseToStack passes "" for both ids. ContainerValidationCallback reads "" as
        // nothing opened yet, so it opens the universe without closing a previous one.
        constructor(application: ApplicationCoreUniverseInterface, containerId: String, universeId: String) {
            currentContainerPath = ""
            this.universeInterface = application
            currentContainerId = containerId
            currentUniverseId = universeId
            viewer = null
            viewerInterface = null
        }
        override fun toString(): String {
            return if (isViewer) "viewer: $viewer" else if (isUniverse) "universe: $currentUniverseId / $currentContainerId" else "misconfigured state"
        }
        // Both flags are derived from which interface is non-null. updateApplicationAt replaces
        // universeInterface only on entries that already have one, so an entry's kind stays fixed.
        val isUniverse: Boolean get() {
            return this.universeInterface != null
        }
        val isViewer: Boolean get() {
            return this.viewerInterface != null
        }
    } // CurrentState

    fun registerNativeProvider(name: String, factory: () -> NativeProvider) {
        Core.dataVerseCore.registerNativeProvider(name, factory)
    }

    fun setSourceMonitor(name: String, handler: (type: String, status: DataVerseCore.SourceMonitorStatus) -> Unit) {
        Core.dataVerseCore.setMonitor(name, handler)
    }

    /**
     * Runs immediately with no parameters, unlike refreshSourceWithParameters, which waits for the
     * next clean loop.
     */
    fun refreshSource(name: String) {
        Core.dataVerseCore.refreshWithParameters(name, mapOf())
    }

    /**
     * The refresh is scheduled on the configuration core's next clean loop instead of running on
     * the caller's thread, and the label identifies the scheduled block.
     */
    fun refreshSourceWithParameters(name: String, parameters: Map<String, Any?>) {
        val configurationCore = Core.configurationCore
        configurationCore.runOnNextCleanLoop ("refreshSourceWithParameters") {
            Core.dataVerseCore.refreshWithParameters(name, parameters)
        }
    }

    /**
     * Returns "DefaultContainer" both when the node is missing and when it has no ContainerType.
     */
    fun containerType(id: String): String {
        val configuration = Core.configurationCore.configurationWithId(id) ?: return  "DefaultContainer"
        return configuration["ContainerType"] as String? ?: "DefaultContainer"
    }
    /**
     * Reads ModuleType through getOptionProperty instead of a plain key lookup. A missing node or
     * property yields "PropertyRender".
     */
    fun moduleType(id: String): String {
        val configuration = Core.configurationCore.configurationWithId(id) ?: return  "PropertyRender"
        val moduleType = Core.configurationCore.getOptionProperty("ModuleType", configuration) ?: return  "PropertyRender"
        return moduleType as String
    }
    /**
     * Looks up "<universeId>.TopBarNavigation". When it is absent the result is a Navigation over
     * an empty list, never null.
     */
    fun topBarRightNavigation(universeId: String) : Navigation {
        val rightNavigations = Core.configurationCore.valueAtPath("$universeId.TopBarNavigation") ?: return  Navigation(
            emptyList<Map<String, Any?>>()
        )
        return Navigation(rightNavigations as List<Map<String, Any?>>)
    }

    /**
     * Walks the ancestors in the order getAncestors returns them and returns the first one that
     * passes isContainer. Returns null for an unknown module or when no ancestor is a container.
     */
    fun containerWithModule(moduleId: String): String? {
        val ancestors = Core.configurationCore.getAncestors(moduleId) ?: return null
        for (ancestor :String in ancestors) {
            if (isContainer(ancestor)) {
                return ancestor
            }
        }
        return null
    }

    /**
     * Same walk as containerWithModule, but it matches against the universe ids loaded by launch,
     * so it returns null until launch has filled them.
     */
    fun universeWithContainer(containerId: String): String? {
        val universes = universes()
        val ancestors = Core.configurationCore.getAncestors(containerId) ?: return null
        for (ancestor :String in ancestors) {
            if (universes.contains(ancestor)) {
                return ancestor
            }
        }
        return null
    }

    /**
     * These three key tests (ModuleType, ContainerType or Pages, Containers) are how navigateTo
     * classifies the first segment of a path.
     */
    fun isModule(moduleId: String): Boolean {
        val module = Core.configurationCore.configurationWithId(moduleId) ?: return false
        return module.containsKey("ModuleType")
    }

    fun isContainer(containerId: String): Boolean {
        val container = Core.configurationCore.configurationWithId(containerId) ?: return false
        if (container.containsKey("ContainerType")) { return true }
        if (container.containsKey("Pages")) { return true }
        return  false
    }

    fun isUniverse(universeId: String): Boolean {
        val universe = Core.configurationCore.configurationWithId(universeId) ?: return false
        return universe.containsKey("Containers")
    }

    /**
     * Example: ("U", "C", "Pages.0") gives "Configuration.MultiVerse.U.Containers.C.Pages.0", and
     * an empty localPath drops the trailing dot. handleContainerNavigation relies on segment 2
     * being the universe and segment 4 the container.
     */
    fun buildNavigationPath(universeId: String, containerId: String, localPath: String): String {
        return if (localPath == "") "Configuration.MultiVerse.$universeId.Containers.$containerId" else "Configuration.MultiVerse.$universeId.Containers.$containerId.$localPath"
    }

    /**
     * A key is held while its entry exists. Release removes the entry, so every stored Mutex is
     * normally locked.
     */
    private val localNavigationLocks: MutableMap<String, Mutex> = mutableMapOf()
    /**
     * The first call for a key stores an already-locked Mutex and returns true. While that entry
     * exists, later calls try to lock it and get false. The lock is not reentrant: the same caller
     * asking twice gets false the second time.
     */
    fun tryLocalNavigationLock(key: String): Boolean {
        Core.log("ApplicationCore: tryLocalNavigationLock: $key")
        val existingLock = localNavigationLocks[key]
        if (existingLock != null) {
            return existingLock.tryLock()
        }
        localNavigationLocks[key] = Mutex(locked = true)
        return true
    }

    /**
     * When the key is already held, this returns the tryLock result and starts no new timer.
     */
    fun tryLocalNavigationLockWithTimeout(key: String, timeoutAfter: Long): Boolean {
        Core.log("ApplicationCore: tryLocalNavigationLockWithTimeout: $key")
        val existingLock = localNavigationLocks[key]
        if (existingLock != null) {
            return existingLock.tryLock()
        }
        val lock = Mutex(locked = true)
        localNavigationLocks[key] = lock
        // After timeoutAfter milliseconds this releases the lock registered here, if it is still
        // the one registered under the key at that moment.
        CoroutineScope(Dispatchers.Default).launch {
            // delay returns at once for zero or negative values, so such a timeout frees the lock
            // almost immediately.
            delay(timeoutAfter)
            // Because the check is by identity, a release followed by a new take under the same
            // key gets its own timer, and this older timer then does nothing.
            if (localNavigationLocks[key] === lock) { releaseLocalNavigationLock(key) }
        }

        return true
    }

    /**
     * An unknown key is a no-op, so releasing twice is harmless: the second call finds no entry.
     */
    fun releaseLocalNavigationLock(key: String) {
        localNavigationLocks[key]?.let {
            if (it.isLocked) { it.unlock() }
            localNavigationLocks.remove(key)
        }
    }

    /**
     * Counts withNavigationLock calls made while the mutex was already held. Each
     * releaseNavigationLock uses up one count before it is allowed to unlock the mutex.
     */
    private var navigationLockCount = 0
    /**
     * Watchdog started by each successful take. releaseNavigationLock cancels it.
     */
    private var navigationLockTimeoutJob: Job? = null
    private val navigationMutex = Mutex(locked = false)

    /**
     * Fails whenever the mutex is held or a nested count is pending. On success the count is reset
     * and a fresh watchdog is started.
     */
    fun takeNavigationLock(): Boolean {
        // if we've counted up, a withNavigationLock is active
        if (navigationLockCount > 0) { return  false }
        if (navigationMutex.tryLock()) {
            navigationLockCount = 0
            // Frees the lock after 10 seconds unless it was released before
            navigationLockTimeoutJob = CoroutineScope(Dispatchers.Default).launch {
                delay(10000L)
                Core.errorLog("ApplicationCore navigationLock freed by timeout")
                // The count is cleared first so that the release below unlocks the mutex instead
                // of only decrementing. Example: take, then withNavigationLock (count 1), then no
                // release within 10 s: the count becomes 0 and the mutex opens.
                navigationLockCount = 0
                releaseNavigationLock()
            }
            return true
        }
        return false
    }

    /**
     * The part of a path after the first '|'. It is navigated after the current navigation
     * finishes. Error and failure paths set it to "", which ends the chain.
     * ContainerValidationCallback clears it too.
     */
    internal var tailNavigation = ""

    /**
     * Locks and immediately unlocks the mutex inside a Default-dispatcher coroutine, so run starts
     * only after the mutex was free at some moment. run does not hold the lock and must take it
     * itself.
     */
    fun waitForNavigationLockAndRun(run: () -> Unit) {
        CoroutineScope(Dispatchers.Default).launch {
            navigationMutex.withLock { }
            run()
        }
    }
    /**
     * If the lock is free, this takes it with the count left at 0. If it is already held, only the
     * count rises. Example: navigateTo holds the lock and calls handleContainerNavigation, so the
     * count goes 0→1. navigateTo's own release drops it back to 0, and the release in
     * ContainerValidationCallback then unlocks the mutex. The lock therefore stays held until the
     * container switch completes.
     */
    fun withNavigationLock() {
        val wasTaken = takeNavigationLock()
        if (wasTaken) { return }
        navigationLockCount++
    }
    /**
     * Unlocks only when the mutex is locked, so an extra call with a zero count does not throw.
     */
    fun releaseNavigationLock() {
        // if we've counted up meaning, that a withNavigationLock is active
        if (navigationLockCount > 0) { navigationLockCount-- ; return }
        navigationLockTimeoutJob?.cancel()
        navigationLockTimeoutJob = null
        if (navigationMutex.isLocked) { navigationMutex.unlock()  }
    }
    fun navigationBlocked(): Boolean {
        return navigationMutex.isLocked
    }


    /**
     * Expects a non-empty path of the form root or root|tail. Returns true in every branch.
     * Prefixed paths skip the lock check here, although the Viewer handler takes the lock itself.
     */
    fun navigateTo(path: String): Boolean {
        Core.log("ApplicationCore: navigateTo() $path at stack: ${universeStack.size}")

        // Splits at the first '|' only. Example: "A|B|C" gives root "A" and tail "B|C", and the
        // tail is split again when it is navigated.
        val rootPath = if (path.contains('|')) {
            tailNavigation = path.substringAfter('|')
            path.substringBefore('|')
        } else {
            tailNavigation = ""
            path
        }

        // stop early and handle local navigation
        val components = listOf("Application", "Viewer", "Debug")
        val prefix = rootPath.substringBefore(':')
        // substringBefore returns the whole string when there is no ':', so a differing prefix
        // means a colon is present.
        if (prefix != rootPath && components.contains(prefix)) {
            // Saved before dispatch because handlers can call navigateTo again, and that
            // overwrites tailNavigation. updateDownload does this by closing a presented viewer.
            val tail = tailNavigation
            val function = NavigationHelper.getFunctionFromPath(rootPath.substringAfter(':'))
            when (prefix) {
                "Application" -> handleApplicationNavigation(function)
                "Viewer" -> { this.willNavigate(); this.handleViewerNavigation(function)}
                "Debug" -> handleDebugNavigation(function)
            }
            // The tail waits on the navigation mutex, which a viewer navigation may still hold
            // until its configuration update calls back.
            if (tail.isNotBlank()) {
                this.waitForNavigationLockAndRun { this.navigateTo(tail) }
            }
            return (true)
        }
        // End of application navigation

        willNavigate()

        // Another navigation owns the lock, so the top entry is told it is still at its current
        // path and the queued tail is dropped.
        if (!takeNavigationLock()) {
            val fromState = universeStack.last()
            fromState.universeInterface?.navigateToCompletedAt(fromState.currentContainerPath)
            tailNavigation = ""

            return (true)
        }

        // A leading '.' marks a relative path. It is stripped here and later selects navigation
        // inside the top container. Example: ".U" gives navPath "U" and key "U".
        val navPath = if (rootPath[0] == '.') rootPath.substring(1) else rootPath

        val key = navPath.substringBefore('.')
        run navagation@{
            // A universe key opens that universe's first listed container. If that entry has no
            // Id, control falls through to the fallback below.
            if (isUniverse(key)) {
                // Navigating to a universe
                val configuration = Core.configurationCore.configurationWithId(key)
                if (configuration != null) {
                    val containers = ConfigurationHelper(configuration).getMap("Containers.0")
                    val containerId = containers["Id"] as String?
                    if (containerId != null) {
                        handleContainerNavigation ("Configuration.MultiVerse.${key}.Containers.${containerId}")
                        return@navagation
                    }
                }
            } else if (isContainer(key)) {
                // Navigating to a container
                val universeId: String? = universeWithContainer(key)
                if (universeId != null) {
                    // navPath starts with the container id, so any local tail is kept. Example:
                    // "C.Pages.1" in universe U becomes
                    // "Configuration.MultiVerse.U.Containers.C.Pages.1".
                    handleContainerNavigation ("Configuration.MultiVerse.${universeId}.Containers.${navPath}")
                    return@navagation
                }
            } else if (handleModuleNavigation(navPath)) {
                return@navagation
            }

            // An unmatched relative path is passed to the top entry's current container as a local
            // path.
            if (rootPath[0] == '.') {
                val fromState = universeStack.last()
                fromState.universeInterface?.containerNavigateToPath(navPath)

            } else {
                val components = navPath.split('.')
                // An absolute path needs at least five segments, which reach through the container
                // id. "Configuration.MultiVerse.U.Containers.C" is the shortest accepted form.
                if (components.size > 4) {
                    handleContainerNavigation (navPath)

                } else {
                    Core.errorLog("ApplicationCore invalid navigateTo: ${navPath} incomplete")
                    tailNavigation = ""

                }
            }
        }

        // Pairs with the take above. If a container switch raised the count, this only decrements,
        // and the mutex stays held for the pending ContainerValidationCallback.
        releaseNavigationLock()
        if (tailNavigation.isNotBlank()) {
            this.waitForNavigationLockAndRun {
                this.navigateTo(tailNavigation)
            }
        }
        return (true)
    }

    /**
     * Notifies whichever interface the top entry has. An empty stack is a no-op.
     */
    private fun willNavigate() {
        universeStack.lastOrNull()?.universeInterface?.willNavigate()
        universeStack.lastOrNull()?.viewerInterface?.willNavigate()
    }

    /**
     * Needs an absolute path with at least five segments. Example:
     * "Configuration.MultiVerse.U.Containers.C.Pages.2" gives universe U, container C and target
     * "Pages.2".
     */
    private fun handleContainerNavigation (navPath: String) {
        val components = navPath.split(".")
        val universeId = components[2]
        val newContainerId = components[4]
        var targetPath = ""
        if (components.count() > 5) {
            targetPath = components.takeLast(components.size - 5).joinToString(".")
        }
        // Returns before withNavigationLock, so the caller's release is the one that unlocks the
        // mutex.
        if (!isContainer(newContainerId)) {
            val errMsg = "ApplicationCore invalid navigateTo: ${navPath} isUniverse: ${isUniverse(universeId)} isContainer: ${isContainer(newContainerId)}"
            Core.errorLog(errMsg)
            return
        }
        withNavigationLock()
        val fromState = universeStack.last()
        // The container is created only when the top entry is a universe showing a different
        // container. A viewer on top reaches the else branch, where the interface calls are
        // skipped but the path is still recorded.
        if (fromState.currentContainerId != newContainerId && fromState.universeInterface != null) {
            // Create new container, once done, navigate to the right place on it
            fromState.universeInterface!!.createContainer(newContainerId) {
                // The config comes from the template named by the container's type, with no
                // parameters. A missing template gives an empty map.
                fromState.universeInterface?.containerConfig = configurationFromTemplateAsMap(
                    containerType(
                        newContainerId
                    ), null
                )
                // The top state is updated in place: the universe opens (and the one left closes)
                // when it changes, then the container opens at the target path.
                ValidateContainerAction(fromState, newContainerId, universeId, this, Ref.ObjectRef<String>().apply { element = targetPath }, navPath).invoke()
            }

        } else {
            // If same container, we can navigate directly
            fromState.universeInterface?.containerNavigateToPath(targetPath)
            // The recorded full path is what later "nothing changed" reports send back to the
            // interface.
            fromState.universeInterface?.navigateToCompletedAt(navPath)
            fromState.currentContainerPath = navPath
            releaseNavigationLock()
        }
    }

    /**
     * Does nothing once ConsentPreferences is a non-empty map. Otherwise it navigates to
     * ConsentNavigation.path before startingPath continues. It throws Error, not Exception, when
     * that path is unset.
     */
    private fun handleConsentViewerShowing() {

        val consent = Core.applicationCore.readGlobalPreference("ConsentPreferences") as Map<*, *>?
        if (consent != null && !consent.isEmpty()) {
            return
        }
        val consentNavigationPath = Core.configurationCore.valueAtPath("ConsentNavigation.path") as String?
        if (consentNavigationPath == null) {
            val errMsg = "ConsentNavigation.Path is not setup in the configuration file"
            Core.errorLog(errMsg)
            throw Error(errMsg)
        }

        Core.applicationCore.navigateTo(consentNavigationPath)
    }

    /**
     * Skips onboarding when the preference is Boolean true, when it is any String other than
     * "false", or when no OnboardingContainer node qualifies as a container. A missing preference
     * or the String "false" selects onboarding.
     */
    private fun handleOnboardingViewerShowing() : String? {
        val hasShownOnboarding = Core.applicationCore.readGlobalPreference("hasShownOnboarding")
        if (hasShownOnboarding == true || (hasShownOnboarding is String && (hasShownOnboarding == "true" || hasShownOnboarding != "false")) || !isContainer("OnboardingContainer")) {
            return null
        }
        return "OnboardingContainer"
    }

    /**
     * A path such as "M.X.Y" with M a module writes NavigateTo "X.Y" into M's configuration. A
     * bare module id without a dot is not treated as module navigation.
     */
    private fun handleModuleNavigation(modulePath: String): Boolean {
        val modulePathKey = modulePath.substringBefore(".")
        if (modulePathKey != modulePath && isModule(modulePathKey)) {
            val newModulePath = modulePath.substringAfter(".")
            val updateMap = mapOf("NavigateTo" to newModulePath)
            Core.configurationCore.updateConfigurationAtId(modulePathKey, updateMap)
            return true
        }
        tailNavigation = ""
        // Not a module navigation path
        return (false)
    }

    /**
     * The last entry with a universe interface, skipping any viewers stacked above it. Null when
     * there is none.
     */
    private fun getTopApplicationCoreUniverseInterfaceStateFromStack(): CurrentState? {
        return universeStack.filter { state -> state.universeInterface != null}.lastOrNull()
    }

    /**
     * Needs at least one universe entry on the stack, because of the double non-null assertion.
     */
    private fun getTopApplicationCoreUniverseInterfaceFromStack(): ApplicationCoreUniverseInterface {
        return getTopApplicationCoreUniverseInterfaceStateFromStack()!!.universeInterface!!
    }



    /**
     * Takes the lock itself because navigateTo does not for prefixed paths. Each branch releases
     * it, and the template branch does so only inside the configuration update callback.
     */
    private fun handleViewerNavigation(viewer: NavigationHelper.Viewer) {
        val wasTaken = takeNavigationLock()
        if (!wasTaken) {
            Core.log("ApplicationCore ${viewer} blocked by navigationLock")
            return
        }


        val alreadyOpenViewerState = universeStack.firstOrNull { state -> state.isViewer(viewer.function) }

        alreadyOpenViewerState?.let {
            val index = universeStack.indexOf(it)
            // index stays fixed while lastIndex shrinks. Example: for [U, V(search), X, Y] with V
            // at 1, Y and then X are removed, leaving V on top.
            while (index < universeStack.lastIndex) {
                removeTopFromStack()
            }
        }

        val topState = universeStack.last()
        if (topState.isViewer(viewer.function)) {
            topState.viewerInterface?.handleViewerFunction(viewer.function, viewer.parameters)
            releaseNavigationLock()

        } else {
            // The owner is the top universe entry's container, or the literal "missingContainerId"
            // when there is none.
            val universeInterface = getTopApplicationCoreUniverseInterfaceStateFromStack()
            val ownerId = universeInterface?.currentContainerId ?: "missingContainerId"

            // Example: container "C", function "search", stack size 2 gives "C_search_2". The size
            // term separates repeated opens at different depths.
            val viewerId = "${ownerId}_${viewer.function}_${universeStack.size}"
            // The first letter of the function is title-cased and "Viewer," plus the encoded
            // ViewerId parameter is appended. resolveTemplate returning null sends control to the
            // branch without a ViewerId.
            val defaultViewerImplementationName = "${viewer.function.replaceFirstChar { if (it.isLowerCase()) it.titlecase() else it.toString() }}Viewer,${ParameterStringHelper.encodeParameters(mapOf("ViewerId" to viewerId), ParameterStringHelper::shortestQuotedIfNecessary)}"
            val viewerImplementationName = Core.configurationCore.embedsHelper.resolveTemplate(defaultViewerImplementationName)

            if (viewerImplementationName != null) {

                val previousViewersMap = Core.configurationCore.valueAtPath("$ownerId.Viewers")
                // Only a MutableMap value is copied. Any other value is replaced by a new map
                // holding just this viewer.
                val viewersMap: MutableMap<String, Any> = when (previousViewersMap) {
                    is MutableMap<*, *> -> Core.configurationCore.copyMap(previousViewersMap as Map<String, Any>) as MutableMap<String, Any>
                    else -> mutableMapOf()
                }

                viewersMap[viewerId] = viewerImplementationName
                Core.configurationCore.updateConfigurationAtId(
                    ownerId,
                    mapOf("Viewers" to viewersMap)
                ) {
                    // If no universe entry existed before the update, the stack is queried again
                    // once the update completes.
                    val topCurrentState = universeInterface ?: getTopApplicationCoreUniverseInterfaceStateFromStack()
                    // The viewer finds its node, made from the template, by the ViewerId it is handed.
                    topCurrentState!!.universeInterface!!.handleViewerFunction(viewer.function, viewer.parameters + ("ViewerId" to viewerId))
                    releaseNavigationLock()
                }

            } else {
                getTopApplicationCoreUniverseInterfaceFromStack().handleViewerFunction(viewer.function, viewer.parameters)
                releaseNavigationLock()
            }

        }
    }

    /**
     * Takes no lock and needs a universe entry on the stack.
     */
    private fun handleDebugNavigation(viewer: NavigationHelper.Viewer) {
        val universeInterface = getTopApplicationCoreUniverseInterfaceFromStack()
        universeInterface.handleDebugFunction(viewer.function, viewer.parameters)
    }

    private fun handleApplicationNavigation(viewer: NavigationHelper.Viewer) {

        if (viewer.function == "updateDownload") {
            // Only the exact string "true" counts as a positive choice.
            val userChoice = viewer.parameters["userChoice"] == "true";
            navigateTo("Application:closePresented()")
            Core.publicationCore.updateDownload(userChoice)
        } else {
            // These four presentation functions go to a viewer when one is on top. Everything else
            // goes to the top universe entry.
            val viewerList = listOf("presentToast", "presentDialog", "presentActions", "closePresented")
            if (universeStack.isNotEmpty()) {
                val trueView = universeStack.last()

                if (trueView.isViewer && viewerList.contains(viewer.function)) {
                    trueView.viewerInterface?.handleViewerFunction(viewer.function, viewer.parameters)
                } else {
                    getTopApplicationCoreUniverseInterfaceFromStack().handleApplicationFunction(viewer.function, viewer.parameters)
                }

            } else {
                Core.errorLog("ApplicationCore navigateTo called with: ${viewer} on a empty stack")
            }
        }

    }

    /**
     * Index 0 is the base, so more than one entry means an overlay is on top, and more than two
     * means more than one overlay.
     */
    fun isUniverseStackEmpty(): Boolean {
        return (universeStack.count() == 0)
    }
    fun topOfUniverseStackIsOverlay(): Boolean {
        return (universeStack.count() > 1)
    }
    fun universeStackHasMultipleOverlays(): Boolean {
        return (universeStack.count() > 2)
    }

    /**
     * Viewers are labelled by their index. Universes are labelled "Universe" at index 0 and
     * "Overlay" above it, with "Top" for the last entry.
     */
    fun debugDumpUniverseStack(): String {
        val builder = StringBuilder()
        for ((i, state) in universeStack.withIndex()) {
            val level = if (i == universeStack.lastIndex) { "Top" } else { "$i" }

            if (state.isViewer) {
                builder.append("At $i Viewer: ${state.viewer}")
                builder.append('\n')
            }
            if (state.isUniverse) {
                if (i == 0) {
                    builder.append("At $level Universe: ${state.currentUniverseId} ${state.currentContainerId} ${state.currentContainerPath}")
                    builder.append('\n')
                } else {
                    builder.append("At $level Overlay: ${state.currentUniverseId} ${state.currentContainerId} ${state.currentContainerPath}")
                    builder.append('\n')
                }
            }
        }
        return builder.toString()
    }

    fun registerApplication(application: ApplicationCoreUniverseInterface) {
        addUniverseToStack(application)
    }

    /**
     * Returns the first matching index, or -1 when the interface is not on the stack.
     */
    fun stackPositionApplication(application: ApplicationCoreUniverseInterface): Int {

        for ((i, state) in universeStack.withIndex()) {
            if (state.universeInterface == application) {
                return (i)
            }
        }
        return (-1)
    }
    /**
     * Ignores out-of-range indexes and viewer entries, so no entry ever changes kind.
     */
    fun updateApplicationAt(index: Int, application: ApplicationCoreUniverseInterface) {
        val element = universeStack.getOrNull(index)
        if (element != null && element.universeInterface != null) {
            element.universeInterface = application
        }
    }

    fun addUniverseToStack(universe: ApplicationCoreUniverseInterface) {
        val currentState = CurrentState(universe, "", "")
        universeStack.add(currentState)
        Core.log("ApplicationCore: addUniverseToStack stack now at: ${universeStack.size}")
    }

    fun addViewerToStack(viewer: String, viewerImplementation: ApplicationCoreViewerInterface) {
        val currentState = CurrentState(viewer, viewerImplementation)
        universeStack.add(currentState)
        Core.log("ApplicationCore: addViewerToStack: $viewer stack now at: ${universeStack.size}")
    }

    /**
     * Removes the top entry whatever its kind. A universe entry first records its visit, then
     * closes its container, then the universe, then notifies removal, in that order. An error is
     * logged afterwards if the top was not a universe.
     */
    fun removeUniverseFromStack() {
        val state = universeStack.last()

        if (state.isUniverse) {
            val universeId = state.currentUniverseId!!
            // Store when the universe was last visited
            writeLastVisited(universeId)
            val universeInterface = state.universeInterface!!
            universeInterface.closeContainer()
            universeInterface.closeUniverse()
            universeInterface.removeFromStack()
        }
        universeStack.remove(state)

        Core.log("ApplicationCore: removeUniverseFromStack: $state stack now at: ${universeStack.size}")

        if (!state.isUniverse) {
            Core.errorLog("ApplicationCore removeUniverseFromStack top of stack is not an universe")
        }
    }

    fun removeViewerFromStack() {
        val state = universeStack.last()

        if (state.isViewer) {
            state.viewerInterface?.removeFromStack()
        }
        universeStack.remove(state)

        Core.log("ApplicationCore: removeViewerFromStack: $state stack now at: ${universeStack.size}")

        if (!state.isViewer) {
            Core.errorLog("ApplicationCore removeViewerFromStack top of stack is not a viewer")
        }
    }

    /**
     * Dispatches by kind. An entry with neither interface is left in place.
     */
    fun removeTopFromStack() {
        val state = universeStack.last()

        Core.log("ApplicationCore: removeTopFromStack() at ${universeStack.size} with $state")

        if (state.isUniverse) {
            removeUniverseFromStack()
        }
        if (state.isViewer) {
            removeViewerFromStack()
        }
    }

    /**
     * Pops from the top, so overlays and viewers close before the base universe.
     */
    fun emptyUniverseStack() {
        while (universeStack.size > 0) {
            removeTopFromStack()
        }
    }

    fun universeStackCount(): Int {
        return universeStack.size
    }

    fun emptyUniverseStack(leave: Int) {
        // Example: with 4 entries, leave 1 removes 3 and keeps the base. A negative leave empties
        // the stack, and a value above the size removes nothing.
        val count = leave.coerceIn(0, universeStack.size)
        while (universeStack.size > count) {
            removeTopFromStack()
        }
    }

    private val observer = ApplicationCoreObserver()
    /**
     * Replaced only when launch finds a Theme map. Otherwise the previous theme stays.
     */
    var theme = ThemeHelper(mapOf())
    /**
     * Stays null until a successful launch, and translate uses that to report calls made too
     * early.
     */
    private var translationMap: Map<String, String>? = null

    /**
     * On failure, the top universe entry is told and nothing else changes. On success, the
     * universe ids, translations and theme are rebuilt first, so the list given to
     * ReadyUniverseAction is current. The stack must not be empty when the load reports failure.
     */
    fun launch(url: String) {
        val configurationCore = Core.configurationCore
        configurationCore.loadConfiguration(url) { success ->
            if (!success) {
                universeStack.last().universeInterface?.failedToLaunch()
                return@loadConfiguration
            }
            universeIds.clear()
            // The string fallback is not a List, so the loop is skipped and universeIds stays
            // empty.
            val universesNode = configurationCore.lookupNode("Configuration.Multiverse") ?: "not found"
            if (universesNode is List<*>) {
                for (universeEntry in universesNode) {
                    val universe = universeEntry as Map<*, *>
                    val id = universe["Id"] as String?
                    if (id != null) {
                        universeIds.add(id)
                    }
                }
            }

            val translation = configurationCore.lookupNode("Configuration.Translation")
            translationMap = if (translation is Map<*, *>) {
                @Suppress("UNCHECKED_CAST")
                translation as Map<String, String>
            } else {
                Core.errorLog("Configuration missing Translation node")
                emptyMap()
            }
            val theme = configurationCore.lookupNode("Configuration.Theme")
            if (theme is Map<*, *>) {
                this.theme = ThemeHelper(theme as Map<String, Any>)
                this.theme.populateCache()
            } else {
                Core.errorLog("Configuration missing Theme node")
            }
            ensurePersistentStateNodes {
                Core.log("ApplicationCore: launchCompleted, universe ready to navigate to startingPath")
                ReadyUniverseAction(this).invoke()
                isInitialRun = false
            }
        }
    }

    /**
     * Calls back directly when there is no configuration id or nothing is missing. Otherwise each
     * node that is not a map under Configuration gets {Id: name}, which is persisted and written
     * in one update that then runs the callback.
     */
    private fun ensurePersistentStateNodes(callback: () -> Unit) {
        val configNodeId = getConfigurationNodeId()
        if (configNodeId == null) {
            callback()
            return
        }
        val configurationCore = Core.configurationCore
        val requiredNodes = listOf(
            "Device" to mapOf("Id" to "Device"),
            "AvailableSourcePersisted" to mapOf("Id" to "AvailableSourcePersisted")
        )
        val missingNodes = mutableMapOf<String, Any>()
        for ((nodeId, initialValue) in requiredNodes) {
            val node = configurationCore.lookupNode("Configuration.$nodeId")
            if (node !is Map<*, *>) {
                missingNodes[nodeId] = initialValue
                configurationCore.setPersistentState(configNodeId, nodeId, initialValue)
            }
        }
        if (missingNodes.isNotEmpty()) {
            Core.log("Creating persistent state nodes at $configNodeId: $missingNodes")
            configurationCore.updateConfigurationAtId(configNodeId, missingNodes, callback)
        } else {
            callback()
        }
    }

    /**
     * Accepts only a String value. Anything else logs and returns null, which makes
     * ensurePersistentStateNodes skip node creation.
     */
    fun getConfigurationNodeId(): String? {
        val configurationCore = Core.configurationCore
        val configurationId = configurationCore.valueAtPath("Configuration.Id")
        return if (configurationId is String) {
            configurationId
        } else {
            Core.errorLog("Configuration.Id not found - fix static configuration!")
            null
        }
    }

    fun debugDumpLiveModules(): String {
        return ModuleLiveConfiguration.Tracker.dump()
    }

    fun navigationForId(id: String): Navigation? {
        if (Core.configurationCore.configurationWithId(id) == null) {
            val errMsg = "ApplicationCore navigationForId($id) node missing in configuration"
            Core.errorLog(errMsg)
            return null
        }
        return Navigation(id)
    }

    /**
     * Returns a snapshot, so later launches do not change a list a caller already holds.
     */
    fun universes(): List<String> {
        Core.log("ApplicationCore: universes() ${universeIds.toList()}")
        return universeIds.toList()
    }

    /**
     * Consent navigation is issued first and may navigate on its own. Then onboarding gives
     * ".OnboardingUniverse.OnboardingContainer". Otherwise the result is "." plus the start
     * universe. A configured value that is not a known universe id, including the literal
     * "lastActiveUniverse", falls back to the first universe.
     */
    fun startingPath(): String {
        handleConsentViewerShowing()
        val onboardingContainerId = handleOnboardingViewerShowing()
        if (onboardingContainerId != null) {
            val onboardingPath = ".OnboardingUniverse.${onboardingContainerId}"
            Core.log("ApplicationCore: startingPath(): path $onboardingPath")
            return onboardingPath
        }
        val configuredUniverse = determineConfiguredStartUniverse()
        val startUniverse = if (universeIds.contains(configuredUniverse)) {
            configuredUniverse
        } else {
            universeIds.first()
        }
        val path = ".$startUniverse"
        Core.log("ApplicationCore: startingPath(): path $path")
        return (path)
    }

    /**
     * Returns a stored universe id or the literal key. startingPath validates it against the known
     * ids. A missing preference is initialised to the key as a side effect.
     */
    private fun determineConfiguredStartUniverse(): String {
        val value = readGlobalPreference(startupUniverseKey)
        return if (value is String) {
            // When set to lastActiveUniverse, use the stored last active universe if there is one
            if (value == lastActiveUniverseKey) {
                val lastActiveUniverse = readRuntimeStateValue(lastActiveUniverseKey) as String?
                if (!lastActiveUniverse.isNullOrEmpty()) {
                    lastActiveUniverse
                } else {
                    writeGlobalPreference(startupUniverseKey, lastActiveUniverseKey)
                    lastActiveUniverseKey
                }
            } else {
                value
            }
        } else {
            // No preference yet: initialise it with lastActiveUniverse
            writeGlobalPreference(startupUniverseKey, lastActiveUniverseKey)
            lastActiveUniverseKey
        }
    }

    fun writeStartupUniversePreference(universeId: String) {
        writeGlobalPreference(startupUniverseKey, universeId)
    }


// persistent state

    fun readGlobalPreference(property: String): Any? {
        val configurationCore = Core.configurationCore
        return configurationCore.valueAtPath("GlobalUserPreferences.$property")
    }

    /**
     * Updates the live GlobalUserPreferences node that readGlobalPreference reads, and also
     * persists the value.
     */
    fun writeGlobalPreference(property: String, value: Any) {
        val configurationCore = Core.configurationCore
        configurationCore.updateConfigurationAtId("GlobalUserPreferences", mapOf(property to value))
        configurationCore.setPersistentState("GlobalUserPreferences", property, value)
    }

    fun readRuntimeStateValue(property: String): Any? {
        return Core.configurationCore.valueAtPath("RuntimeState.$property")
    }

    /**
     * The value is persisted only when persistValue is true. Otherwise it lives only in the
     * configuration.
     */
    fun writeRuntimeStateValue(property: String, value: Any, persistValue: Boolean = false) {
        val configurationCore = Core.configurationCore
        configurationCore.updateConfigurationAtId("RuntimeState", mapOf(property to value))
        if (persistValue) { configurationCore.setPersistentState("RuntimeState", property, value) }
    }

// Last visited / Last active universe management

    private var isInitialRun = true
    /**
     * Used both as the runtime state key and as the sentinel value stored in the startupUniverse
     * preference.
     */
    private val lastActiveUniverseKey = "lastActiveUniverse"
    private val startupUniverseKey = "startupUniverse"

    /**
     * ContainerValidationCallback calls this only when the stack holds just the base universe. The
     * value is written and persisted only for known universes whose blockSelection is not true.
     */
    internal fun writeLastActiveUniverseToConfiguration(universeId: String) {
        // Only write when it's a valid universe
        if (universeIds.contains(universeId)) {
            val configuration = Core.configurationCore.configurationWithId(universeId) ?: return
            // Don't write when "blockSelection" on
            val blockSelection = configuration["blockSelection"]
            if (blockSelection != true) {
                Core.log("ApplicationCore: writeLastActiveUniverseToConfiguration(): wrote $universeId")
                writeRuntimeStateValue(lastActiveUniverseKey, universeId, true)
            }
        }
    }

    /**
     * Needs a universe entry on the stack with a non-null id.
     */
    fun writeLastVisited() {
        val state = getTopApplicationCoreUniverseInterfaceStateFromStack()
        val universeId = state?.currentUniverseId
        writeLastVisited(universeId!!)
    }
    fun writeLastVisited(universeId: String) {
        // Stored in seconds under "lastVisited" plus the id, for example "lastVisitedU1".
        val epochSeconds = Clock.System.now().epochSeconds
        writeGlobalPreference("lastVisited${universeId}", epochSeconds)
    }
    /**
     * Returns 0 when no visit has been recorded.
     */
    fun readLastVisited(universeId: String): Long {
        val seconds = readGlobalPreference("lastVisited${universeId}") as Long?
        return (seconds ?: 0)
    }
    fun readLastVisited(): Long {
        val state = getTopApplicationCoreUniverseInterfaceStateFromStack()
        val universeId = state?.currentUniverseId
        return readLastVisited(universeId!!)
    }

    fun topBarNavigation(nodeId: String): Map<String, Any?>? {
        val value = Core.configurationCore.valueAtPath("$nodeId.TopBarNavigationModule") ?: return null
        @Suppress("UNCHECKED_CAST")
        return value as Map<String, Any>
    }

    fun providers(): List<Map<String, Any?>>? {
        val libraries = Core.configurationCore.valueAtPath("Configuration.Providers") ?: return null
        return libraries as List<Map<String, Any>>
    }

    /**
     * Keeps providers whose type is exactly "AdsProvider". Returns an empty list when there is no
     * Providers node.
     */
    fun adProviders(): List<Any> {
        val adLibraries = mutableListOf<Any>()
        val libraries = providers()
        if (libraries != null ) {
            for (library in libraries) {
                val type = library["type"]
                if ( type == "AdsProvider" ) {
                    adLibraries.add(library)
                }
            }
        }
        return adLibraries
    }

    /**
     * Scans every page of the module's container. On each page the header is checked first, then
     * the empty module, then the first matching entry in Modules. A later page's match overwrites
     * an earlier one. Example: headers of type T on pages 0 and 2 give page 2's id. A later match
     * without an Id resets the result to null.
     */
    fun companionModuleForModule(moduleId: String, moduleType: String): String? {
        val containerId = containerWithModule(moduleId)
        if (containerId == null) {
            return (null)
        }
        val container = Core.configurationCore.configurationWithId(containerId) ?: return (null)
        val modules = ConfigurationHelper(container).getList("Pages")

        // Every page is checked, a match on a later page replaces an earlier one
        var companionId: String? = null
        for (pageModule in modules) {
            if (pageModule !is Map<*, *>) { continue }
            @Suppress("UNCHECKED_CAST")
            val page = ConfigurationHelper(pageModule as Map<String, Any>)
            val pageHeaderModule = page.getMap("PageHeaderModule")
            val emptyModule = page.getMap("EmptyModule")

            if (moduleType == pageHeaderModule["ModuleType"]) {
                companionId = pageHeaderModule["Id"] as String?
            } else if (moduleType == emptyModule["ModuleType"]) {
                companionId = emptyModule["Id"] as String?
            } else {
                for (element in page.getList("Modules")) {
                    if (element is Map<*, *> && element["ModuleType"] == moduleType) {
                        companionId = element["Id"] as String?
                        break
                    }
                }
            }
        }
        return (companionId)
    }

    /**
     * Both registration and removal are handed to configurationCore.runOnLoop instead of touching
     * observer on the caller's thread.
     */
    fun observeWithMatch(observerId: String, path: String, matches: List<String>, callback: (String?) -> Unit) {
        val configurationCore = Core.configurationCore
        configurationCore.runOnLoop { observer.observeWithMatch(observerId, path, matches, callback) }
    }

    fun unobserve(observerId: String) {
        val configurationCore = Core.configurationCore
        configurationCore.runOnLoop { observer.unobserve(observerId) }
    }

    /**
     * There are three outcomes. If the list is missing, it becomes [module]. If the module's Id
     * already exists anywhere in the configuration, that node is updated in place and the list is
     * untouched. Otherwise the module is appended and the whole list is written back.
     */
    private fun addModuleToModuleListUnsafe(id: String, module: Map<String, Any?>, listProperty: String) {
        val configurationCore = Core.configurationCore
        val configuration = configurationCore.mutableConfigurationWithId(id)

        if (configuration != null) {
            // Keep a pointer to existing modules
            val modules = configurationCore.getOptionProperty(listProperty, configuration)
            if (modules == null || modules !is List<*>) {
                configurationCore.updateConfigurationAtIdUnsafe(id, mapOf(listProperty to listOf(module)))
            } else {
                val newModuleId = module["Id"]
                if (newModuleId is String) {
                    // The lookup is by id across the whole configuration, not only within this
                    // list.
                    val existingModule = configurationCore.mutableConfigurationWithId(newModuleId)
                    if (existingModule != null) {
                        updatePropertiesUnsafe(existingModule, module)
                        return
                    }
                }

                // The new list is built separately and written through an update instead of
                // appending to the stored list.
                val existingModules = configurationCore.copyList(configuration[listProperty] as List<Map<String, Any>>)
                existingModules.add(module)
                configurationCore.updateConfigurationAtIdUnsafe(id, mapOf(listProperty to existingModules))
            }
        } else {
            Core.errorLog("ApplicationCore addModuleToModules called with missing node: $id")
        }
    }

    /**
     * Merges by Id and leaves the list holding exactly the new modules' Ids, in their order.
     * Example: existing [A,B,C] and new [C,D,A] give [A,B,C,D] after merging, then [A,C,D] after
     * dropping B, then [C,D,A] after reordering. Matched modules keep their node, and only their
     * differing option properties change.
     */
    private fun addModulesToModuleListUnsafe(id: String, newModules: List<Map<String, Any?>>, listProperty: String) {
        val configuration = Core.configurationCore.mutableConfigurationWithId(id)
        if (configuration != null) {
            // Keep a pointer to existing modules
            val existingModules = Core.configurationCore.getOptionProperty(listProperty, configuration) as List<Any>?
            if (existingModules != null && existingModules.isNotEmpty()) {
                @Suppress("UNCHECKED_CAST")
                val copy = Core.configurationCore.copyList(existingModules) as MutableList<MutableMap<String, Any>>

                // Loop through the list of modules which should be patched into the existing modules
                for (module in newModules) {
                    val moduleId = module["Id"]

                    if (moduleId is String) {
                        // Try to find an existing module for the module we patch
                        val existingModule = copy.firstOrNull { m -> m["Id"] == moduleId }

                        // If we find a module, check for properties to update
                        if (existingModule != null) {
                            // Loop through all option properties provided from newly added module
                            for (property in Core.configurationCore.getOptionProperties(module)) {
                                // Only option properties the existing module already has are updated
                                if (Core.configurationCore.containsOptionProperty(property, existingModule)) {
                                    val newValue = Core.configurationCore.getOptionProperty(property, module)!!
                                    val existingValue = Core.configurationCore.getOptionProperty(property, existingModule)
                                    // A property the existing module holds as null is left
                                    // unchanged.
                                    if (existingValue != null && newValue != existingValue) {
                                        existingModule[property] = newValue
                                    }
                                }
                            }
                        } else {
                            copy.add(module as MutableMap<String, Any>)
                        }
                    } else {
                        copy.add(module as MutableMap<String, Any>)
                    }
                }

                // Drop existing modules that are not part of the new modules
                copy.removeAll { m -> newModules.none { it["Id"] == m["Id"] } }

                // Sort to follow the order of the new modules
                val idOrder = newModules.mapNotNull { it["Id"] as? String }
                idOrder.forEachIndexed { index, orderedId ->
                    val currentIndex = copy.indexOfFirst { m -> m["Id"] == orderedId }
                    if (currentIndex > -1 && currentIndex != index) {
                        copy.add(index, copy.removeAt(currentIndex))
                    }
                }

                // Make sure to updateConfigurationAtId property modules
                Core.configurationCore.updateConfigurationAtIdUnsafe(id, mapOf(listProperty to copy))
            } else {
                // A missing or empty list is replaced wholesale by the new modules.
                Core.configurationCore.updateConfigurationAtIdUnsafe(id, mapOf(listProperty to newModules))
            }
        } else {
            Core.errorLog("ApplicationCore addModulesToModules called with missing node: $id")
        }
    }

    /**
     * Only option properties the existing module already has are considered, and those with an
     * equal node hash are skipped. Changes are written in one update, or not at all. The existing
     * module must have a String Id.
     */
    fun updatePropertiesUnsafe(existingModule: Map<String, Any?>, module: Map<String, Any?>) {
        val existingModuleId = existingModule["Id"] as String
        val output = mutableMapOf<String, Any>()
        for (property in Core.configurationCore.getOptionProperties(module)) {
            if (Core.configurationCore.containsOptionProperty(property, existingModule)) {
                val p = Core.configurationCore.getOptionProperty(property, module)!!
                val existingCompanion = Core.configurationCore.getOptionProperty(property, existingModule)
                if (existingCompanion != null) {
                    // Log an error if data-nodes are already added
                    if (existingCompanion is Map<*, *> && existingCompanion["Id"] != null) {
                        Core.errorLog("ApplicationCore addModuleToModules called with a module that contains a node in '$property' that have already " +
                                "been added. Consider adding :data.")
                    }
                    if (Core.configurationCore.calculateHashForNode(p) == Core.configurationCore.calculateHashForNode(existingCompanion)) {
                        // Property is the same
                        continue
                    }
                }
                output[property] = p
            }
        }

        if (output.isNotEmpty()) {
            Core.configurationCore.updateConfigurationAtIdUnsafe(existingModuleId, output)
        }
    }

    fun addModuleToModuleList(id: String, module: Map<String, Any?>) {
        addModuleToModuleList(id, module, null)
    }

    /**
     * The module goes through copyMap before scheduling. The insert and then ready run on the next
     * clean loop, always into the "modules" property.
     */
    fun addModuleToModuleList(id: String, module: Map<String, Any?>, ready: (() -> Unit)?) {
        val m = Core.configurationCore.copyMap(module)
        Core.configurationCore.runOnNextCleanLoop {
            addModuleToModuleListUnsafe(id, m, "modules")
            ready?.invoke()
        }
    }

    fun addModulesToModuleList(moduleId: String, modules: List<Map<String, Any?>>) {
        addModulesToModuleList(moduleId, modules, null)
    }

    fun addModulesToModuleList(moduleId: String, modules: List<Map<String, Any?>>, ready: (() -> Unit)?) {
        @Suppress("UNCHECKED_CAST")
        val m = Core.configurationCore.copyList(modules) as List<Map<String, Any>>
        Core.configurationCore.runOnNextCleanLoop {
            addModulesToModuleListUnsafe(moduleId, m, "modules")
            ready?.invoke()
        }
    }

    /**
     * Logs a deprecation error on every call, then delegates without a ready callback.
     */
    fun addModulesWithModule(moduleId: String, module: List<Map<String, Any?>>) {
        Core.errorLog("addModulesWithModule is deprecated use addModulesToModuleList")
        addModulesToModuleList(moduleId, module, null)
    }

    fun addModulesWithModule(moduleId: String, modules: List<Map<String, Any?>>, ready: (() -> Unit)?) {
        Core.errorLog("addModulesWithModule is deprecated use addModulesToModuleList")
        addModulesToModuleList(moduleId, modules, ready)
    }

    /**
     * Runs at once, unlike the additions, which wait for the next clean loop.
     */
    fun removeModule(id: String) {
        val configurationCore = Core.configurationCore
        configurationCore.removeConfigurationAtId(id)
    }

    /**
     * Taken from the top universe entry, skipping viewers. Null when there is none.
     */
    fun activeContainerId(): String? {
        val state = getTopApplicationCoreUniverseInterfaceStateFromStack()
        return state?.currentContainerId
    }

    fun expandConfigurationAtId(nodeId: String, expander: () -> Unit) {
        Core.configurationCore.runOnNextCleanLoop { expandConfigurationAtIdUnsafe(nodeId, expander) }
    }

    /**
     * Sets and stores the expanded flag before calling expander, so a later call finds the flag
     * and skips it. A node without internal state runs nothing.
     */
    fun expandConfigurationAtIdUnsafe(nodeId: String, expander: () -> Unit) {
        val internalState = Core.configurationCore.getInternalStateForId(nodeId)

        if (internalState != null) {
            if (internalState["expanded"] != true) {
                internalState["expanded"] = true
                Core.configurationCore.setInternalStateForId(nodeId, internalState)
                expander()
            }
        }
    }

    /**
     * Runs ifExpanded only when the flag is true. A node without internal state runs nothing.
     */
    fun ifExpandedConfigurationAtId(nodeId: String, ifExpanded: () -> Unit) {
        Core.configurationCore.runOnNextCleanLoop {
            val internalState = Core.configurationCore.getInternalStateForId(nodeId)

            if (internalState != null) {
                if (internalState["expanded"] == true) {
                    ifExpanded()
                }
            }
        }
    }

    /**
     * expander runs on the first expansion of the node, ifExpanded when it is already expanded.
     */
    fun expandConfigurationAtId(nodeId: String, expander: () -> Unit, ifExpanded: () -> Unit) {
        // Exactly one of the two callbacks runs, except for a node without internal state, where
        // neither does.
        Core.configurationCore.runOnNextCleanLoop {
            if (Core.configurationCore.getInternalStateForId(nodeId)?.get("expanded") == true) {
                ifExpanded()
            } else {
                Core.applicationCore.expandConfigurationAtIdUnsafe(nodeId, expander)
            }
        }
    }

    /**
     * Returns null for an unknown template, the raw template node when parameters is null, and the
     * parameter-applied node otherwise.
     */
    fun configurationFromTemplate(template: String, parameters: Map<String, String?>?): Any? {
        val templateNode = Core.configurationCore.templateWithId(template) ?: return (null)
        if (parameters == null) { return (templateNode) }
        return Core.configurationCore.embedsHelper.applyParameters(templateNode, parameters)
    }

    /**
     * Example: a template that yields the String "x" gives {"Stringified": "x"}, and a missing
     * template gives default.
     */
    fun configurationFromTemplateAsMap(template: String, parameters: Map<String, String?>?, default: Map<String, Any?> = emptyMap()): Map<String, Any?> {
        val map = configurationFromTemplate(template, parameters)
        return when (map) {
            null -> { default }
            !is Map<*, *> -> { mapOf("Stringified" to map.toString())
            }
            else -> { map as Map<String, Any> }
        }
    }

    /**
     * A missing node calls ready at once with an empty theme. Otherwise ready runs after
     * resolveTheme finishes for the keys.
     */
    fun themeHelperFromNode(nodeId: String, keys: List<String>, ready: (ThemeHelper) -> Unit) {
        val node = Core.configurationCore.configurationWithId(nodeId)
        if (node != null) {
            val themeHelper = ThemeHelper(node)
            themeHelper.resolveTheme(keys) { ready(themeHelper) }
        } else {
            ready(ThemeHelper(mapOf()))
        }
    }

    /**
     * Always returns a String and falls back to the key itself. Example: with no "Ok" entry,
     * translate("Ok") logs and returns "Ok".
     */
    fun translate(key: String): String {
        // The run block handles the case where translationMap is still null, meaning launch has
        // not succeeded.
        translationMap?.let {
            val translation = it[key]
            if (translation != null) {
                return (translation)
            }
            Core.errorLog("ApplicationCore: translate('${key}') missing translation")
        } ?: run {
            Core.errorLog("ApplicationCore: translate(${key}) called before 'ready' was reached")
        }
        return (key)
    }
}
