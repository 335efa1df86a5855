/*
 * Hosts one overlay universe as its own activity on the core's universe stack. onCreate restores
 * the container id and animation and pushes the activity onto the stack. createSetup wires Back to
 * the core's pop command, plays the entry transition and calls ready, which navigates into the
 * container. finish() only asks the core to remove the universe; the activity really closes in
 * removeFromStack.
 */
package com.velrotor.hybrid

import android.content.pm.ActivityInfo
import android.os.Bundle

import androidx.activity.OnBackPressedCallback

import com.velrotor.core.ApplicationCoreUniverseInterface
import com.velrotor.core.Core
import com.velrotor.hybrid.module.navigationBar.OverlayTopBar

class OverlayActivity : MultiverseActivity(), ApplicationCoreUniverseInterface {

    private var containerId: String? = null
    private var universeId: String? = null
    private var defaultAnimation: String? = "down"
    private var animation: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        // Phones are locked to portrait; tablets keep free rotation.
        if(!ScreenUtility.isTablet()) {
            requestedOrientation =  ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }

        // Saved state wins, so a recreated activity keeps the values it was first opened with.
        if (savedInstanceState !== null) {
            animation       = savedInstanceState.getString("animation")
            containerId     = savedInstanceState.getString("containerId")
        } else {
            animation       = intent.extras?.getString("animation")
            containerId     = intent.extras?.getString("containerId")
        }

        // Without a container id no layout is set and universeId stays null; ready then only logs.
        if (containerId !== null) {
            setContentView(R.layout.activity_overlay)
            universeId = Core.applicationCore.universeWithContainer(containerId!!)
        }

        // Done before super.onCreate, so the stack already holds this activity while the base
        // onCreate runs.
        Core.applicationCore.addUniverseToStack(this)
        super.onCreate(savedInstanceState)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString("animation", animation)
        outState.putString("containerId", containerId)
    }

    override fun createSetup() {
        onBackPressedDispatcher.addCallback(this, object: OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                Core.log("OverlayActivity: $universeId/$containerId handleOnBackPressed()")
                Core.applicationCore.navigateTo("Application:pop()")
            }
        })

        if (Core.applicationCore.topOfUniverseStackIsOverlay()) {
            defaultAnimation = "left"
        }
        // An animation passed in always wins; the default applies only when none was given.
        // Example: with no extra and an overlay on top of the stack, the result is "left".
        animation = animation ?: defaultAnimation
        var enter = AnimationObject.createEnter(animation)
        var exit  = AnimationObject.createExit()
        overridePendingTransition( enter, exit )

        ready(Core.applicationCore.universes())
    }

    override fun createTopBar() {
        applicationTopBar = OverlayTopBar(this, lifecycle)
    }

    /**
     * Never calls super.finish(); the activity is only closed in removeFromStack.
     */
    override fun finish() {
        Core.log("OverlayActivity: $universeId/$containerId finish()")
        Core.applicationCore.removeUniverseFromStack()
    }

    override fun removeFromStack() {
        Core.log("OverlayActivity: $universeId/$containerId removeFromStack()")
        (applicationTopBar as OverlayTopBar?)?.detachTopBar()
        val enter = AnimationObject.finishEnter()
        // Passes the stored entry animation so the exit transition is chosen from it.
        val exit = AnimationObject.finishExit(animation)
        overridePendingTransition( enter, exit )
        super.finish()
    }

    override fun ready(universeIds: List<String>) {
        Core.log("Multiverse: OverlayActivity: ready()")
        if (containerId !== null) {
            // Falls back to "dummyUniverse" when the container lookup returned null.
            universeId = universeId ?: "dummyUniverse"
            var containerId = containerId
            var navigationPath = Core.applicationCore.buildNavigationPath(universeId!!, containerId!!,"")
            Core.log("Multiverse: OverlayActivity: ready() navigateTo: $navigationPath")
            Core.applicationCore.navigateTo(navigationPath)
        } else {
            Core.log("Unable to set overlay as ready")
        }
    }
}
