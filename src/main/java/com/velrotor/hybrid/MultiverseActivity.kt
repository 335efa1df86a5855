/*
 * Hosts the app's navigation universes. It starts the core with a remote configuration, shows a
 * loading screen until the core calls ready(), and then serves as the callback target the core
 * uses to stage, open and close container fragments and to run Application, Viewer and Debug path
 * functions. Containers pass through two fields: createContainer stages one in newContainer,
 * openContainer swaps it into the fragment host as activeContainer, and abortContainer or
 * closeContainer drops it. Flags such as hidingUniverse, animateUniverseChange and openingUniverse
 * are shared between path functions and openContainer to time animations against fragment swaps.
 * Subclasses that are OverlayActivity skip the universe-only work: registration, launching, push
 * handling and the bottom bar.
 */
package com.velrotor.hybrid

import android.content.Intent
import android.content.pm.ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.view.animation.AccelerateInterpolator
import android.view.animation.DecelerateInterpolator
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.get
import androidx.lifecycle.lifecycleScope
import com.google.android.gms.ads.MobileAds
import com.velrotor.core.ApplicationCoreUniverseInterface
import com.velrotor.core.BookmarkCore
import com.velrotor.core.Core
import com.velrotor.core.Core.Companion.applicationBuild
import com.velrotor.core.Core.Companion.applicationCore
import com.velrotor.core.Core.Companion.bookmarkCore
import com.velrotor.core.Core.Companion.configurationCore
import com.velrotor.core.Core.Companion.httpCore
import com.velrotor.core.Core.Companion.toastCore
import com.velrotor.core.PublicationCore
import com.velrotor.core.ToastInfo
import com.velrotor.core.ToastType
import com.velrotor.core.publication.PublicationKey
import com.velrotor.core.util.ThemeColor
import com.velrotor.hybrid.ads.DfpAdProvider
import com.velrotor.hybrid.articlecontentview.ArticleContentActivity
import com.velrotor.hybrid.authenticateModule.AuthViewModel
import com.velrotor.hybrid.container.ContainerFactory
import com.velrotor.hybrid.container.ContainerFragment
import com.velrotor.hybrid.dialogFragments.ExtendedActionsMenu
import com.velrotor.hybrid.dialogFragments.ModalDialog
import com.velrotor.hybrid.module.navigationBar.ApplicationTopBar
import com.velrotor.hybrid.module.navigationBar.MultiverseTopBar
import com.velrotor.hybrid.module.navigationBar.NavigationBarContainer
import com.velrotor.hybrid.module.oneTrust.OneTrustConsent
import com.velrotor.hybrid.purchase.ProductHandler
import com.velrotor.hybrid.purchase.ProductHandler.OnRegistrationFinishedListener
import com.velrotor.hybrid.push.PushUtilities
import com.velrotor.hybrid.push.VLFirebaseMessagingService
import com.velrotor.hybrid.spread.SpreadActivity
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Open so subclasses can override createSetup, createTopBar and createBottomBar. Each `this !is
 * OverlayActivity` check below separates universe behaviour from overlay behaviour.
 */
