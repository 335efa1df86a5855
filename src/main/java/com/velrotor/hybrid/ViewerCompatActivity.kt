/*
 * Base activity for viewers that restores its viewer id, runs viewer functions named by string,
 * and hands closing over to the application core's navigation. Action sheets and dialogs are shown
 * only after the core grants a local navigation lock, and the latest of each is kept so
 * closePresented and willNavigate can dismiss it. finish() only asks the core to pop, and the base
 * finish runs in removeFromStack once the viewer configuration is removed.
 */
package com.velrotor.hybrid

import android.content.pm.ActivityInfo
import android.os.Bundle
import android.view.View
import android.widget.ProgressBar
import androidx.appcompat.app.AppCompatActivity
import com.velrotor.core.ApplicationCoreViewerInterface
import com.velrotor.core.Core
import com.velrotor.core.ThemeHelper
import com.velrotor.core.util.ThemeColor
import com.velrotor.hybrid.dialogFragments.ExtendedActionsMenu
import com.velrotor.hybrid.dialogFragments.ModalDialog
import com.velrotor.hybrid.module.navigationBar.ApplicationTopBar
import com.velrotor.hybrid.module.navigationBar.ViewerTopBar

/**
 * Base activity for viewers.
 */
open class ViewerCompatActivity : AppCompatActivity(), ApplicationCoreViewerInterface {

    protected val toastHandler: ToastHandler = ToastHandler(lifecycle)
    /**
     * Written back in onSaveInstanceState under the same "ViewerId" key that onCreate reads.
     */
    var viewerId: String? = null
        protected set

    protected var loadingIndicator: ProgressBar? = null
    protected var applicationTopBar: ApplicationTopBar? = null

    /**
     * Only the latest sheet and dialog are tracked; presenting another replaces the reference.
     */
    private var activeBottomSheet: ExtendedActionsMenu? = null
    private var activeDialog: ModalDialog? = null

    var brandPrimaryColorString: String? = null

    var themeHelper: ThemeHelper? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        // Phones are locked to portrait
        if (!ScreenUtility.isTablet()) {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }

        // Saved state takes precedence so a recreated activity keeps its id; a fresh launch needs
        // intent extras, since the !! throws without them.
        if (savedInstanceState != null) {
            viewerId = savedInstanceState.getString("ViewerId")
        } else {
            viewerId = intent.extras!!.getString("ViewerId")
        }
        // viewerId is assigned before super.onCreate, so work started by the superclass call can
        // already read it.
        super.onCreate(savedInstanceState)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString("ViewerId", viewerId)
    }

    /**
     * Wait for the theme helper colors to be available before enabling the continuation function.
     */
    fun withThemeHelperAvailable(continueWith: () -> Unit) {
        // With no viewer id the continuation runs at once on the calling thread and themeHelper is
        // left unchanged.
        viewerId?.let { id ->
            Core.applicationCore.themeHelperFromNode(id, listOf(ThemeColor.BRAND_PRIMARY.key)) {
                // The core callback is moved to the UI thread and stores the helper before
                // continuing, so continueWith can rely on themeHelper.
                runOnUiThread {
                    themeHelper = it
                    continueWith()
                }
            }
        } ?: continueWith()
    }

    fun createTopBarWithNode(nodeId: String) {
        Core.log("Multiverse: ViewerCompat createTopBar")
        // The bar is laid out for the node before ready() gives subclasses their hook.
        applicationTopBar = ViewerTopBar(this, lifecycle).apply { setupLayout(nodeId) }
        ready()
    }

    /** Overridden by dedicate viewers */
    open fun ready() {}

    override fun handleViewerFunction(function: String, parameters: Map<String, String>) {

        if (function == "presentToast") {
            val view = findViewById<View>(android.R.id.content)
            toastHandler.presentNextToast(viewerId!!, this, view!!)
        } else if (function == "presentActions") {
            // Without moduleId no lock is requested and nothing is shown.
            val moduleId = parameters["moduleId"] ?: run {
                Core.errorLog("ViewerCompat presentActions called with incomplete parameters: $parameters")
                return
            }
            // The lock key is per module, e.g. moduleId 42 gives bottomsheet_42.
            val lockId = "bottomsheet_$moduleId"
            if (!Core.applicationCore.tryLocalNavigationLock(lockId)) {
                Core.errorLog("ViewerCompat presentActions unable to present: $parameters")
                return
            }

            val title = parameters["title"] ?: ""
            val hasCloseOption = parameters["hasCloseOption"]
            // Only the exact string "true" enables the close option; an absent or any other value
            // gives false.
            val hasClose = hasCloseOption?.isNotBlank() == true && hasCloseOption == "true"

            val bss = ExtendedActionsMenu(this, lifecycle, moduleId, viewerId!!, lockId, title, hasClose)
            bss.show(supportFragmentManager, "ExtendedActions")
            activeBottomSheet = bss
        } else if (function == "presentDialog") {
            // Dialogs share the single key "dialog", unlike the per-module sheet locks.
            if (!Core.applicationCore.tryLocalNavigationLock("dialog")) {
                Core.errorLog("presentActions unable to present: $parameters")
                return
            }
            // A missing moduleId becomes an empty string instead of aborting as in presentActions.
            val moduleId = parameters["moduleId"] ?: ""
            val forced = parameters["forcedDialog"] ?: ""
            val forcedDialog = forced == "true"
            val dialog = ModalDialog(viewerId!!, this, moduleId, forcedDialog)
            dialog.show(supportFragmentManager, "MODAL")
            activeDialog = dialog
        } else if (function == "closePresented" && (activeBottomSheet?.isAdded == true || activeDialog?.isAdded == true)) {
            activeBottomSheet?.dismiss()
            activeDialog?.dismiss()
        } else Core.errorLog("$this is missing implementation for handleViewerFunction: $function $parameters")

    }

    override fun willNavigate() {
        // Only the action sheet is dismissed before navigating; an open dialog stays.
        activeBottomSheet?.let {
            if (it.isAdded)
                it.dismiss()
        }
    }

    override fun finish() {
        Core.log("ViewerCompat: finish()")
        (applicationTopBar as ViewerTopBar?)?.detachTopBar()
        Core.applicationCore.navigateTo("Application:pop()")
    }

    /**
     * Removes the current viewer configuration from the stack and then we will call the base finish()
     */
    override fun removeFromStack() {
        Core.log("ViewerCompat: removeFromStack $viewerId")
        viewerId?.let {
            // super.finish runs from the removal callback, so the activity stays until the core
            // reports the configuration removed; with no id it finishes at once.
            Core.configurationCore.removeConfigurationAtId(it) {
                Core.log("ViewerCompat: removeFromStack $it finished in cleanupAfterViewer")
                super.finish()
            }
        } ?: super.finish()
    }
}
