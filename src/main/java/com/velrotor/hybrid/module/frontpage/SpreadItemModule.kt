/*
 * Shows two front-page images side by side as one spread and acts as the container for the two
 * child modules that display them. attached turns each configured leftImage and rightImage into a
 * FrontPageItem configuration stored under this module's id, then creates the child through a
 * ModuleFactory that reports back to this object. Each child calls moduleNeedsDisplay when it is
 * ready; it is then placed in its half of the layout and shown. Once every created child is ready,
 * the spread runs the base attached and splits the container width in half. Sizes assume two pages
 * with the right image's aspect ratio placed side by side.
 */
package com.velrotor.hybrid.module.frontpage

import android.content.Context
import android.os.Build
import android.widget.FrameLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.Lifecycle
import com.velrotor.core.ApplicationCoreModuleContainerUXInterface
import com.velrotor.core.Core
import com.velrotor.core.ModuleSize
import com.velrotor.core.Provisional
import com.velrotor.hybrid.Module
import com.velrotor.hybrid.R
import com.velrotor.hybrid.ScreenUtility
import com.velrotor.hybrid.module.ModuleFactory

class SpreadItemModule(
    container: ApplicationCoreModuleContainerUXInterface,
    moduleId: String,
    context: Context,
    lifecycle: Lifecycle?) : Module(container, moduleId, context, lifecycle),
    ApplicationCoreModuleContainerUXInterface {
    private var displayPlaceholders = false
    private var leftFrontpageItemModule: Module? = null
    private var rightFrontpageItemModule: Module? = null
    /**
     * The factory gets this module as its container, so children's moduleNeedsDisplay calls arrive
     * here rather than at the outer container.
     */
    private var moduleFactory = ModuleFactory(this, context, lifecycle)
    /**
     * The layout is inflated during construction, so the holder and label lookups below find their
     * views before attached ever runs.
     */
    private val view = inflate(context, R.layout.spread_item, this)
    private val pageContainer = view.findViewById<ConstraintLayout>(R.id.spread_container)
    private var rightPageHolder = view.findViewById<FrameLayout>(R.id.right_page_holder)
    private var leftPageHolder = view.findViewById<FrameLayout>(R.id.left_page_holder)
    private var label = view.findViewById<TextView>(R.id.spread_text)
    /**
     * Child ids are built from this module's id; for example "spread1" gives "spread1LeftImage",
     * and moduleNeedsDisplay matches children by these ids.
     */
    private val leftModuleId = "${moduleId}LeftImage"
    private val rightModuleId = "${moduleId}RightImage"

    override fun attached() {
        displayPlaceholders = module.getPropertyBoolean("displayPlaceholders", defaultValue = false)
        // With placeholders the base attached runs at once, instead of only after the children
        // report ready in moduleNeedsDisplay.
        if (displayPlaceholders) {
            // Use default placeholders that will be replaced with images when they are available
            super.attached()
        }
        // When imageOrNull yields null, this side gets no child, and moduleNeedsDisplay then
        // treats that side as ready.
        Provisional.Image.imageOrNull(module.getProperty("leftImage"))?.let {
            val leftFrontPageItem = mapOf(
                "ModuleType" to "FrontPageItem",
                "style" to "card_only",
                "Id" to leftModuleId,
                "image:data" to it.toConfiguration()
            )
            // The child is created in the completion callback, after its FrontPageItem
            // configuration has been stored under this module's id.
            Core.configurationCore.updateConfigurationAtId(moduleId,
                mapOf("leftFrontpageItemModule" to leftFrontPageItem)
            ) {
                leftFrontpageItemModule = moduleFactory.createAndAttach("FrontPageItem", leftModuleId)
            }
        }
        Provisional.Image.imageOrNull(module.getProperty("rightImage"))?.let {
            val rightFrontPageItem = mapOf(
                "ModuleType" to "FrontPageItem",
                "style" to "card_only",
                "Id" to rightModuleId,
                "image:data" to it.toConfiguration()
            )
            Core.configurationCore.updateConfigurationAtId(moduleId,
                mapOf("rightFrontpageItemModule" to rightFrontPageItem)
            ) {
                rightFrontpageItemModule = moduleFactory.createAndAttach("FrontPageItem", rightModuleId)
            }
        }
    }

    /**
     * The parent check means a child that reports more than once is added to its holder and shown
     * only the first time.
     */
    override fun moduleNeedsDisplay(moduleId: String) {
        if (moduleId == rightModuleId) {
            if (rightFrontpageItemModule?.parent == null) {
                rightPageHolder!!.addView(rightFrontpageItemModule)
                // On API 24 and newer, shown is posted to run after the addView call has been
                // handled; on older versions it runs right away.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    rightFrontpageItemModule?.post {
                        rightFrontpageItemModule?.shown()
                    }
                } else {
                    rightFrontpageItemModule?.shown()
                }
            }
        }
        if (moduleId == leftModuleId) {
            if (leftFrontpageItemModule?.parent == null) {
                leftPageHolder!!.addView(leftFrontpageItemModule)
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    leftFrontpageItemModule?.post {
                        leftFrontpageItemModule?.shown()
                    }
                } else {
                    leftFrontpageItemModule?.shown()
                }
            }
        }

        // Each side counts as ready when it has no child yet or when its child is ready, so a
        // spread with no valid images becomes ready on the first call.
        if (!isReady && (leftFrontpageItemModule == null || leftFrontpageItemModule!!.isReady) && (rightFrontpageItemModule == null || rightFrontpageItemModule!!.isReady)) {
            // If both components of the spreaditem are ready, then we consider the spreaditem
            // ready for display
            super.attached()
            // Halving is posted because the container's width is known only after layout; before
            // layout it reads as 0.
            pageContainer!!.post {
                leftPageHolder?.layoutParams?.width = pageContainer!!.width / 2
                rightPageHolder?.layoutParams?.width = pageContainer!!.width / 2
            }
        }
    }

    /**
     * This module's own configuration is detached first, then each existing child is detached in
     * turn.
     */
    override fun detachModuleConfiguration() {
        super.detachModuleConfiguration()
        rightFrontpageItemModule?.detachModuleConfiguration()
        leftFrontpageItemModule?.detachModuleConfiguration()
    }

    override fun defaultModuleSpacing(): Int {
        throw NotImplementedError("An operation is not implemented: Not yet implemented")
    }

    override fun enclosingContainerId(): String {
        throw NotImplementedError("An operation is not implemented: Not yet implemented")
    }

    override fun moduleSpacing(): Int {
        throw NotImplementedError("An operation is not implemented: Not yet implemented")
    }

    /**
     * Treats the spread as twice the right image's width; the defaults give w = 600 and h = 400,
     * so width 600 yields 600*400/600 = 400 plus the label height after pxToDp.
     */
    override fun heightForWidth(width: Int): ModuleSize {
        val h = module.getPropertyInt("rightImage.height", 400)
        val w = module.getPropertyInt("rightImage.width", 300) * 2
        // Add height of the text title
        val titleHeight: Int = label?.let {
            it.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED)
            return@let it.measuredHeight
        } ?: 0
        return setLayoutSize(ModuleSize(
            width,
            width * h / w + ScreenUtility.pxToDp(titleHeight)
        ))
    }

    /**
     * Takes the label height off first and then scales by the doubled ratio; height 400 with no
     * label gives 600*400/400 = 600.
     */
    override fun widthForHeight(height: Int): ModuleSize {
        val h = module.getPropertyInt("rightImage.height", 400)
        val w = module.getPropertyInt("rightImage.width", 300) * 2
        // Add height of the text title
        val titleHeight: Int = label?.let {
            it.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED)
            return@let it.measuredHeight
        } ?: 0
        return setLayoutSize(ModuleSize(
            w * (height - ScreenUtility.pxToDp(titleHeight)) / h,
            height
        ))
    }

    override fun scrollToModule(moduleId: String) {
        throw NotImplementedError("An operation is not implemented: Not yet implemented")
    }

    override fun scrollToTop() {
        throw NotImplementedError("An operation is not implemented: Not yet implemented")
    }

    companion object {
        const val MODULE_TYPE: String = "SpreadItem"
    }
}
