/*
 * Shows one configured module inside a bottom-sheet dialog, and the calls must happen in a set
 * order. show() only records the fragment manager and requests a theme helper for the owner node,
 * and that request's callback creates the contained module. The dialog is actually shown later,
 * when moduleNeedsDisplay is called. onCreateView then places the module in the inflated layout
 * and uses the theme helper for the background tint, margins, an optional title and an optional
 * close button, so both the module and the helper must exist by then. Dismissing the dialog
 * detaches the module's configuration and releases the local navigation lock named by
 * localLockIdentifier.
 */
package com.velrotor.hybrid.dialogFragments

import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.Lifecycle
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.velrotor.core.ApplicationCoreModuleContainerUXInterface
import com.velrotor.core.Core
import com.velrotor.core.ThemeHelper
import com.velrotor.core.util.ThemeColor
import com.velrotor.core.util.ThemeFont
import com.velrotor.core.util.ThemePadding
import com.velrotor.hybrid.Module
import com.velrotor.hybrid.NativeMapper
import com.velrotor.hybrid.R
import com.velrotor.hybrid.ScreenUtility
import com.velrotor.hybrid.applyDrawableColorTheme
import com.velrotor.hybrid.applyFontTheme
import com.velrotor.hybrid.module.ModuleFactory

class ExtendedActionsMenu(
    context: Context,
    lifecycle: Lifecycle,
    private val containedModuleId: String,
    private val ownerId: String,
    private val localLockIdentifier: String,
    private val menuTitle: String = "",
    private val showExitButton: Boolean = false,
    private val moduleToEdge: Boolean = false
) : BottomSheetDialogFragment(), ApplicationCoreModuleContainerUXInterface {
    private lateinit var dialogView: View
    private var containedModule: Module? = null
    /**
     * Stops a second show when moduleNeedsDisplay is called again.
     */
    private var willShow: Boolean = false
    private val factory = ModuleFactory(this, context, lifecycle)
    private var themeHelper: ThemeHelper? = null

    companion object {
        const val EXTENDED_ACTIONS_MODULE_NAME = "ExtendedActionsModule"
        const val TAG = "Modal"
    }

    /**
     * Set by show() and required to be non-null by moduleNeedsDisplay.
     */
    private var supportFragment: FragmentManager? = null

    override fun moduleNeedsDisplay(moduleId: String) {
        if (willShow) return
        willShow = true
        containedModule?.applyTheme()
        super.show(supportFragment!!, TAG)
    }

    private fun setupContainedModule() {
        // For a containedModuleId of "share", this reads configuration path
        // "share.ExtendedActionsModule.Id" to get the id of the module to embed. The module's type
        // is then looked up from that id.
        val moduleKey = "$containedModuleId.$EXTENDED_ACTIONS_MODULE_NAME.Id"
        val singleModuleId = Core.configurationCore.valueAtPath(moduleKey) as String? ?: ""
        val singleModuleType = Core.applicationCore.moduleType(singleModuleId)
        containedModule = factory.createAndAttach(singleModuleType, singleModuleId).apply {
            layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
            )
        }
    }

    /**
     * Overrides the normal show so that nothing is displayed yet; the listed theme keys are the
     * ones this dialog reads later.
     */
    override fun show(manager: FragmentManager, tag: String?) {
        supportFragment = manager
        Core.applicationCore.themeHelperFromNode(
            ownerId, listOf(
                ThemeColor.DIALOG_BACKGROUND.key,
                ThemePadding.DIALOG.key,
                ThemeFont.MENU_H3.key,
                ThemeColor.CONTENT_ELEMENT.key,
                ThemeColor.CONTENT_SECONDARY.key
            )
        ) { themeHelper ->
            this.themeHelper = themeHelper
            setupContainedModule()
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View {
        val root = inflater.inflate(R.layout.extended_actions_menu, container, false)
        dialogView = root
        val containedModuleContainer: FrameLayout =
            root.findViewById(R.id.extended_actions_module_holder)!!
        containedModuleContainer.addView(containedModule)
        // Reads the dialog's behavior, so the dialog must already be a BottomSheetDialog when
        // onCreateView runs.
        disableBuiltInBottomSheetAnimationBehaviour()
        // The tint is applied on show because it targets the parent of the sheet view inside the
        // dialog window. mutate() keeps the tint from changing other users of the same drawable.
        dialog?.setOnShowListener {
            val sheetView = dialogView.findViewById<FrameLayout>(R.id.extended_actions_sheet)
            val mainDialogView = sheetView!!.parent as View
            val themeColorString =
                themeHelper?.getThemeColor(ThemeColor.DIALOG_BACKGROUND)
            mainDialogView.background?.mutate()?.setTint(NativeMapper.getColor(themeColorString))
        }
        val constraintLayout =
            root.findViewById<ConstraintLayout>(R.id.extended_actions_dialog_content)
        // The theme's dialog padding, given in dp, becomes equal start and end margins in pixels.
        val margin =
            ScreenUtility.dpToPx(themeHelper!!.getThemeMargin(ThemePadding.DIALOG))
        (constraintLayout!!.layoutParams as ViewGroup.MarginLayoutParams).marginStart = margin
        (constraintLayout!!.layoutParams as ViewGroup.MarginLayoutParams).marginEnd = margin

        if (menuTitle.isNotBlank()) setupTitle(root)
        if (showExitButton) showCloseOption(root)
        return root
    }

    private fun showCloseOption(view: View) {
        // Posted to the main looper, so the button is set up after onCreateView has returned.
        Handler(Looper.getMainLooper()).post {
            val closeButton = view.findViewById<ImageButton>(R.id.extended_actions_close)
            closeButton!!.visibility = View.VISIBLE
            // With moduleToEdge, the button is made visible and clickable but gets no icon or tint
            // here. The title below likewise becomes visible without text or font theme.
            if (!moduleToEdge) {
                closeButton!!.setImageResource(NativeMapper.getIcon("cross"))
                (closeButton as ImageView).applyDrawableColorTheme(
                    themeHelper!!.getThemeColor(ThemeColor.CONTENT_ELEMENT)
                )
            }
            closeButton!!.setOnClickListener {
                this.dismiss()
            }
        }
    }

    private fun setupTitle(view: View) {
        val mainTitle: TextView = view.findViewById(R.id.extended_actions_title)!!
        mainTitle.visibility = View.VISIBLE
        if(!moduleToEdge){
            mainTitle.text = menuTitle
            val titleTheme: Map<String, String?> =
                themeHelper!!.getThemeFont(ThemeFont.MENU_H3, ThemeColor.CONTENT_SECONDARY)
            mainTitle.applyFontTheme(titleTheme)
        }
    }

    /**
     * This runs on every dismissal, including the close button, so the navigation lock is released
     * however the sheet is closed.
     */
    override fun onDismiss(dialog: DialogInterface) {
        containedModule?.detachModuleConfiguration()
        Core.log("Multiverse ExtendedActionsMenu $containedModuleId dismiss")
        Core.applicationCore.releaseLocalNavigationLock(localLockIdentifier)
        super.onDismiss(dialog)
    }

    private fun disableBuiltInBottomSheetAnimationBehaviour() {
        val standardBottomSheetBehavior: BottomSheetBehavior<FrameLayout> =
            (dialog as BottomSheetDialog).behavior
        // Turns off the corner shape animation that the behavior would otherwise run as the sheet
        // changes state.
        standardBottomSheetBehavior.disableShapeAnimations()
    }

    override fun defaultModuleSpacing() = TODO("Not yet implemented")

    override fun enclosingContainerId() = TODO("Not yet implemented")

    override fun moduleSpacing() = TODO("Not yet implemented")

    override fun scrollToModule(moduleId: String) = TODO("Not yet implemented")

    override fun scrollToTop() = TODO("Not yet implemented")
}
