/*
 * Shows a dismissible message card whose visibility follows the "showMessage" value in this
 * module's configuration. attached() fills the icon, title and subtitle, stores the system
 * push-permission state as the "isPushEnabled" global preference, and sets up three subscriptions.
 * A change to the dismissal flag in RuntimeState or to isPushEnabled in GlobalUserPreferences goes
 * to updateShowMessageValue(), which writes showMessage back into this module's configuration.
 * That write triggers updateModuleVisibility(), and the container then asks needsDisplay() for the
 * new value. Tapping close therefore hides the card only indirectly: dismissNotification() writes
 * the flag, and the subscription chain does the rest.
 */
package com.velrotor.hybrid.module.notifications

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.widget.AppCompatImageButton
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.app.NotificationManagerCompat
import androidx.lifecycle.Lifecycle

import com.velrotor.core.ApplicationCoreModuleContainerUXInterface
import com.velrotor.core.ConfigurationHelper
import com.velrotor.core.Core
import com.velrotor.core.util.ThemeColor
import com.velrotor.core.util.ThemeEnum
import com.velrotor.core.util.ThemeFont
import com.velrotor.hybrid.Module
import com.velrotor.hybrid.NativeMapper
import com.velrotor.hybrid.R
import com.velrotor.hybrid.applyBackgroundTheme
import com.velrotor.hybrid.applyFontTheme
import com.velrotor.hybrid.applyTintTheme