open class MultiverseActivity : AppCompatActivity(), ApplicationCoreUniverseInterface {
    /**
     * The container whose fragment is shown. It is set only by openContainer and cleared by
     * closeContainer.
     */
    private var activeContainer: ContainerFragment? = null
    /**
     * A container staged by createContainer, waiting for openContainer to promote it or
     * abortContainer to drop it. Deferred openContainer retries compare against it to know whether
     * they are still current.
     */
    private var newContainer: ContainerFragment? = null
    protected lateinit var activityView: View
    /**
     * Set by hideUniverse and consumed by showUniverse, so the slide-in runs only after a
     * slide-out.
     */
    private var animateUniverseChange = false
    private var activeBottomSheet: ExtendedActionsMenu? = null
    private var activeDialog: ModalDialog? = null
    /**
     * True while a universe is being opened or closed. openContainer then swaps fragments without
     * the fade, and showUniverse clears it.
     */
    private var openingUniverse = false
    /**
     * Kept from onCreate when the launch came from a notification click. navigateToCompletedAt
     * consumes it after the first navigation completes.
     */
    private var notificationIntent: Intent? = null
    /**
     * The first path navigated to after ready(). The first completed navigation compares against
     * it and then clears it.
     */
    private var startingNavigateTo: String? = null
    internal var topBarContainer: NavigationBarContainer? = null
    private var bottomBarContainer: NavigationBarContainer? = null
    private lateinit var authModel: AuthViewModel
    protected var loadingIndicator: ProgressBar? = null
    protected var loadingScreen: ConstraintLayout? = null
    protected var loadingScreenText: TextView? = null
    protected var loadingScreenButton: Button? = null
    /**
     * Set by failedToLaunch() and reset before each launch attempt.
     */
    protected var failedToLaunch = false
    private val toastHandler = ToastHandler(this.lifecycle)
    /**
     * Cleared only once ready() has navigated to the starting path.
     */
    private var isLaunching = true
    /**
     * True from a hideUniverse call until its slide-out ends, or until showDisplay or showUniverse
     * cancels it. openContainer defers while it is set.
     */
    private var hidingUniverse = false
    /**
     * Wall-clock milliseconds at onCreate. ready() measures the minimum splash time from it.
     */
    var startupTime: Long = 0L
    val configurationModularAppId = "org.example.newspaper.modular"
    val configurationAppVersion = "15.17.2"
    /**
     * Used both for the first launch and for the retry button on the loading screen.
     */
    val configurationUrl = "https://device.publisher.example/settings2/configurations/modular/$configurationModularAppId/$configurationAppVersion.json"
    protected var applicationTopBar: ApplicationTopBar? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        if (isLaunching) {
            startupTime = System.currentTimeMillis()

            val intent = intent
            if (intent.action == "com.velrotor.hybrid.APP_NOTIFICATION_CLICKED") {
                notificationIntent = intent
            }

            // The consent banner is set up on a background dispatcher, so onCreate does not wait
            // for it.
            lifecycleScope.launch(Dispatchers.Default) { OneTrustConsent.initAndShowOneTrustBanner(this@MultiverseActivity) }

            // Phones are locked to portrait; tablets keep free rotation.
            if (!ScreenUtility.isTablet()) {
                requestedOrientation = SCREEN_ORIENTATION_PORTRAIT
            }

            // Inflation and view lookups are posted to the main looper, so they run after onCreate
            // returns. activityView and the loading views are unset until that message runs.
            Handler(Looper.getMainLooper()).post {
                createSetup()

                // A subclass's createSetup must set a layout containing activity_view, or this
                // lookup throws.
                activityView = findViewById<View>(R.id.activity_view)!!
                loadingIndicator = findViewById(R.id.indeterminateBar)
                loadingScreen = findViewById(R.id.loading_screen)
                loadingScreenText = findViewById(R.id.loading_screen_text)
                loadingScreenButton = findViewById(R.id.loading_screen_button)
                // The retry hides the failure message and button and launches the same URL again.
                // failedToLaunch() reveals them again if that attempt also fails.
                loadingScreenButton?.setOnClickListener {
                    failedToLaunch = false
                    loadingScreenText?.visibility = View.GONE
                    loadingScreenButton?.visibility = View.GONE
                    Core.applicationCore.launch(configurationUrl)
                }
            }

            authModel = ViewModelProvider(this).get<AuthViewModel>()

            // Only the universe activity registers with the core, launches the configuration and
            // asks for notification permission.
            if (this !is OverlayActivity) { // universe
                // Registration happens only when no universe is on the stack yet.
                if (applicationCore.isUniverseStackEmpty()) {
                    applicationCore.registerApplication(this)
                }
                // Configuration entries are filtered by platform and form factor; a phone passes
                // the filter list [android, phone].
                configurationCore.setConfigurationFilter(listOf("android", if (ScreenUtility.isTablet()) "tablet" else "phone"))

                failedToLaunch = false
                Core.applicationCore.launch(configurationUrl)

                val pushHandler = PushUtilities(this)
                pushHandler.askNotificationPermission()
            }
        }

