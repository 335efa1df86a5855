/*
 * Declares a top bar tied to a parent window that lays itself out, attaches navigation and
 * detaches.
 */
package com.velrotor.hybrid.module.navigationBar

import android.view.Window
import com.velrotor.core.ApplicationCoreModuleContainerUXInterface

interface ApplicationTopBar :  ApplicationCoreModuleContainerUXInterface {

    val parentWindow : Window

    fun setupLayout(containerId: String)
    fun setupNavigationModule(nodeId: String)
    fun detachTopBar()


}
