/*
 * Opens the archive from the first screen, picks yesterday's date in the Material date picker and
 * confirms it. It then checks that the issue dated yesterday is marked as selected in the
 * configuration and today's is not. Each step reads views under the activity's or the picker
 * dialog's decor view, so it waits on AppHost.runUntil before the next step looks.
 */
package com.velrotor.hybrid

import android.widget.AdapterView
import android.widget.TextView
import com.google.android.material.datepicker.MaterialDatePicker
import com.velrotor.core.Core
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.time.LocalDate
import java.time.ZoneId

@RunWith(RobolectricTestRunner::class)
@Config(application = ModularApplication::class)
class ArchiveDateTest {

    @Test
    fun pickingADateInTheArchiveMarksThatDatesIssue() {
        val multiverse = AppHost.launch()
        val root = multiverse.window.decorView
        val texts = { AppHost.visibleTexts(root) }
        assertTrue(AppHost.showsFirstScreen(multiverse))
        AppHost.click(root, "Archive")
        assertTrue(AppHost.runUntil(20) { "Choose a date" in texts() })
        // The stand-in dates demo/1002 a day before today, demo/1003 today.
        val today = LocalDate.now(ZoneId.of("Europe/Copenhagen"))
        val yesterday = today.minusDays(1)

        AppHost.click(root, "Choose a date")
        var picker: MaterialDatePicker<*>? = null
        // The fragment is looked up again on each poll because it is added under the tag
        // "DatePicker" only after the click; the wait ends once its dialog shows.
        assertTrue(AppHost.runUntil(10) { picker = multiverse.supportFragmentManager.findFragmentByTag("DatePicker") as MaterialDatePicker<*>?; picker?.dialog?.isShowing == true })
        val dialogRoot = picker!!.dialog!!.window!!.decorView
        // The picker opens on the current month. When today is the 1st of March, yesterday is the
        // 28th or 29th of February, one page back.
        if (yesterday.month != today.month) {
            AppHost.find(dialogRoot) { it.id == com.google.android.material.R.id.month_navigation_previous }!!.performClick()
            AppHost.runUntil(1) { false }
        }
        // Day cells are matched by their text and isShown, so a cell with the same number on a
        // page that is not shown is skipped.
        val day = AppHost.find(dialogRoot) { it is TextView && it.text == "${yesterday.dayOfMonth}" && it.isShown }!!
        val days = day.parent as AdapterView<*>
        // The click goes through the grid's AdapterView, so the picker's own item-click handling
        // selects the day.
        days.performItemClick(day, days.getPositionForView(day), 0)
        AppHost.find(dialogRoot) { it.id == com.google.android.material.R.id.confirm_button }!!.performClick()

        // The selection is set after confirm, so it is polled; today's issue is read once, after
        // yesterday's is marked.
        assertTrue(AppHost.runUntil(20) { Core.configurationCore.configurationWithID("aidemo1002")?.get("isSelected") == "true" })
        assertEquals("false", Core.configurationCore.configurationWithID("aidemo1003")?.get("isSelected"))
    }
}
