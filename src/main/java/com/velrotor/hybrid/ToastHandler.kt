/*
 * Shows queued toasts as custom-styled Material snackbars. presentNextToast records the node id
 * and pops the next toast from the toast core, and presentToast builds and shows a snackbar for
 * it, keeping it in activeSnackBar so a lifecycle pause can dismiss it. buildToast puts a custom
 * view into a snackbar whose built-in text and action are hidden, and binds content through
 * WrapViewInConfiguration state updates. The view stays hidden until applyTheme fetches theme
 * values for the presenting node and posts the styling to the main thread. Dismissing any toast
 * asks the application core to navigate to a fixed presentToast route.
 */
package com.velrotor.hybrid

import android.content.Context
import android.graphics.Color
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.TextView

import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner

import com.google.android.material.snackbar.BaseTransientBottomBar
import com.google.android.material.snackbar.Snackbar
import com.velrotor.core.Core
import com.velrotor.core.ThemeHelper
import com.velrotor.core.ToastInfo
import com.velrotor.core.ToastInfoType
import com.velrotor.core.util.ThemeColor
import com.velrotor.core.util.ThemeFont
import com.velrotor.hybrid.ui.WrapViewInConfiguration

public class ToastHandler(val lifecycle: Lifecycle?) {
    /**
     * Snackbar last handed to show; cleared when showing fails or no toast is given, so the pause
     * observer only dismisses a live one.
     */
    private var activeSnackBar: Snackbar? = null

    /**
     * Set by presentNextToast before popping, so buildToast can theme against this node; null
     * falls back to "Root".
     */
    var presentingNodeId: String? = null

    init {
        // Registered only when a lifecycle is supplied; with a null lifecycle, pausing does not
        // dismiss the toast.
        lifecycle?.addObserver(
            object : DefaultLifecycleObserver {
                override fun onPause(owner: LifecycleOwner) {
                    // When the owner is paused, get rid of the active snack bar.
                    activeSnackBar?.dismiss()
                    super.onPause(owner)
                }
            }
        )
    }

    companion object {
        const val INFO = "info"
        const val WARNING = "warning"
        const val ALERT = "alert"
    }

    public fun presentNextToast(nodeId: String, context: Context, view: View) {
        presentingNodeId = nodeId
        // A null toast from the core shows nothing and leaves activeSnackBar as it was.
        Core.toastCore.popNextToast { toastInfo ->
            if (toastInfo != null) {
                presentToast(toastInfo, context, view)
            }
        }
    }

    private fun presentToast(toastInfo: ToastInfo?, context: Context, view: View) {
        if (toastInfo != null) {
            val snackbar = buildToast(toastInfo, context, view)
            activeSnackBar = snackbar
            // An IllegalArgumentException from show is logged, and the field is cleared so a later
            // pause does not dismiss a snackbar that never appeared.
            try {
                activeSnackBar!!.show()
            } catch (ex: IllegalArgumentException) {
                Core.errorLog("ERROR: snackbar could not show, likely due to missing coordinatorLayout in container")
                activeSnackBar = null
            }
        } else {
            activeSnackBar = null
        }
    }

    private fun buildToast(toastInfo: ToastInfo, context: Context, view: View): Snackbar {
        val viewHolder = SnackBarViewHolder(context)
        val snackBar = createBaseSnackBar(context, view, viewHolder, toastInfo.duration)

        // Each state update rewrites the header and description, which is collapsed with GONE when
        // empty. It shows the icon only for a non-empty icon name and rewires the click listeners.
        WrapViewInConfiguration(viewHolder.rootView, toastInfo.destination, lifecycle).setCustomUpdateState { state ->

            viewHolder.headerView.text = state.text

            val description = state.extras["description"] as String?

            if (description.isNullOrEmpty()) {
                viewHolder.descriptionView.visibility = View.GONE
            } else {
                viewHolder.descriptionView.text = description
                viewHolder.descriptionView.visibility = View.VISIBLE
            }

            val icon = state.icon

            if (icon.isNullOrEmpty().not()) {
                viewHolder.iconView.setImageResource(NativeMapper.getIcon(state.icon))
                viewHolder.iconView.visibility = View.VISIBLE
            }

            // The background is only tappable when there is a target; a tap navigates there and
            // then dismisses the toast.
            if (toastInfo.destination.target.isNotEmpty()) {
                viewHolder.background.setOnClickListener {
                    Core.notificationCore.navigateToNotificationUrl(
                        toastInfo.destination.target
                    )
                    snackBar.dismiss()
                }
            }

            viewHolder.buttonView.setOnClickListener {
                snackBar.dismiss()
            }
        }
        // Kept hidden so the unstyled view never flashes; applyTheme makes it visible after colors
        // and fonts are applied.
        viewHolder.rootView.visibility = View.GONE
        applyTheme(viewHolder, presentingNodeId ?: "Root", toastInfo.toastInfoType)
        return snackBar
    }

