/*
 * Shows a tappable row with two text labels, whose text and navigation target come from the
 * module's properties. The layout is inflated and both labels are looked up once, at construction.
 * attached() fills in the labels, installs the click handler and then defers to the base class.
 * The click handler reads the "navigateTo" property only when tapped, so a change to it takes
 * effect on the next tap.
 */
package com.velrotor.hybrid.module

import android.content.Context
import android.view.View
import android.widget.TextView
import androidx.lifecycle.Lifecycle
import com.velrotor.core.ApplicationCoreModuleContainerUXInterface
import com.velrotor.core.Core
import com.velrotor.hybrid.Module
import com.velrotor.hybrid.R

open class NavigationLinkModule(
    containerPage: ApplicationCoreModuleContainerUXInterface,
    moduleId: String,
    context: Context,
    lifecycle: Lifecycle?
) : Module(containerPage, moduleId, context, lifecycle) {
    var primaryLabel: TextView
    var secondaryLabel: TextView

    init {
        View.inflate(context, R.layout.navigation_link_module, this)
        // The !! means a layout without these ids throws while the module is being constructed.
        primaryLabel = this.findViewById(R.id.primary_label)!!
        secondaryLabel = this.findViewById(R.id.secondary_label)!!

    }

    override fun attached() {
        primaryLabel.text = module.getPropertyString("label", "")
        secondaryLabel.text = module.getPropertyString("secondaryLabel", "")

        setOnClickListener {
            var navigateTo = module.getPropertyString("navigateTo", "")
            Core.log("**** NavigationLinkModule clicked: ${module}")
            // When the target is an empty string, a tap only logs and never navigates.
            if (navigateTo != "") {
                Core.log("**** NavigationLinkModule clicked")
                Core.applicationCore.navigateTo(navigateTo)
            }

        }
        super.attached()

    }

    override fun moduleHeight(): Int {
        // Fixed height, whatever the label text.
        return 60
    }


}