        super.onCreate(savedInstanceState)
    }

    override fun onResume() {
        super.onResume()
        // Background notifications are processed once the configuration core is idle, and only by
        // the universe activity.
        Core.configurationCore.runOnIdle {
            if (this !is OverlayActivity) { // universe
                VLFirebaseMessagingService.BackgroundNotificationHandler.handleAllUnhandledNotifications(applicationContext)
            }
        }
    }

    override fun removeFromStack() {
    }

    /**
     * Called from the posted block in onCreate, before the view lookups. An override must still
     * provide every id looked up there.
     */
    open fun createSetup() {
        setContentView(R.layout.activity_multiverse)

        bottomBarContainer = NavigationBarContainer(this, lifecycle, findViewById<View>(R.id.bottom_bar_navigation_holder)!!)
    }

    /**
     * Called by the core after a successful launch, with the ids of the available universes.
     */
    override fun ready(universeIds: List<String>) {
        Core.log("MultiverseActivity Ready() " + universeIds.toString())

        val currentTime = System.currentTimeMillis()
        // Keeps the splash visible for at least 2000 ms by blocking the calling thread. Example:
        // if ready arrives 1300 ms after onCreate, it sleeps 700 ms before the fade starts.
        if (currentTime < startupTime + 2000) { // Delay startupscreen until at least 2sec has elapsed
            val sleepMs = startupTime + 2000 - currentTime
            TimeUnit.MILLISECONDS.sleep(sleepMs)
        }

        // Fades the loading screen out over 200 ms and removes it from layout when the fade ends.
        runOnUiThread {
            loadingScreen?.apply {
                animate()
                        .alpha(0f)
                        .setDuration(200)
                        .withEndAction {
                            loadingScreen?.visibility = View.GONE
                        }
            }
            invalidateOptionsMenu()
        }

        // Each provider entry is a map. Only an entry whose Id is DfpProvider starts the mobile
        // ads SDK. Its ad units, template id and frequency are read after initialisation, and the
        // frequency arrives as a Long that is narrowed to Int.
        @Suppress("UNCHECKED_CAST")
        val adProviders = Core.applicationCore.adProviders() as List<Map<String, Any>?>
        for (adProvider in adProviders) {
            if (adProvider != null && adProvider["Id"] == "DfpProvider") {
                MobileAds.initialize(applicationContext) {
                    Core.log("DFP initialized: $adProvider")
                    @Suppress("UNCHECKED_CAST")
                    DfpAdProvider(
                            adProvider["adUnitsForPages"] as List<String>?,
                            adProvider["templateId"] as String?,
                            (adProvider["interstitialFrequency"] as Long?)?.toInt())
                }
            }
        }

        // Navigation to the starting path waits for the configuration core to be idle. isLaunching
        // is cleared only after that navigation call.
        Core.configurationCore.runOnIdle {
            startingNavigateTo = applicationCore.startingPath()
            applicationCore.navigateTo(startingNavigateTo!!)
            isLaunching = false
            if (this !is OverlayActivity) { // universe
                VLFirebaseMessagingService.BackgroundNotificationHandler.handleAllUnhandledNotifications(applicationContext)
            }
        }
    }

    /**
     * Called by the core when the configuration launch fails. The loading screen stays up and
     * shows its message and retry button.
     */
    override fun failedToLaunch() {
        Core.log("Multiverse: failedToLaunch: $configurationUrl")

        failedToLaunch = true
        runOnUiThread {
            loadingScreenText?.visibility = View.VISIBLE
            loadingScreenButton?.visibility = View.VISIBLE
        }
    }

    /**
     * Used before every navigation and by closePresented.
     */
    fun clearModals() {
        // Each is dismissed only while shown: dismissing one already gone throws.
        if (activeBottomSheet?.isAdded == true) activeBottomSheet?.dismiss()
        if (activeDialog?.isAdded == true) activeDialog?.dismiss()
    }

    /**
     * Runs before each core navigation, so a modal or spinner from the previous page never stays
     * over the next one.
     */
    override fun willNavigate() {
        Core.log("MultiverseActivity: willNavigate()")

        clearModals()
        showSpinner(false)
    }

    /**
     * Does nothing when no container is active.
     */
    override fun containerNavigateToPath(localPath: String) {
        activeContainer?.navigateToPath(localPath)
    }

    /**
     * Only the first completed navigation after ready() does the startup work, because
     * startingNavigateTo is cleared on that first call.
     */
    override fun navigateToCompletedAt(path: String) {
        startingNavigateTo?.let { startingNavigateTo ->
            if (startingNavigateTo == path || path.contains(startingNavigateTo)) {
                configurationCore.acknowledgeConfigurationIsRunning()
            }

            this.startingNavigateTo = null

            // After a notification launch, the spinner shows. Once the core is idle and 1500 ms
            // more have passed, the push_notification_url extra from the activity's launch intent
            // is opened.
            if (notificationIntent != null) {
                showSpinner(true)
                notificationIntent = null
                Core.configurationCore.runOnIdle {
                    Handler(Looper.getMainLooper()).postDelayed({
                        val extraStringValue = intent.extras?.getString("push_notification_url")
                        Core.notificationCore.navigateToNotificationUrl(extraStringValue)
                        }, 1500)
                    }
            }
        }

        // Unlike the block above, this runs for every completed path.
        bottomBarContainer?.navigationCompleted(path)
    }

    /**
     * Dispatches Application path functions such as Application:showDisplay(), which this class
     * also issues itself. Parameters arrive as string maps, and unknown names are only logged.
     */
    override fun handleApplicationFunction(function: String, parameters: Map<String, String>) {
        when (function) {
            "showDisplay" -> {
                Handler(Looper.getMainLooper()).post {
                    // A hide still running would end by hiding the view again.
                    activityView.animate().cancel()
                    hidingUniverse = false
                    activityView.clearAnimation()
                    // Resets every property the hide animations change, so the view returns to
                    // full size whichever hide ran before.
                    activityView.alpha = 1f
                    activityView.scaleX = 1f
                    activityView.scaleY = 1f
                    activityView.translationX = 0f
                    activityView.visibility = View.VISIBLE
                }
            }
            "hideDisplay" -> {
                // Shrinks the view to 80% and fades it out over 300 ms, then removes it from
                // layout. Unlike hideUniverse it sets no flag, so openContainer does not wait for
                // it.
                activityView
                        .animate()
                        .alpha(0f)
                        .setDuration(300)
                        .scaleX(0.8f)
                        .scaleY(0.8f)
                        .withEndAction {
                            activityView.visibility = View.GONE
                        }
            }
            "loadConfiguration" -> {
                // Inside apply, this is the URL string, which is why the activity is named
                // explicitly in registerApplication.
                parameters["url"]?.apply {
                    // Runs only if the navigation lock is free. The stack is emptied and the
                    // activity re-registered before the core loop stops. The new URL launches
                    // inside stopCoreLoop's callback, which then releases the lock.
                    if (Core.applicationCore.takeNavigationLock()) {
                        Core.log("Application loadConfiguration: " + this)
                        applicationCore.emptyUniverseStack()
                        applicationCore.registerApplication(this@MultiverseActivity)
                        Core.configurationCore.stopCoreLoop {
                            failedToLaunch = false
                            Core.applicationCore.launch(this)
                            Core.applicationCore.releaseNavigationLock()
                        }
                    }
                }
            }
            "pop" -> {
                // The top universe is removed at once. Showing the display waits for the
                // navigation lock, so it runs after any navigation already in progress.
                applicationCore.removeTopFromStack()
                applicationCore.waitForNavigationLockAndRun {
                    applicationCore.navigateTo("Application:showDisplay()")
                }
            }
            "releaseLocalLock" -> {
                parameters["lock"]?.apply {
                    applicationCore.releaseLocalNavigationLock(this)
                }
            }
            "clearAndNavigateTo" -> {
                // Passes 1 to emptyUniverseStack, unlike loadConfiguration's call. Once the lock
                // is free, the display is shown before the optional path is navigated.
                applicationCore.emptyUniverseStack(1)
                applicationCore.waitForNavigationLockAndRun {
                    applicationCore.navigateTo("Application:showDisplay()")
                    parameters["path"]?.apply {
                        applicationCore.navigateTo(this)
                    }
                }
            }
            "popAndNavigateTo" -> {
                // Same as pop, followed by navigation to the optional path.
                applicationCore.removeTopFromStack()
                applicationCore.waitForNavigationLockAndRun {
                    applicationCore.navigateTo("Application:showDisplay()")
                    parameters["path"]?.apply {
                        applicationCore.navigateTo(this)
                    }
                }
            }
            "layoutTopBar" -> {
                Core.log("Multiverse: layoutTopbar")
                // Does nothing unless both an active container and a top bar exist.
                activeContainer?.let {
                    applicationTopBar?.apply {
                        setupLayout(it.containerId)
                    }
                }
            }
            "hideUniverse" -> {
                // The flag is set at once, before the posted animation starts, so openContainer
                // begins deferring immediately. It is cleared by the animation's end action, or by
                // a showDisplay or showUniverse whose animation cancels this one.
                hidingUniverse = true
                Handler(Looper.getMainLooper()).post {
                    // Tells the next showUniverse to slide the view back in.
                    animateUniverseChange = true
                    activityView.clearAnimation()
                    // Slides the view right by 800 px while shrinking it to 75% and fading it out
                    // over 300 ms.
                    activityView
                            .animate()
                            .setInterpolator(AccelerateInterpolator())
                            .setDuration(300)
                            .scaleX(0.75f)
                            .scaleY(0.75f)
                            .translationX(800f)
                            .alpha(0f)
                            .withEndAction {
                                hidingUniverse = false
                            }
                }
            }
            "showUniverse" -> {
                // Does nothing unless a hideUniverse ran first. It also ends the opening state, so
                // later container swaps fade again.
                if (animateUniverseChange) {
                    animateUniverseChange = false
                    openingUniverse = false

                    Handler(Looper.getMainLooper()).post {
                        // The slide-in cancels a slide-out still running, whose end action then
                        // never clears the flag.
                        hidingUniverse = false
                        activityView.clearAnimation()
                        // Starts 800 px to the left, so the universe enters from the side opposite
                        // to the one it left by.
                        activityView.translationX = -800f
                        activityView
                                .animate()
                                .setInterpolator(DecelerateInterpolator())
                                .setDuration(300)
                                .scaleX(1f)
                                .scaleY(1f)
                                .translationX(0f)
                                .alpha(1f)
                    }
                }
            }
            "setStartupUniverse" -> {
                // An empty or missing toUniverse leaves the stored preference unchanged.
                parameters["toUniverse"]?.apply {
                    if (isNotEmpty()) { applicationCore.writeStartupUniversePreference(this) }
                }
            }
            "presentDialog" -> {
                presentDialog(parameters)
            }
            "closePresented" -> {
                clearModals()
            }
            "presentToast" -> {
                // A toast needs an active container for its id, context and view. Without one,
                // nothing is presented.
                this.activeContainer?.let {
                    toastHandler.presentNextToast(it.containerId, it.requireContext(), it.requireView())
                }
            }
            "presentActions" -> {
                Core.errorLog("RegionPicker test presentActions")
                // The return leaves handleApplicationFunction entirely when moduleId is missing.
                val moduleId = parameters["moduleId"] ?: run {
                    Core.errorLog("MultiverseActivity presentActions called with incomplete parameters: $parameters")
                    return
                }

                // The lock name is per module, such as bottomsheet_X, so one module's sheet cannot
                // be presented twice at once while another module's still can. The lock name is
                // passed to the sheet, and this method never releases it.
                val localLock = "bottomsheet_$moduleId"
                if (!Core.applicationCore.tryLocalNavigationLock(localLock)) {
                    Core.errorLog("Multiverse presentActions unable to present: $parameters")
                    return
                }

                val title = parameters["title"] ?: ""
                val hasCloseString = parameters["hasCloseOption"]
                // True only for the exact string true. A missing or blank value, or any other
                // value, gives false.
                val hasCloseOption = if (hasCloseString.isNullOrBlank()) false else hasCloseString == "true"

                Core.log("Multiverse ExtendedActionsMenu $moduleId show")
                // Requires an active container, whose id the sheet receives.
                this.activeBottomSheet = ExtendedActionsMenu(this,
                                                    lifecycle,
                                                    moduleId,
                                                    activeContainer!!.containerId,
                                                    localLock,
                                                    title,
                                                    hasCloseOption)
                this.activeBottomSheet?.show(supportFragmentManager, "ExtendedActions")
            }
            "bookmark" -> {
                val key = BookmarkCore.keyParameterValue(parameters)
                val contentContext = BookmarkCore.contentContextParameterValue(parameters)
                val bookmarkType = BookmarkCore.bookmarkTypeParameterValue(parameters)
                val toastResult = BookmarkCore.toastResultParameterValue(parameters)
                bookmarkCore.toggleBookmark(key, contentContext, bookmarkType, toastResult)
            }
            "toggleProgress" -> {
                // Only show=true shows the spinner. A missing or any other value hides it.
                val newState = parameters["show"].let {
                    it?.isNotEmpty() == true && it == "true"
                }
                showSpinner(newState)
            }
            "pullToRefresh" -> {
                activeContainer?.pullToRefresh()
            }
            "reload" -> {
                activeContainer?.reload()
            }
            "openDeviceSettings" -> {
                openDeviceSettings()
            }
            "dismissOnboarding" -> {
                // The onboarding flag is stored first. If the top universe is an overlay it is
                // popped; otherwise navigation goes to the universe picker.
                applicationCore.writeGlobalPreference("hasShownOnboarding", true)
                if (applicationCore.topOfUniverseStackIsOverlay()) {
                    applicationCore.navigateTo("Application:pop()")
                }
                else {
                    applicationCore.navigateTo(".UniversePickerVerse")
                }
            }
            else -> Core.errorLog("handleApplicationFunction called with unhandled: $function")
        }
    }

    // region Modal dialog
    private fun presentDialog(parameters: Map<String, String>) {
        // While no container is active, the call reposts itself every 200 ms with no limit, until
        // one is.
        if (activeContainer == null) {
            Handler(Looper.getMainLooper()).postDelayed({
                presentDialog(parameters)
            }, 200)
            return
        }

        val moduleId = parameters["moduleId"] ?: ""

        // ConsentModule is not shown as a modal; it reopens the consent banner on the IO
        // dispatcher instead.
        if (moduleId == "ConsentModule") {
            lifecycleScope.launch(Dispatchers.IO) {
                OneTrustConsent.showOneTrustBanner(this@MultiverseActivity)
            }
            return
        }

        val forcedDialog = parameters["forcedDialog"] ?: ""
        // forcedDialog is true only for the exact string true. The dialog gets the active
        // container's id and context.
        this.activeDialog = ModalDialog(this.activeContainer!!.containerId, this.activeContainer!!.requireContext(), moduleId, forcedDialog == "true")
        this.activeDialog?.show(supportFragmentManager, "MODAL")
    }
    // endregion

    private fun openDeviceSettings() {
        // Opens the system notification settings page for this app's package.
        val intent = Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
        intent.putExtra(Settings.EXTRA_APP_PACKAGE, this.packageName)

        startActivity(intent)
    }

    override fun handleDebugFunction(function: String, parameters: Map<String, String>) {
        // In builds without debug enabled, debug functions are ignored entirely. Otherwise they
        // run only once the configuration core is idle, and unknown names do nothing.
        if (!applicationBuild.isDebugEnabled) {
            return
        }
        configurationCore.runOnIdle {
            when (function) {
                "dumpconfig" -> {
                    val payload = configurationCore.toJSON()

                    toastCore.addToastToQueue(ToastInfo("Dumped Config", iconId = "debug", toastType = ToastType.GLOBAL))
                    // A global toast announces the dump before the serialized configuration is
                    // posted.
                    httpCore.debugPost("https://test.publisher.example/kbh/configurationCore/dump.php", payload)
                }
                "dumpsubscribers" -> {
                    Core.dataVerseCore.dumpDataVerse()
                }
                "dumpmodules" -> {
                    Core.applicationCore.debugDumpLiveModules()
                }
            }
        }
    }

    /**
     * Dispatches Viewer path functions; unknown viewer names are only logged.
     */
    override fun handleViewerFunction(function: String, parameters: Map<String, String>) {
        when (function) {
            "www" -> {
                if (parameters["url"] != null) {
                    // Opens in-app only when external is present and not true. For example,
                    // external=false uses WebOverlayActivity, while a missing external or
                    // external=true hands the URL to another app through ACTION_VIEW.
                    if (parameters["external"] != null && !parameters["external"].equals("true")) {
                        startActivity(getIntent("WebOverlayActivity", parameters))
                    } else {
                        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(parameters["url"])))
                    }
                } else {
                    Core.errorLog("Viewer:www called with invalid parameters: $parameters")
                }
            }
            "spread" -> spreadViewer(parameters)
            "article" -> articleViewer(parameters)
            "container" -> {
                // Only a containerId known to the configuration opens. The current display is
                // hidden, and every parameter is copied as a string extra into an OverlayActivity
                // intent.
                val containerId: String? = parameters["containerId"]
                if (containerId != null) {
                    val containerConfiguration: Map<String, Any?>? = configurationCore.configurationWithId(containerId)
                    if (containerConfiguration != null) {
                        Core.applicationCore.navigateTo("Application:hideDisplay()")
                        val intent = Intent(this, OverlayActivity::class.java)
                        for ((key, value) in parameters) {
                            intent.putExtra(key, value)
                        }
                        startActivity(intent, null)
                    } else {
                        Core.errorLog("Viewer:container called with invalid container id: $containerId")
                    }
                } else {
                    Core.errorLog("Viewer:container called with invalid parameters: $parameters")
                }
            }
            "extendedActions" -> {
                // Forwards to the Application function with the same parameters.
                Core.errorLog("Viewer:extendActions called redirection to Application:presentAction - please update!")
                handleApplicationFunction("presentActions", parameters)
            }
            else -> Core.errorLog("WARNING handleViewer unknown viewer: $function")
        }
    }

    /**
     * Maps a name to an activity class, falling back to OverlayActivity for any unknown name, and
     * copies every parameter as a string extra.
     */
    private fun getIntent(activityString: String, pathMap: Map<String, String>): Intent {
        val intent: Intent
        when (activityString) {
            "WebOverlayActivity" -> intent = Intent(this, WebOverlayActivity::class.java)
            "ArticleContentActivity" -> intent = Intent(this, ArticleContentActivity::class.java)
            "SpreadActivity" -> intent = Intent(this, SpreadActivity::class.java)
            else -> intent = Intent(this, OverlayActivity::class.java)
        }

        for ((key, value) in pathMap) {
            intent.putExtra(key, value)
        }

        return intent
    }

    /**
     * Stages a container of the configured type in newContainer and passes onAttached to it. The
     * container stays staged until openContainer or abortContainer.
     */
    override fun createContainer(id: String, onAttached: () -> Unit) {
        val containerType = applicationCore.containerType(id)
        newContainer = ContainerFactory.container(containerType, id)
        newContainer?.attachContainerConfiguration(onAttached)
    }

    override fun openContainer(localPath: String) {
        // While the hideUniverse slide-out is running, the container swap is retried every 100 ms
        // with no limit. This stops the new fragment from appearing in a view that is still
        // animating away. A retry ends once a later navigation has staged another container, which
        // that navigation's own call opens.
        if (hidingUniverse) {
            val staged = newContainer
            Handler(Looper.getMainLooper()).postDelayed({ if (newContainer === staged) openContainer(localPath) }, 100)
            return
        }

        runOnUiThread {
            // When the activity is finishing or destroyed, the swap is skipped and newContainer
            // stays staged.
            if (!(isDestroyed || isFinishing)) {
                val container = newContainer
                val fragmentManager = supportFragmentManager
                val ft = fragmentManager.beginTransaction()
                // The universe activity fades between containers, except while a universe is
                // opening, when the swap is instant. Overlays set no custom animation.
                if (this !is OverlayActivity) { // universe
                    if (!openingUniverse) {
                        ft.setCustomAnimations(R.anim.fade_in, R.anim.fade_out)
                    } else {
                        ft.setCustomAnimations(0, 0)
                    }
                }

                // commitNow attaches the fragment synchronously, so newPagesConfiguration, theming
                // and navigation on the next lines find it added.
                ft.replace(R.id.fragment_container_view, container as Fragment).commitNow()
                activeContainer = newContainer
                newContainer = null

                activeContainer?.newPagesConfiguration()
                // Must follow the assignment to activeContainer, since applyTheme reads the new
                // container's colours.
                applyTheme()

                containerNavigateToPath(localPath)
            }
        }
    }

    private fun handleConsentViewerShowing() {
        @Suppress("UNCHECKED_CAST")
        val map = (applicationCore.readGlobalPreference("ConsentPreferences") as Map<Boolean, Boolean>?)

        if (map.isNullOrEmpty()) {
            val consentPath = configurationCore.valueAtPath("ConsentNavigation.path") as String?
                    ?: run {
                        Core.errorLog("ConsentNavigation.Path is not setup in the configuration file")
                        throw Error("ConsentNavigation.Path is not setup in the configuration file")
                    }

            applicationCore.navigateTo(consentPath)
        }
    }

    /**
     * Sets the activity background from the container's background colour and tints the spinner
     * with its primary brand colour. Requires an active container.
     */
    private fun applyTheme() {
        // Theme container
        val containerBackgroundColor = activeContainer!!.container.getThemeColor(ThemeColor.CONTAINER_BACKGROUND);
        activityView.setBackgroundColor(NativeMapper.getColor(containerBackgroundColor))

        // Theme spinner
        val tintColor = activeContainer!!.container.getThemeColor(ThemeColor.BRAND_PRIMARY);
        loadingIndicator?.apply {
            indeterminateDrawable?.setTint(NativeMapper.getColor(tintColor))
        }
    }

    /**
     * Every container is accepted; result is called synchronously with true.
     */
    override fun validateContainer(result: (Boolean) -> Unit) {
        result(true)
    }

    /**
     * Only the staged container is dropped; the active one is untouched. A pending openContainer
     * retry then stops, because newContainer no longer matches the container it captured.
     */
    override fun abortContainer() {
        newContainer?.detachContainerConfiguration()
        newContainer = null
    }

    /**
     * Configuration is detached only while the fragment is still added, but the field is cleared
     * either way.
     */
    override fun closeContainer() {
        if (activeContainer?.isAdded == true) {
            activeContainer?.detachContainerConfiguration()
        }
        activeContainer = null
    }

    /**
     * Marks the universe as opening, so the next fragment swap is instant. The top bar is created
     * once and reused, and only the universe activity attaches a bottom bar.
     */
    override fun openUniverse(universeId: String) {
        Core.log("Multiverse openUniverse: $universeId")
        openingUniverse = true

        if (applicationTopBar == null) {
            Core.log("Multiverse openUniverse: $universeId calling createTopBar()")
            createTopBar()
        }

        if (this !is OverlayActivity) { // universe
            createBottomBar(universeId) }
    }

    protected open fun createTopBar() {
        Core.log("Multiverse: Create TopBar")
        applicationTopBar = MultiverseTopBar(this, this.lifecycle)
    }

    protected open fun createBottomBar(universeId: String) {
        // Reads the universe's BottomBarModule.Id; a missing or blank id means no bottom bar.
        // ModuleType defaults to BottomBar, so a universe configuring only Id=Main attaches a
        // BottomBar module named Main.
        val navigationBarId = configurationCore.valueAtPath("${universeId}.BottomBarModule.Id") as String?
        if ((navigationBarId != null) && navigationBarId.isNotBlank()) {
            val moduleType = configurationCore.valueAtPath("${universeId}.BottomBarModule.ModuleType") as String? ?: "BottomBar"
            bottomBarContainer?.attachModule(moduleType, navigationBarId)
        }
    }

    // The configuration template of the container the core has just created for this universe.
    override var containerConfig: Map<String, Any?>? = null

    /**
     * Sets openingUniverse so the next swap is instant. For universes it then starts the slide-out
     * and detaches the bottom bar. The top bar is detached in both cases.
     */
    override fun closeUniverse() {
        openingUniverse = true

        if (this !is OverlayActivity) { // universe
            applicationCore.navigateTo("Application:hideUniverse()")
            bottomBarContainer?.detachModule()
        }

        applicationTopBar?.detachTopBar()
    }

    private fun getPublicationKeyString(parameters: Map<String, String>): String? {
        return parameters["publicationKey"]
    }

    /**
     * Returns null and logs an error when the key is missing or cannot be parsed.
     */
    private fun getPublicationKey(parameters: Map<String, String>): PublicationKey? {
        val keyString = getPublicationKeyString(parameters)
        if (keyString != null) {
            val publicationKey = PublicationKey.fromUrlValueOrNull(keyString)
            if (publicationKey != null) { return publicationKey }
        }

        Core.errorLog("Invalid or missing publicationKey in getPublicationKey($parameters)")
        return null
    }

    private fun getArticleKey(parameters: Map<String, String>): String? {
        return parameters["ArticleKey"]
    }

    /**
     * Requests product registration and then the conditional download; the download is started
     * right after the registration call, not from its listener. The registration result is only
     * logged, and the download result alone decides onSuccess.
     */
    private fun checkValidation(publicationKey: PublicationKey, parameters: Map<String, String>, onSuccess: (Boolean) -> Unit) {

        val onRegistretionFinishedListener : OnRegistrationFinishedListener = (object: OnRegistrationFinishedListener {
            override fun onRegistrationFinished(didRegister: Boolean) {
                if (didRegister) {
                    try {
                        Core.log(didRegister.toString())
                    } catch (e: IllegalStateException) {
                        Core.log(e.toString())
                    }
                } else {
                    try {
                        Core.log(didRegister.toString())
                    } catch (e: IllegalStateException) {
                        Core.log(didRegister.toString())
                    }
                }
            }
        })

        ProductHandler.getInstance().registerOwnedProducts(
            this,
            publicationKey,
            null,
            onRegistretionFinishedListener
        )


        Core.publicationCore
            .conditionalDownload(publicationKey) { conditionalDownloadResult ->
                Core.log("conditionalDownloadResult: ${conditionalDownloadResult}")
                // A failed validation reports false and also routes to the login container. Any
                // other unsuccessful result only reports false.
                if (conditionalDownloadResult is PublicationCore.ConditionalDownloadResult.ValidationFailed) {
                    onSuccess(false)
                    validationFailed(parameters)
                }
                else {
                    if (conditionalDownloadResult.succeeded) {
                        onSuccess(true)
                    } else {
                        onSuccess(false)
                    }
                }
            }
    }

    /**
     * Writes the publication key into the LoginContainer configuration before opening that
     * container as an overlay through Viewer:container.
     */
    private fun validationFailed(parameters: Map<String, String>) {
        val publicationKey: String? = getPublicationKeyString(parameters)
        val articleKey: String? = getArticleKey(parameters)

        Core.configurationCore.updateConfigurationAtId("LoginContainer",
                mapOf(Pair("PublicationKey", publicationKey)),
                {
                    Core.log("**** ArticleContainerFragment: containerNeedsUpdate(LoginContainer)")
                })

        Core.applicationCore.navigateTo("Viewer:container(containerId=LoginContainer,animation=up)")
    }

    /*
    Open the SpreadActivity.

    Should what ever is needed to display the spread.
     */
    fun spreadViewer(parameters: Map<String, String>) {
        Core.log("spreadViewer($parameters)")

        val publicationKey: PublicationKey = getPublicationKey(parameters) ?: return

        // The spread lock is requested with a timeout argument of 10000. If it cannot be taken,
        // nothing is shown and no spinner appears.
        if (!applicationCore.tryLocalNavigationLockWithTimeout("spread", 10000)) {
            Core.errorLog("spreadViewer: Unable to acquire navigation lock 'spread' - parameters: $parameters")
            return
        }

        showSpinner(true)

        checkValidation(publicationKey, parameters) { success ->
            if (success) {
                Core.log("startActivity - SpreadActivity with $parameters")
                startActivity(getIntent("SpreadActivity", parameters))
            } else {
                // Only a failed check releases the spread lock in this method.
                applicationCore.releaseLocalNavigationLock("spread")
            }
            showSpinner(false)
        }

    }

    /*
        Open the ArticleContentActivity.

        Should what ever is needed to display an article.
    */
    fun articleViewer(parameters: Map<String, String>) {

        // Unlike spreadViewer, the article lock is taken without a timeout and is released on
        // every path that follows.
        if (!applicationCore.tryLocalNavigationLock("article")) {
            Core.errorLog("articleViewer: Unable to acquire navigation lock 'article' - parameters: $parameters")
            return
        }

        showSpinner(true)

        Core.log("articleViewer($parameters)")

        val publicationKey = getPublicationKey(parameters)
        // Without a valid publication key, the article opens with no validation.
        if (publicationKey == null) {
            Core.log("startActivity - ArticleContentActivity with $parameters - no article key")
            startActivity(getIntent("ArticleContentActivity", parameters))
            showSpinner(false)
            applicationCore.releaseLocalNavigationLock("article")
            return
        }

        checkValidation(publicationKey, parameters) { success ->
            Core.log("startActivity - ArticleContentActivity with $parameters")
            // A failed check shows nothing here, apart from the login routing that checkValidation
            // itself triggers.
            if (success) {
                startActivity(getIntent("ArticleContentActivity", parameters))
            }
            showSpinner(false)
            applicationCore.releaseLocalNavigationLock("article")
        }

    }

    /**
     * Switches to the UI thread, so callers on any thread can use it.
     */
    private fun showSpinner(toggleValue: Boolean) {
        runOnUiThread {
            loadingIndicator?.visibility = if (toggleValue) {
                View.VISIBLE
            } else {
                View.GONE
            }
        }
    }
}