    private fun createBaseSnackBar(
        context: Context,
        view: View,
        customSnackView: SnackBarViewHolder,
        duration: Int = Snackbar.LENGTH_SHORT
    ): Snackbar {
        val snackBar: Snackbar = Snackbar.make(
            context,
            view,
            "",
            duration
        ).addCallback(object : BaseTransientBottomBar.BaseCallback<Snackbar>() {
            // This override only calls the default behaviour.
            override fun onShown(transientBottomBar: Snackbar?) {
                super.onShown(transientBottomBar)
            }

            override fun onDismissed(transientBottomBar: Snackbar?, event: Int) {
                // Runs for every dismissal cause, such as timeout, swipe, a tap on the button or
                // background, or a pause.
                Core.applicationCore.navigateTo("Application:presentToast()")
                super.onDismissed(transientBottomBar, event)
            }
        })

        // The built-in message and action views are made invisible, and the background is
        // transparent with zero padding, so only the custom view inserted at index 0 is seen.
        snackBar.view.findViewById<TextView>(R.id.snackbar_text)!!.visibility = View.INVISIBLE
        snackBar.view.findViewById<TextView>(R.id.snackbar_action)!!.visibility = View.INVISIBLE
        snackBar.view.setBackgroundColor(Color.TRANSPARENT)
        var snackbarLayout: Snackbar.SnackbarLayout = snackBar.view as Snackbar.SnackbarLayout
        snackbarLayout.setPadding(0, 0, 0, 0)
        snackBar.animationMode = BaseTransientBottomBar.ANIMATION_MODE_FADE
        snackbarLayout.addView(customSnackView.rootView, 0)
        return snackBar
    }

    private fun applyTheme(
        viewHolder: SnackBarViewHolder,
        containerId: String,
        style: ToastInfoType,
    ) {

        // These keys are passed so the helper resolves every color and font that is read below,
        // including the per-type icon and button colors.
        val requiredThemeValues = listOf(
            ThemeColor.SNACKBAR_BACKGROUND,
            ThemeFont.SNACKBAR_HEADER,
            ThemeColor.SNACKBAR_HEADER,
            ThemeFont.SNACKBAR_DETAILS,
            ThemeColor.SNACKBAR_DETAILS,
            ThemeColor.BRAND_PRIMARY,
            ThemeColor.BRAND_QUINARY,
            ThemeColor.ERROR_PRIMARY,
            ThemeColor.ERROR_SECONDARY

        ).map {
            it.key
        }

        Core.applicationCore.themeHelperFromNode(
            containerId,
            requiredThemeValues
        ) { themeHelper ->
            val handler = Handler(Looper.getMainLooper())
            // Posting to the main looper keeps view changes on the UI thread, whichever thread the
            // theme callback runs on.
            handler.post {
                viewHolder.let {
                    viewHolder.background.applyBackgroundTheme(
                        themeHelper.getThemeColor(ThemeColor.SNACKBAR_BACKGROUND)
                    )
                    viewHolder.headerView.applyFontTheme(
                        themeHelper.getThemeFont(ThemeFont.SNACKBAR_HEADER, ThemeColor.SNACKBAR_HEADER)
                    )
                    viewHolder.descriptionView.applyFontTheme(
                        themeHelper.getThemeFont(ThemeFont.SNACKBAR_DETAILS, ThemeColor.SNACKBAR_DETAILS)
                    )

                    // Types other than INFO, WARNING and ALERT keep the header and description
                    // styling but get no icon or button tint.
                    when (style) {
                        ToastInfoType.INFO -> {
                            applyInfoColors(viewHolder, themeHelper)
                        }
                        ToastInfoType.WARNING -> {
                            applyWarningColors(viewHolder, themeHelper)
                        }
                        ToastInfoType.ALERT -> {
                            applyAlertColors(viewHolder, themeHelper)
                        }
                        else -> {}
                    }
                    viewHolder.rootView.visibility = View.VISIBLE
                }
            }
        }
    }

    /**
     * Info uses the brand primary color for the icon and button tint and brand quinary for the
     * button background.
     */
    internal fun applyInfoColors(viewHolder: SnackBarViewHolder, themeHelper: ThemeHelper) {
        val iconColor = themeHelper.getThemeColor(ThemeColor.BRAND_PRIMARY)
        viewHolder.iconView.applyColorFilterTheme(
            iconColor
        )
        viewHolder.buttonView.applyColorFilterTheme(
            iconColor
        )
        val btnColor = themeHelper.getThemeColor(ThemeColor.BRAND_QUINARY)
        viewHolder.buttonView.applyBackgroundTheme(
            btnColor
        )
    }

    internal fun applyWarningColors(viewHolder: SnackBarViewHolder, themeHelper: ThemeHelper) {
        // Warnings reuse the alert styling, so both show the error primary and secondary colors.
        applyAlertColors(viewHolder, themeHelper)
    }

    /**
     * The icon and button are tinted with error primary, and the button background uses error
     * secondary.
     */
    internal fun applyAlertColors(viewHolder: SnackBarViewHolder, themeHelper: ThemeHelper) {
        val errorOrWarningPrimaryColor = themeHelper.getThemeColor(ThemeColor.ERROR_PRIMARY)
        viewHolder.iconView.applyColorFilterTheme(
            errorOrWarningPrimaryColor
        )
        viewHolder.buttonView.applyColorFilterTheme(
            errorOrWarningPrimaryColor
        )
        val errorOrWarningSecondaryColor = themeHelper.getThemeColor(ThemeColor.ERROR_SECONDARY)
        viewHolder.buttonView.applyBackgroundTheme(
            errorOrWarningSecondaryColor
        )
    }
}
