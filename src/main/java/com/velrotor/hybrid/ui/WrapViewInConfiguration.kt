/*
 * Keeps a view's icon, text and color in step with a navigation destination's state. If the
 * destination has match values and a lifecycle exists, a lifecycle observer is added on the main
 * thread. Each resume subscribes to the observed value under observerId and shows the state whose
 * match equals it, or the default one; each pause unsubscribes. updateWithState drops repeats and
 * applies the state on the main thread, through the custom setter or directly to an ImageButton or
 * Button.
 */
package com.velrotor.hybrid.ui

import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.ImageButton
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import com.velrotor.core.Core
import com.velrotor.core.Navigation
import com.velrotor.hybrid.NativeMapper
import kotlin.random.Random

/**
 * Wraps a native view so that its icon, text and color follow the observed state of a navigation destination
 * while the given lifecycle is resumed.
 * */
class WrapViewInConfiguration(val view: View, val navigationItem: Navigation.Destination, val lifecycle: Lifecycle?) {
    private var customSetter: ((state: Navigation.State) -> Unit)? = null

    private var lastState: Navigation.State? = null
    /**
     * The random suffix makes ids of separate wrappers unlikely to collide, so unobserve removes
     * only this wrapper's subscription.
     */
    private val observerId = "observer" + Random.nextInt()

    private var lifecycleObserver: DefaultLifecycleObserver = object : DefaultLifecycleObserver {
        override fun onResume(owner: LifecycleOwner) {
            navigationItem.observe?.let { observe ->
                Core.applicationCore.observeWithMatch(observerId, observe, navigationItem.states.mapNotNull { it.matches }) { match ->
                    // A value that matches no state shows the default state.
                    navigationItem.states.find { match != null && it.matches == match }?.let { state ->
                        updateWithState(state)
                    } ?: setState(Navigation.StateType.DEFAULT)
                }
            }
        }

        override fun onPause(owner: LifecycleOwner) {
            Core.applicationCore.unobserve(observerId)
        }
    }

    init {
        if (lifecycle == null) {
            setState(Navigation.StateType.DEFAULT)
            Core.errorLog("WARNING using WrapViewInConfiguration without a lifecycle is not supported")
        } else {
            // With no match values there is nothing to observe, so the default state is shown once
            // and no observer is added.
            if (navigationItem.states.mapNotNull { it.matches }.isEmpty()) {
                setState(Navigation.StateType.DEFAULT)
            } else {
                Handler(Looper.getMainLooper()).post {
                    lifecycle?.addObserver(lifecycleObserver)
                }
            }
        }
    }

    fun setCustomUpdateState(setter: ((state: Navigation.State) -> Unit)) {
        customSetter = setter
        // The default is pushed straight to the new setter, not through updateWithState, so
        // lastState stays unchanged.
        setter.invoke(navigationItem.getState(Navigation.StateType.DEFAULT))
    }

    private fun setState(stateType: Navigation.StateType) {
        navigationItem.states.find { it.stateType == stateType }?.let {
            updateWithState(it)
        } ?: run {
            // With no state of that type the first state is used; an empty state list throws here.
            updateWithState(navigationItem.states.first())
        }
    }

    fun updateWithState(state: Navigation.State) {
        if (state == lastState) return
        lastState = state

        Handler(Looper.getMainLooper()).post {
            customSetter?.let {
                it.invoke(state)
                // A custom setter replaces the built-in view handling.
                return@post
            }

            if (view is ImageButton) {
                view.setImageResource(NativeMapper.getIcon(state.icon))
                val color = NativeMapper.getColor(state.color)
                view.drawable.mutate().setTint(color)
            } else if (view is Button) {
                view.setText(state.text)
                val color = NativeMapper.getColor(state.color)
                view.setTextColor(color)
            }
        }
    }

    fun unwrap() {
        lifecycle?.removeObserver(lifecycleObserver)
        Core.applicationCore.unobserve(observerId)
    }
}