class NotificationMessageModule(
  container: ApplicationCoreModuleContainerUXInterface,
  moduleId: String,
  context: Context,
  lifecycle: Lifecycle?
) : Module(container, moduleId, context, lifecycle) {

  companion object {
    const val MODULE_TYPE = "NotificationsMessage"
  }

  /**
   * Written true by the close button, and reset to false whenever push is reported enabled.
   */
  private val dismissConfigName = "isNotificationMessageDismissed"

  private val view: View =
    View.inflate(context, R.layout.notification_message, this)

  private val messageView: ConstraintLayout =
    view.findViewById(R.id.message_background)!!
  private val iconView: ImageView =
    view.findViewById(R.id.notification_message_icon)!!
  private val titleView: TextView =
    view.findViewById(R.id.notification_message_title)!!
  private val subtitleView: TextView =
    view.findViewById(R.id.notification_message_subtitle)!!
  private val notificationMarkerView: FrameLayout =
    view.findViewById(R.id.notification_message_highlight_marker)!!
  private val closeButton: AppCompatImageButton =
    view.findViewById(R.id.notification_message_close_button)!!

  override fun attached() {

    closeButton.setOnClickListener {
      dismissNotification()
    }
    val icon = module.getPropertyString("icon")
    // A missing title falls back to "missing title"; a null subtitle hides the subtitle line
    // entirely.
    val title = module.getPropertyString("title", "missing title")
    val subTitle = module.getPropertyStringOrNull("subTitle")
    Handler(Looper.getMainLooper()).post {
      iconView.setImageResource(NativeMapper.getIcon(icon))
      titleView.text = title

      subTitle?.let {
        subtitleView.text = subTitle
        subtitleView.visibility = View.VISIBLE
      } ?: run {
        subtitleView.visibility = View.GONE
      }
    }

    view.setOnClickListener {
      // Only the first destination is used; if there is none, the tap only logs a warning.
      module.getNavigation("Navigation").destinations.firstOrNull()?.let {
        Core.applicationCore.navigateTo(it.target)
      } ?: run {
        Core.log("Warning: module with id: $moduleId, does not have expected destination setup")
      }
    }

    // Refreshed on every attach, so a permission change made in system settings is picked up the
    // next time the module attaches.
    val isPushEnabled = NotificationManagerCompat.from(context).areNotificationsEnabled()
    Core.applicationCore.writeGlobalPreference("isPushEnabled", isPushEnabled)

    // Both node subscriptions share one handler, which tells them apart by the property names it
    // receives.
    subscribeToNode("RuntimeState", listOf(dismissConfigName), ::updateShowMessageValue)
    subscribeToNode("GlobalUserPreferences", listOf("isPushEnabled"), ::updateShowMessageValue)
    // Subscribing to its own showMessage closes the loop, so each write from
    // updateShowModuleValue() reaches the container.
    subscribeToProperty("showMessage", ::updateModuleVisibility)
  }

  // Updates the showMessage value from push permission and dismissal changes
  internal fun updateShowMessageValue(nodeId: String, properties: List<String>, result: ConfigurationHelper) {
    // With push enabled, the dismissed flag is cleared and the message hidden. Any other value,
    // including a missing one, shows the message directly.
    if (properties.contains("isPushEnabled")) {
      // Compared as a string: a stored true reads as "true", while false or a missing value shows
      // the message.
      val isPushEnabled = result.getPropertyString("isPushEnabled")
      if (isPushEnabled == "true") {
        Core.applicationCore.writeRuntimeStateValue(dismissConfigName, false)
        updateShowModuleValue(false)
      } else {
        updateShowModuleValue(true)
      }
    }
    if (properties.contains(dismissConfigName)) {
      // Dismissal only changes showMessage while push is not enabled.
      if (Core.applicationCore.readGlobalPreference("isPushEnabled") != true) {
        // Example: a dismissed flag of true writes showMessage false, which hides the card.
        updateShowModuleValue(!result.getPropertyBoolean(dismissConfigName))
      }
    }
  }

  override fun needsDisplay(): Boolean {
    // Read by the container after updateModuleVisibility() calls moduleNeedsDisplay().
    return module.getPropertyBoolean("showMessage")
  }

  // to inform module container component that module visibility has changed
  // return values from needsDisplay() will be used
  internal fun updateModuleVisibility(properties: List<String>, result: ConfigurationHelper) {
    // The arguments are ignored; the container only needs to know which module to re-evaluate.
    container.moduleNeedsDisplay(moduleId)
  }

  private fun updateShowModuleValue(showMessage: Boolean) {
    // Writing to this module's own configuration id is what fires the showMessage subscription set
    // in attached().
    Core.configurationCore.updateConfigurationAtId(
      moduleId,
      mapOf("showMessage" to showMessage)
    )
  }

  private fun isPushDisabled(): Boolean {

    return false
  }

  private fun dismissNotification() {
    // Only records the flag; the RuntimeState subscription turns it into showMessage false,
    // provided push is not enabled.
    Core.applicationCore.writeRuntimeStateValue(dismissConfigName, true)
  }

  override fun themeProperties(): List<String> {
    return listOf<ThemeEnum>(
      ThemeColor.CONTENT_ELEMENT, ThemeFont.MENU_H3,
      ThemeColor.CONTENT_HEADER, ThemeFont.MENU_BODY,
      ThemeColor.CONTENT_SECONDARY, ThemeColor.BRAND_PRIMARY,
      ThemeColor.CARD_BACKGROUND
    ).map { it.key }
  }

  override fun applyTheme() {
    super.applyTheme()
    // The same color tints both the icon and the close button.
    val surfaceColor = module.getThemeColor(ThemeColor.CONTENT_ELEMENT)
    iconView.applyTintTheme(surfaceColor)
    closeButton.applyTintTheme(surfaceColor)

    // Unlike the other theme calls, which run immediately, the card background is set in a task
    // queued on the main looper.
    Handler(Looper.getMainLooper()).post {
      messageView.setBackgroundColor(
        NativeMapper.getColor(module.getThemeColor(ThemeColor.CARD_BACKGROUND))
      )
    }
    titleView.applyFontTheme(module.getThemeFont(ThemeFont.MENU_H3, ThemeColor.CONTENT_HEADER))
    subtitleView.applyFontTheme(module.getThemeFont(ThemeFont.MENU_BODY, ThemeColor.CONTENT_SECONDARY))
    notificationMarkerView.applyBackgroundTheme(module.getThemeColor(ThemeColor.BRAND_PRIMARY))
  }
}
