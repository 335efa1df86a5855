/*
 * Renders one notification-history entry as a row with a title, an optional body, an optional
 * image and a timestamp whose wording depends on the entry's age. attached() builds a
 * NotificationCore.NotificationData from the module's "notificationData" map and fills the views
 * inside a task posted to the main looper. The same task wires the more button to remove the entry
 * and the row to open the notification's url. The image load started there is kept in `request`,
 * so shown() and hidden() can raise or lower its priority. applyTheme() styles the views with the
 * font and color keys that themeProperties() declares.
 */
package com.velrotor.hybrid.module.notifications

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.widget.AppCompatImageButton
import androidx.cardview.widget.CardView
import androidx.lifecycle.Lifecycle

import com.velrotor.core.ApplicationCoreModuleContainerUXInterface
import com.velrotor.core.Core
import com.velrotor.core.DateHelper
import com.velrotor.core.HttpCore
import com.velrotor.core.NotificationCore
import com.velrotor.core.util.ThemeColor
import com.velrotor.core.util.ThemeEnum
import com.velrotor.core.util.ThemeFont
import com.velrotor.hybrid.Module
import com.velrotor.hybrid.R
import com.velrotor.hybrid.applyFontTheme
import com.velrotor.hybrid.applyTintTheme
import com.velrotor.hybrid.ui.ImageHelper

class NotificationItemModule(
  container: ApplicationCoreModuleContainerUXInterface,
  moduleId: String,
  context: Context,
  lifecycle: Lifecycle?
) : Module(container, moduleId, context, lifecycle) {

  companion object {
    const val MODULE_TYPE = "NotificationItem"
  }

  /**
   * Stays null when the notification has no image URL; the safe calls in shown() and hidden() then
   * do nothing.
   */
  private var request: HttpCore.Request? = null

  private val view: View =
    View.inflate(context, R.layout.notification_item, this)

  private val imageHolder: CardView =
    view.findViewById(R.id.notification_image_holder)!!
  private val imageView: ImageView =
    view.findViewById(R.id.notification_image)!!
  private val titleView: TextView =
    view.findViewById(R.id.notification_title)!!
  private val subtitleView: TextView =
    view.findViewById(R.id.notification_subtitle)!!
  private val moreButton: AppCompatImageButton =
    view.findViewById(R.id.notification_button)!!
  private val timestampView: TextView =
    view.findViewById(R.id.notification_time)!!

  override fun defaultHeight() = 75

  override fun attached() {
    // Unit label appended after the minute count, used only in the 11 to 30 minute band below.
    val timePassedString = module.getPropertyString("minutesPassed")
    val notification = module.getMap("notificationData") as Map<String, String?>

    val notificationData = NotificationCore.NotificationData(notification)
    val notificationDate = DateHelper(notificationData.timeStamp)

    // View updates are queued on the main looper, so they can run after super.attached() has
    // already been called.
    Handler(Looper.getMainLooper()).post {
      titleView.text = notificationData.title

      // Measured in minutes when the posted task runs, not when attached() was called.
      val timePassed = DateHelper.timeDifferenceToNow(notificationDate, DateHelper.TimeDifferenceUnit.Minutes)

      notificationData.body?.let {
        subtitleView.text = it
        subtitleView.visibility = View.VISIBLE
      } ?: run {
        subtitleView.visibility = View.GONE
      }

      notificationData.imageUrl?.let {
        request = ImageHelper(it).loadIntoView(imageView)
        imageView.scaleType = ImageView.ScaleType.CENTER_CROP
        imageHolder.visibility = View.VISIBLE
      } ?: run {
        // INVISIBLE keeps the holder's layout space, unlike GONE, so rows with and without images
        // keep the same text position.
        imageHolder.visibility = View.INVISIBLE
      }

      // Worked example: 5 minutes shows JustNowString, 25 shows "25 " plus the minutesPassed
      // label, and 600 shows weekday and time. Past 4320 minutes (72 hours) the row shows day,
      // month and year; a negative difference from a future timestamp falls into the first band.
      if (timePassed <= 10) {
        val justNowString = module.getPropertyString("JustNowString")
        timestampView.text = justNowString
      } else if (timePassed <= 30) {
        timestampView.text = "$timePassed $timePassedString"
      } else if (timePassed <= 72 * 60) {
        timestampView.text = notificationDate.format("EEEE HH:mm")
      } else {
        timestampView.text = notificationDate.format("dd MM yyyy")
      }

      moreButton.setOnClickListener {
        // The entry is identified by this module's moduleId, not by any field of the notification
        // data.
        Core.notificationCore.deleteNotificationFromHistory(moduleId)
      }

      view.setOnClickListener {
        Core.notificationCore.navigateToNotificationUrl(notificationData.url)
      }
    }
    super.attached()
  }

  override fun themeProperties(): List<String> {
    // Each font is listed next to the color that applyTheme() pairs it with.
    return listOf<ThemeEnum>(
      ThemeFont.MENU_H3, ThemeColor.CONTENT_HEADER,
      ThemeFont.MENU_BODY, ThemeColor.CONTENT_SECONDARY,
      ThemeFont.MENU_DETAIL, ThemeColor.CONTENT_ELEMENT
    ).map { it.key }
  }

  override fun applyTheme() {
    super.applyTheme()
    titleView.applyFontTheme(module.getThemeFont(ThemeFont.MENU_H3, ThemeColor.CONTENT_HEADER))
    subtitleView.applyFontTheme(module.getThemeFont(ThemeFont.MENU_BODY, ThemeColor.CONTENT_SECONDARY))
    timestampView.applyFontTheme(module.getThemeFont(ThemeFont.MENU_DETAIL, ThemeColor.CONTENT_ELEMENT))
    moreButton.applyTintTheme(module.getThemeColor(ThemeColor.CONTENT_HEADER))
  }

  override fun shown() {
    // Rows on screen get their image loaded first; hidden() lowers the priority again.
    request?.priority = HttpCore.Priority.HIGH
  }

  override fun hidden() {
    request?.priority = HttpCore.Priority.LOW
  }
}
