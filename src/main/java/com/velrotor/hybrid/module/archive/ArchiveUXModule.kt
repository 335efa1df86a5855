/*
 * A date selector for an archive node. It reads archiveNodeId from the module configuration and
 * subscribes to that node's titles, and any change there resets the selection to today. The first
 * navigation destination styles the date row and sends taps to navigateTo, which opens a
 * MaterialDatePicker limited to the span from the configured start date to today. Confirming a
 * pick stores it in previousDate, flags hasSelection on the node, writes selectedDate as
 * yyyy-MM-dd and shows the long form in the label. previousDate and now are shared between the
 * picker listener and resetSelection.
 */
package com.velrotor.hybrid.module.archive

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.text.format.DateFormat
import android.view.View
import android.widget.ImageButton
import android.widget.TextView
import androidx.annotation.VisibleForTesting
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.Lifecycle
import com.google.android.material.datepicker.CalendarConstraints
import com.google.android.material.datepicker.CompositeDateValidator
import com.google.android.material.datepicker.DateValidatorPointBackward
import com.google.android.material.datepicker.DateValidatorPointForward
import com.google.android.material.datepicker.MaterialDatePicker
import com.velrotor.core.ApplicationCoreModuleContainerUXInterface
import com.velrotor.core.Core
import com.velrotor.core.DateHelper
import com.velrotor.core.util.ThemeFont
import com.velrotor.hybrid.Module
import com.velrotor.hybrid.MultiverseActivity
import com.velrotor.hybrid.NativeMapper
import com.velrotor.hybrid.R
import com.velrotor.hybrid.applyFontColor
import com.velrotor.hybrid.applyFontTheme
import com.velrotor.hybrid.ui.WrapViewInConfiguration
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.TimeZone

