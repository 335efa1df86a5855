/*
 * Shows a single image picked by the module's "LogoId" property. The layout is inflated into the
 * module when it is built. Once the module is attached, that string is mapped through NativeMapper
 * to an image resource for the ImageView.
 */
package com.velrotor.hybrid.module

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.lifecycle.Lifecycle
import com.velrotor.core.ApplicationCoreModuleContainerUXInterface
import com.velrotor.hybrid.Module
import com.velrotor.hybrid.NativeMapper
import com.velrotor.hybrid.R

class LogoModule(
    container: ApplicationCoreModuleContainerUXInterface,
    moduleId: String,
    context: Context,
    lifecycle: Lifecycle?
) : Module(container, moduleId, context, lifecycle) {

    companion object {
        /**
         * The type string that ModuleFactory matches to build this module.
         */
        const val MODULE_TYPE = "Logo"
    }

    private val view: View = inflate(context, R.layout.logo_module, this)
    private val logoView: ImageView = view.findViewById(R.id.logo_view)!!

    override fun attached() {
        super.attached()
        val logoId = module.getPropertyString("LogoId")

        logoView.setImageResource(NativeMapper.getImage(logoId))
    }

    override fun defaultHeight() = ViewGroup.LayoutParams.WRAP_CONTENT
}
