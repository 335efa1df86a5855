package com.velrotor.hybrid.module.navigationBar

import android.content.Context
import android.view.Window
import androidx.lifecycle.Lifecycle
import com.velrotor.core.Core
import com.velrotor.hybrid.ViewerCompatActivity

//overlay top bar for the viewer; the parent window is taken from the hosting ViewerCompatActivity
class ViewerTopBar(private val context: Context, lifecycle: Lifecycle): OverlayTopBar(context,lifecycle) {

    override fun returnAction() {
        Core.log("Multiverse: ViewerTopbar: return clicked")
        // Returning closes the whole hosting activity.
        activity.finish()
    }

    override val parentWindow: Window get() {
        // The cast holds only when this bar is built with a ViewerCompatActivity as its context.
        return (context as ViewerCompatActivity).window
    }
}
