/*
 * Shows one module inside a Material alert dialog, with up to two action buttons that follow that
 * module's navigation entries. A caller's show() stores the FragmentManager and asks the core for
 * a theme helper for the owner node. Its callback creates the contained module, and the fragment
 * is only truly shown once moduleNeedsDisplay runs. onCreateView then fills the view inflated by
 * onCreateDialog with the module, buttons, margins and a height adjustment. dismiss and onCancel
 * both detach the module and release the "dialog" navigation lock taken on display.
 */
package com.velrotor.hybrid.dialogFragments

import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.MarginLayoutParams
import android.view.ViewTreeObserver
import android.widget.ScrollView
import androidx.appcompat.widget.AppCompatButton
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.velrotor.core.ApplicationCoreModuleContainerUXInterface
import com.velrotor.core.Core
import com.velrotor.core.Navigation
import com.velrotor.core.ThemeHelper
import com.velrotor.core.util.ThemeColor
import com.velrotor.core.util.ThemeFont
import com.velrotor.core.util.ThemePadding
import com.velrotor.hybrid.Module
import com.velrotor.hybrid.R
import com.velrotor.hybrid.ScreenUtility
import com.velrotor.hybrid.applyBackgroundTheme
import com.velrotor.hybrid.applyFontTheme
import com.velrotor.hybrid.module.ModuleFactory

/**
 * When forcedDialog is true, touches outside the dialog do not cancel it; the context is used only
 * to build the module factory.
 */