class ArchiveUXModule(
    container: ApplicationCoreModuleContainerUXInterface,
    moduleId: String,
    context: Context,
    lifecycle: Lifecycle?
) : Module(container, moduleId, context, lifecycle) {

    /**
     * DATE_PATTERN is the stored format of selectedDate, and archiveKioskDate is the display
     * format: full weekday, day number with a period, full month name and four-digit year.
     */
    companion object {
        const val MODULE_TYPE = "ArchiveUX"
        const val DATE_PATTERN = "yyyy-MM-dd"
        const val DATE_DAY_PATTERN = "dd"
        const val DATE_MONTH_PATTERN = "MM"
        const val DATE_YEAR_PATTERN = "yyyy"
        const val archiveKioskDate = "EEEE d. MMMM yyyy"
    }

    private val moduleContext = context
    /**
     * Inflating with this module as root attaches the layout to it, so every later findViewById
     * searches the module's own tree.
     */
    private val view: View = View.inflate(context, R.layout.archive_ux_module, this)
    @VisibleForTesting
    internal val datePickerElement: ConstraintLayout = view.findViewById(R.id.from_date)!!
    private val dateLabel: TextView = datePickerElement.findViewById(R.id.current_date_label)!!
    private val revertButton: ImageButton = view.findViewById(R.id.revert_button)!!

    /**
     * Stays null until attached finds it; later methods use !! on it, so they must only run after
     * a successful attach.
     */
    private var archiveNodeId: String? = null

    /**
     * Set at construction and on each confirmed pick; resetSelection copies it into previousDate,
     * so the next picker preselects the day of the last confirmation, or of construction if there
     * was none.
     */
    private var now: Long = System.currentTimeMillis()
    /**
     * Zero means the picker opens with nothing preselected.
     */
    private var previousDate: Long = 0

    override fun themeProperties(): List<String> = listOf(ThemeFont.MENU_ITEM.key)

    override fun attached() {
        // The subscription is registered only when the id is present; every titles update on that
        // node calls resetSelection, which rewrites both the label and selectedDate.
        archiveNodeId = module.getPropertyStringOrNull("archiveNodeId")?.also {
            subscribeToNode(it, listOf("titles")) { _, _, _ ->
                resetSelection()
            }
        }

        // Returning here also skips super.attached(), so base attach work does not run for a
        // misconfigured module.
        if (archiveNodeId == null) {
            Core.errorLog("ArchiveUXModule is missing archiveNodeId in configuration")
            return
        }

        // Only the first destination is used; with no destinations the row gets no styling and no
        // click handler.
        module.getNavigation().destinations.firstOrNull()?.let { destination ->
            val datePickerWrapView = WrapViewInConfiguration(datePickerElement, destination, lifecycle)
            datePickerWrapView.setCustomUpdateState {
                val icon = datePickerWrapView.view.findViewById<ImageButton>(R.id.date_picker_button)
                datePickerWrapView.view.findViewById<TextView>(R.id.date_label)!!.text = it.text
                icon!!.setImageResource(NativeMapper.getIcon(it.icon))
                // ShadowHeight must arrive as a Long; any other non-null type fails the cast. When
                // it is missing, elevation is 0.
                datePickerElement.elevation = (it.extras["ShadowHeight"] as Long? ?: 0).toFloat()
                // mutate() gives this view its own drawable state, so the tint does not spread to
                // other users of the same icon resource.
                icon!!.drawable.mutate().let { drawable -> drawable.setTint(NativeMapper.getColor(it.color)) }
                (it.extras["BackgroundColor"] as String? ?: "Transparent").let { bgColor ->
                    datePickerElement.background.mutate().setTint(NativeMapper.getColor(bgColor))
                }
                (it.extras["TextColor"] as String? ?: "").let { textColor ->
                    val label = datePickerElement.findViewById<TextView>(R.id.current_date_label)
                    label!!.applyFontTheme(module.getThemeFont(ThemeFont.MENU_ITEM.key, textColor))
                    label!!.applyFontColor(textColor)
                }
            }
            // The destination target goes to navigateTo, and only "openDatePicker" does anything
            // there.
            datePickerElement.setOnClickListener {
                navigateTo(destination.target)
            }
        }
        super.attached()
    }

    override fun applyTheme() {
        super.applyTheme()
    }

    /**
     * Any other path is ignored. The start bound comes from the "start" property, with a built-in
     * default when it is absent.
     */
    override fun navigateTo(localPath: String) {
        when (localPath) {
            "openDatePicker" -> {
                getToday().let { today ->
                    showDatePickerDialog(module.getPropertyString("start", "1999-01-01"), today)
                }
            }
        }
    }

    private fun resetSelection() {
        previousDate = now
        updateSelectedDate(getToday())
    }

    /**
     * Formats in the device's default time zone, while updateSelectedDate(Long) formats in UTC.
     */
    private fun getToday() : String {
        val calendar = Calendar.getInstance()
        calendar.timeInMillis = System.currentTimeMillis()
        return DateFormat.format(DATE_PATTERN, calendar).toString()
    }

    private fun setDateFromString(date : String) : String {
        return DateHelper(date).format(archiveKioskDate)
    }

    private fun showDatePickerDialog(start: String, end: String) {
        val materialDateBuilder: MaterialDatePicker.Builder<Long> = MaterialDatePicker.Builder.datePicker()
        val builder = CalendarConstraints.Builder()
        // Create the constraints.
        val startCalendar = Calendar.getInstance()
        val endCalendar = Calendar.getInstance()

        // Give the calendar something to display
        // when it opens.
        materialDateBuilder.setTitleText(setDateFromString(end))
        // Calendar.set keeps the current time of day from getInstance, so both bounds carry the
        // clock time in the local zone. If parsing fails, the helpers give year 0, month -1 and
        // day 0.
        startCalendar.set(getYear(start), getMonth(start), getDay(start))
        endCalendar.set(getYear(end), getMonth(end), getDay(end))

        builder.setStart(startCalendar.timeInMillis)
        builder.setEnd(endCalendar.timeInMillis)

        // Both validators must pass: days before the start moment and days after today are
        // disabled.
        builder.setValidator(CompositeDateValidator.allOf(listOf(
            DateValidatorPointForward.from(startCalendar.timeInMillis),
            DateValidatorPointBackward.now()
        )))

        materialDateBuilder.setCalendarConstraints(builder.build())


        if (previousDate != 0L) {
            materialDateBuilder.setSelection(previousDate)
        }

        val picker = materialDateBuilder.build()
        // The cast requires the module's context to be a MultiverseActivity and throws for any
        // other context.
        picker.show((moduleContext as MultiverseActivity).supportFragmentManager, "DatePicker")

        // Now handle the positive button click from the dialog
        picker.addOnPositiveButtonClickListener {
            // MaterialDatePicker reports the chosen day as UTC-midnight millis.
            previousDate = it
            now = System.currentTimeMillis()
            // hasSelection is written before updateSelectedDate writes selectedDate.
            Core.configurationCore.updateConfigurationAtId(archiveNodeId!!, mapOf("hasSelection" to "true"))
            updateSelectedDate(it)
        }
    }

    /**
     * Parses with the yyyy-MM-dd pattern and reformats only the year field; a ParseException is
     * printed and 0 is returned.
     */
    private fun getYear(input: String): Int {
        var output = 0
        try {
            val dateInputFormat = SimpleDateFormat("yyyy-MM-dd")
            val dateOutputFormat = SimpleDateFormat(DATE_YEAR_PATTERN).format(dateInputFormat.parse(input))
            output = dateOutputFormat.toInt()
        } catch (e: ParseException) {
            e.printStackTrace()
        }

        return output
    }

    // Calendar months are zero-based
    private fun getMonth(input: String): Int {
        // For example, "03" becomes 3 and is returned as 2. A parse failure returns -1.
        var output = 0
        try {
            val dateInputFormat = SimpleDateFormat("yyyy-MM-dd")
            val dateOutputFormat = SimpleDateFormat(DATE_MONTH_PATTERN).format(dateInputFormat.parse(input))
            output = dateOutputFormat.toInt()
        } catch (e: ParseException) {
            e.printStackTrace()
        }

        return output -1
    }

    /**
     * Same parse-and-reformat approach for the day of month; a parse failure returns 0.
     */
    private fun getDay(input: String): Int {
        var output = 0
        try {
            val dateInputFormat = SimpleDateFormat("yyyy-MM-dd")
            val dateOutputFormat = SimpleDateFormat(DATE_DAY_PATTERN).format(dateInputFormat.parse(input))
            output = dateOutputFormat.toInt()
        } catch (e: ParseException) {
            e.printStackTrace()
        }

        return output
    }

    //user interface
    private fun updateSelectedDate(date: Long) {
        // UTC formatting maps the picker's UTC-midnight millis back to the chosen day. Formatting
        // in a zone west of UTC, such as UTC-5, would yield the evening of the previous day.
        updateSelectedDate(dateFormat(DATE_PATTERN, defaultLocale) { timeZone = TimeZone.getTimeZone("UTC") }.format(date))
    }

    private fun updateSelectedDate(date: String) {
        // The label is only touched on the main thread, whichever thread calls this. The
        // configuration write below runs at once on the calling thread, before the posted label
        // change.
        Handler(Looper.getMainLooper()).post {
            dateLabel.text = setDateFromString(date)
        }
        Core.configurationCore.updateConfigurationAtId(archiveNodeId!!, mapOf("selectedDate" to date))
    }

    /**
     * Creates a new formatter on each call and lets the caller adjust it, for example its time
     * zone, before use.
     */
    private fun dateFormat(pattern: String, locale: Locale, block: SimpleDateFormat.() -> Unit = {}): SimpleDateFormat {
        return SimpleDateFormat(pattern, locale).apply(block)
    }

    private fun calendar(block: Calendar.() -> Unit = {}): Calendar {
        return Calendar.getInstance().apply(block)
    }

    private val defaultLocale: Locale by lazy {
        Locale.getDefault()
    }

    private val serverTimeZone: TimeZone = TimeZone.getTimeZone("Europe/Copenhagen")

    @Suppress("SameParameterValue")
    private fun convertYYYYMMDD2Format(date: String, format: String, locale: Locale = defaultLocale): String {
        return dateFormat(format, locale) {
            timeZone = serverTimeZone
        }.format(convertYYYYMMDD2Date(date).time)
    }


    private fun convertYYYYMMDD2Date(dateString: String): Calendar {
        // Unlike getYear and the other field helpers, a bad date string here makes parse throw
        // ParseException to the caller.
        val inputFormat = dateFormat("yyyy-MM-dd", defaultLocale) { timeZone = serverTimeZone }
        return calendar {
            timeZone = serverTimeZone
            time = inputFormat.parse(dateString)
        }
    }
}