class ModalDialog(
    private val ownerId: String,
    context: Context,
    private val containedModuleId: String,
    private val forcedDialog: Boolean = false
) : DialogFragment(), ApplicationCoreModuleContainerUXInterface{
    private var containedModule: Module? = null
    private lateinit var dialogView: View
    private var supportFragment: FragmentManager? = null
    private var themeHelper: ThemeHelper? = null
    /**
     * Built during construction, passing this dialog as the module container along with the
     * fragment's lifecycle.
     */
    private val factory: ModuleFactory = ModuleFactory(this, context, lifecycle)
    /**
     * Milliseconds to wait before the fragment is actually dismissed, read from the module on each
     * dismiss.
     */
    private var dismissDelay: Long = 0

    /**
     * Needs show() to have run first, because supportFragment is set only there and is unwrapped
     * with !! here.
     */
    override fun moduleNeedsDisplay(moduleId: String) {
        containedModule?.applyTheme()
        // This lock is released in both dismiss and onCancel.
        Core.applicationCore.tryLocalNavigationLock("dialog")
        super.show(supportFragment!!, "Modal")
    }

    private fun setupContainedModule() {
            val type = Core.applicationCore.moduleType(containedModuleId)
            val module = factory.createAndAttach(type, containedModuleId)
            // Full width with wrapped height, so the module's own height can be measured against
            // the space left in the dialog.
            module.layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
            this@ModalDialog.containedModule = module
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val builder = MaterialAlertDialogBuilder(requireActivity() as Context)
        val inflater = LayoutInflater.from(requireContext())
        // onCreateView returns this same view, so onCreateDialog must run before it, as
        // DialogFragment does.
        dialogView = inflater.inflate(R.layout.modal_dialog_layout, null, false)
        builder.setView(dialogView)
        return builder.create().apply {
            setCanceledOnTouchOutside(!forcedDialog)
        }
    }

    /**
     * Does not call super.show; the actual display is deferred to moduleNeedsDisplay, after the
     * theme helper has arrived and the module exists.
     */
    override fun show(manager: FragmentManager, tag: String?) {
        supportFragment = manager
        val app = Core.applicationCore
        app.themeHelperFromNode(ownerId, listOf(
            ThemeColor.BRAND_PRIMARY.key,
            ThemeColor.DIALOG_BACKGROUND.key,
            ThemePadding.DIALOG.key,
            ThemeFont.MENU_H3.key,
            ThemeColor.CONTENT_ELEMENT.key,
            ThemeColor.CONTENT_SECONDARY.key,
            ThemeFont.BUTTON_LARGE.key,
            ThemeColor.CONTENT_ELEMENT_ACCENT.key
        )) {
            themeHelper = it
            setupContainedModule()
        }
    }


    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val moduleHolder = dialogView.findViewById<ScrollView>(R.id.dialogue_module_holder)
        // Relies on the theme callback in show() having already created containedModule.
        moduleHolder!!.addView(containedModule)
        val buttonHolder = dialogView.findViewById<ConstraintLayout>(R.id.confirm_action_buttons)
        val positiveButton = buttonHolder!!.findViewById<AppCompatButton>(R.id.positive_action_button)
        val negativeButton = buttonHolder!!.findViewById<AppCompatButton>(R.id.negative_action_button)
        // The first "positiveAction" destination supplies the label and the navigation target;
        // with no destinations the button is GONE, and the negative button below follows the same
        // rule.
        containedModule!!.module.getNavigation("positiveAction").destinations.firstOrNull()
            ?.let { destination ->
                positiveButton!!.text =
                    destination.getState(Navigation.StateType.DEFAULT).text
                positiveButton!!.setOnClickListener {
                    Core.applicationCore.navigateTo(destination.target)
                }
                positiveButton!!.visibility = View.VISIBLE
            }
            ?: run {
                positiveButton!!.visibility = View.GONE
            }
        containedModule!!.module.getNavigation("negativeAction").destinations.firstOrNull()
            ?.let { destination ->
                negativeButton!!.text =
                    destination.getState(Navigation.StateType.DEFAULT).text
                negativeButton!!.setOnClickListener {
                    Core.applicationCore.navigateTo(destination.target)
                }
                negativeButton!!.visibility = View.VISIBLE
            }
            ?: run {
                negativeButton!!.visibility = View.GONE
            }
        // The theme margin is in dp and converted to pixels. It is applied to the outer sides
        // only, so there is no margin between the module area and the buttons.
        val margin = ScreenUtility.dpToPx(themeHelper!!.getThemeMargin(ThemePadding.DIALOG))
        (moduleHolder!!.layoutParams as MarginLayoutParams).marginStart = margin
        (moduleHolder!!.layoutParams as MarginLayoutParams).marginEnd = margin
        (moduleHolder!!.layoutParams as MarginLayoutParams).topMargin = margin
        (buttonHolder!!.layoutParams as MarginLayoutParams).marginStart = margin
        (buttonHolder!!.layoutParams as MarginLayoutParams).marginEnd = margin
        (buttonHolder!!.layoutParams as MarginLayoutParams).bottomMargin = margin
        // Once laid out, make the module area scroll if the module doesn't fit above the buttons
        moduleHolder!!.viewTreeObserver.addOnGlobalLayoutListener(object :
            ViewTreeObserver.OnGlobalLayoutListener {
            // Runs once and compares the module with the dialog height left after the buttons. For
            // example, with a dialog of 800px and buttons of 120px, 680px is free. A 900px module
            // makes the holder scroll at its own height minus 120. A 500px module sets the holder
            // to exactly 500px with no scrolling.
            override fun onGlobalLayout() {
                dialogView.viewTreeObserver.removeOnGlobalLayoutListener(this)
                val buttonHeight = buttonHolder!!.height
                val moduleHeight = moduleHolder!!.height
                val dialogHeight = dialogView.height - buttonHeight
                val totalHeightMinusPadding = moduleHeight - buttonHeight
                val layoutParam = moduleHolder!!.layoutParams
                if (dialogHeight < containedModule!!.height) {
                    moduleHolder!!.isScrollContainer = true
                    layoutParam.height = totalHeightMinusPadding
                } else {
                    moduleHolder!!.isScrollContainer = false
                    layoutParam.height = containedModule!!.height
                }
                moduleHolder!!.layoutParams = layoutParam
            }
        })
        // Called after the buttons are configured, so theming covers whichever of them are
        // visible.
        applyTheme()
        return dialogView
    }

    /**
     * Both buttons get the same brand-primary background and large button font. Null theme values
     * are passed through when the helper is absent.
     */
    private fun applyTheme() {
        dialogView.applyBackgroundTheme(themeHelper?.getThemeColor(ThemeColor.DIALOG_BACKGROUND))
        val accentColour = themeHelper?.getThemeColor(ThemeColor.BRAND_PRIMARY)
        val actionFont =
            themeHelper?.getThemeFont(ThemeFont.BUTTON_LARGE, ThemeColor.CONTENT_ELEMENT_ACCENT)
        val negativeButton: AppCompatButton = dialogView.findViewById(R.id.negative_action_button)!!
        negativeButton.applyBackgroundTheme(accentColour)
        negativeButton.applyFontTheme(actionFont)
        val positiveButton: AppCompatButton = dialogView.findViewById(R.id.positive_action_button)!!
        positiveButton.applyBackgroundTheme(accentColour)
        positiveButton.applyFontTheme(actionFont)
    }

    /**
     * The module is detached and the lock released at once, while removal of the fragment waits
     * for the delay. For example, navigationDelay 300 posts super.dismiss to the main thread 300ms
     * later, and 0 posts it straight away.
     */
    override fun dismiss() {
        // Uses !!, so dismiss expects the contained module to have been created.
        dismissDelay = containedModule!!.module.getPropertyInt("navigationDelay", 0).toLong()
        containedModule?.detachModuleConfiguration()
        Core.applicationCore.releaseLocalNavigationLock("dialog")
        Handler(Looper.getMainLooper()).postDelayed({
            super.dismiss()
        }, dismissDelay)
    }

    /**
     * Does the same cleanup as dismiss but without waiting for navigationDelay.
     */
    override fun onCancel(dialog: DialogInterface) {
        super.onCancel(dialog)
        containedModule?.detachModuleConfiguration()
        Core.applicationCore.releaseLocalNavigationLock("dialog")
    }

    override fun defaultModuleSpacing(): Int {
        TODO("Not yet implemented")
    }

    override fun enclosingContainerId(): String {
        TODO("Not yet implemented")
    }

    override fun moduleSpacing(): Int {
        TODO("Not yet implemented")
    }

    override fun scrollToModule(moduleId: String) {
        TODO("Not yet implemented")
    }

    override fun scrollToTop() {
        TODO("Not yet implemented")
    }
}
