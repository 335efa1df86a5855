/*
 * Holds one moment as an absolute `instant` plus its wall-clock view in the system zone
 * (`localDateTime`), built from epoch values or server date strings read in `serverTimeZone`.
 * `format` splits a pattern into tokens and hands each one to `outputElement`. That function
 * writes numbers or translated day and month names looked up through
 * `Core.applicationCore.translate`. `formatEmbedded` applies `format` to each bracketed pattern in
 * a text. The server-day helpers shift `instant` and render the result as a date in the server
 * zone.
 */
package com.velrotor.core

import kotlin.time.DurationUnit
import kotlin.time.toDuration
import kotlinx.datetime.Clock
import kotlinx.datetime.DateTimeUnit
import kotlinx.datetime.Instant
import kotlinx.datetime.LocalDateTime
import kotlinx.datetime.TimeZone
import kotlinx.datetime.isoDayNumber
import kotlinx.datetime.number
import kotlinx.datetime.todayIn
import kotlinx.datetime.toInstant
import kotlinx.datetime.toLocalDateTime
import kotlinx.datetime.until

class DateHelper {
    enum class EpochUnit {
        MilliSeconds,
        Seconds,
    }

    enum class TimeDifferenceUnit {
        Seconds,
        Minutes,
        Hours,
    }

    /**
     * Strings passed to the String constructor are read in this zone, and
     * `serverDatePlusDays`/`serverDateMinusDays` render in it, while `localDateTime` uses
     * `localTimeZone`.
     */
    val serverTimeZone: TimeZone = TimeZone.of("Europe/Copenhagen")
    val localTimeZone: TimeZone = TimeZone.currentSystemDefault()

    val instant: Instant
    val localDateTime: LocalDateTime

    /**
     * Passes today's system-zone date as "yyyy-MM-dd" text to the String constructor, which reads
     * it as midnight in `serverTimeZone`, so `instant` is that midnight rather than the current
     * time.
     */
    constructor() : this(Clock.System.now().toLocalDateTime(TimeZone.currentSystemDefault()).date.toString())

    /**
     * For example, 1_700_000_000 with `EpochUnit.Seconds` becomes 1_700_000_000_000 milliseconds.
     */
    constructor(epoch: Long, unit: EpochUnit = EpochUnit.MilliSeconds) {
        instant = when (unit) {
            EpochUnit.MilliSeconds -> epoch
            // Seconds are scaled to milliseconds. The moment is kept as an absolute instant.
            EpochUnit.Seconds -> epoch * 1000
        }.let { Instant.fromEpochMilliseconds(it) }
        localDateTime = instant.toLocalDateTime(localTimeZone)
    }

    constructor(serverDateTime: String) {

        // A 10-character value is treated as date-only and completed with "T00:00:00"; any other
        // value must parse as a full local date-time, otherwise `LocalDateTime.parse` throws.
        instant = if (serverDateTime.length == 10) {
            LocalDateTime.parse(serverDateTime + "T00:00:00").toInstant(serverTimeZone)
        } else {
            LocalDateTime.parse("${serverDateTime.substringBefore("T")}T${serverDateTime.substringAfter("T")}").toInstant(
                serverTimeZone)
        }
        localDateTime = instant.toLocalDateTime(localTimeZone)
        TimeZone.currentSystemDefault()
    }

    fun asEpochSeconds(): Long {
        return this.instant.epochSeconds
    }

    /**
     * `dayNumber` is the ISO day (1 = Monday … 7 = Sunday) and indexes the comma-split translation
     * at `dayNumber - 1`; an index outside the list is logged and yields an empty string.
     */
    private fun weekDay(dayNumber: Int): String {
        val list = readMappedDateValues(Core.applicationCore.translate("Monday,Tuesday,Wednesday,Thursday,Friday,Saturday,Sunday"))
        return if ((dayNumber - 1) in list.indices) {
            list[dayNumber - 1]
        } else {
            Core.errorLog("DateHelper missing translation for weekDay $dayNumber")
            ""
        }
    }

    private fun weekDayShorthand(dayNumber: Int): String {
        val list = readMappedDateValues(Core.applicationCore.translate("Mon,Tue,Wed,Thu,Fri,Sat,Sun"))
        return if ((dayNumber - 1) == (dayNumber - 1).coerceIn(0, list.lastIndex)) {
            list[dayNumber - 1]
        } else {
            Core.errorLog("DateHelper missing translation for weekDayShorthand $dayNumber")
            ""
        }
    }

    /**
     * `monthNumber` runs from 1 to 12, so January maps to index 0 of the split translation.
     */
    private fun month(monthNumber: Int): String {
        val list = readMappedDateValues(Core.applicationCore.translate("January,February,March,April,May,June,July,August,September,October,November,December"))
        return if ((monthNumber - 1) in list.indices) {
            list[monthNumber - 1]
        } else {
            Core.errorLog("DateHelper missing translation for month $monthNumber")
            ""
        }
    }

    private fun monthShorthand(monthNumber: Int): String {
        val list = readMappedDateValues(Core.applicationCore.translate("Jan,Feb,Mar,Apr,May,Jun,Jul,Aug,Sep,Oct,Nov,Dec"))
        return if ((monthNumber - 1) in list.indices) {
            list[monthNumber - 1]
        } else {
            Core.errorLog("DateHelper missing translation for monthShorthand $monthNumber")
            ""
        }
    }

    /**
     * A translation that is not a String gives an empty list, which makes every caller log and
     * return "".
     */
    private fun readMappedDateValues(dateValues: Any?): List<String> {
        return if (dateValues is String) {
            dateValues.split(",")
        } else {
            listOf()
        }

    }

    fun format(format: String): String {
        return format(format, localDateTime)
    }

    /**
     * Reads the pattern greedily, extending `buffer` while it still matches an entry of
     * `formatElements`. A character that cannot extend it flushes the buffer as a token and is
     * then copied literally. For "dd.MM", the '.' flushes "dd", '.' is copied, and "MM" is flushed
     * at the end. Adjacent tokens with no separator, such as "ddMM", therefore emit the day, a
     * literal "M" and then the month number.
     */
    fun format(format: String, dateTime: LocalDateTime) : String {
        val output = StringBuilder()
        val formatElements = listOf("y","yy","yyy","yyyy","M","MM","MMM","MMMM","c","cc","ccc","cccc","E","EE","EEE","EEEE","d","dd","h","hh","m","mm","s","ss")
        var buffer = ""
        for (index in format.indices)
        {
            val c = format[index]
            val temp = buffer + c

            if (!formatElements.contains(temp))
            {
                if (formatElements.contains(buffer)) {
                    outputElement(output, dateTime, this, buffer)
                }
                output.append(format[index])
                buffer = ""
            } else {
                buffer = temp
            }

        }
        // Flushes the last token; an empty buffer falls through to the else branch and appends
        // nothing.
        outputElement(output, dateTime, this, buffer)
        return output.toString()
    }

    /**
     * The lazy regex matches each shortest "[...]" span, formats its inner text against
     * `localDateTime` and replaces every occurrence of that span. For example, "at [hh:mm]"
     * becomes "at 09:05".
     */
    fun formatEmbedded(string: String): String {
        val r = Regex("\\[.*?]")
        var editedString = string
        r.findAll(string).forEach {
            val format = it.value.substring(1,it.value.length-1)
            val output = format(format)

            editedString = editedString.replace(it.value, output)
        }

        return editedString
    }

    /**
     * Counts whole units from this moment to `other`; the result is negative when `other` is
     * earlier.
     */
    fun timeDifferenceTo(other: DateHelper, unit: DateTimeUnit.TimeBased) : Long {
        return instant.until(other.instant, unit)
    }

    fun serverDatePlusDays(days: Int) : String {
        // Adds whole 24-hour durations to the instant, not calendar days, before taking the
        // server-zone date.
        val dt = instant.plus(days.toDuration(DurationUnit.DAYS))
        return this.format("yyyy-MM-dd", dt.toLocalDateTime(serverTimeZone))
    }

    fun serverDateMinusDays(days: Int) : String {
        val dt = instant.minus(days.toDuration(DurationUnit.DAYS))
        return this.format("yyyy-MM-dd", dt.toLocalDateTime(serverTimeZone))
    }

    companion object {
        fun epoch() : Long {
            return Clock.System.now().epochSeconds
        }

        fun today() : String {
            return Clock.System.todayIn(TimeZone.currentSystemDefault()).toString()
        }

        fun serverToday() : String {
            return Clock.System.todayIn(TimeZone.of("Europe/Copenhagen")).toString()
        }

        /**
         * Measures from `other` to now, so a moment in the past gives a positive count.
         */
        fun timeDifferenceToNow(other: DateHelper, unit: TimeDifferenceUnit) : Long {
            val sysUnit = when(unit) {
                TimeDifferenceUnit.Seconds -> DateTimeUnit.SECOND
                TimeDifferenceUnit.Minutes -> DateTimeUnit.MINUTE
                TimeDifferenceUnit.Hours -> DateTimeUnit.HOUR

            }
            return other.instant.until(Clock.System.now(), sysUnit)
        }

        /**
         * Single letters write unpadded numbers, doubled letters pad to two digits, and "y" and
         * "yyyy" both write the full year. "EEE"/"EEEE" and "MMM"/"MMMM" write translated names.
         * Any other token, such as "yy" or "cccc", is appended as its own text.
         */
        private fun outputElement(builder: StringBuilder, time: LocalDateTime, helper: DateHelper, s : String) {
            when(s) {
                "M" -> builder.append(time.month.number.toString())
                "d" -> builder.append(time.dayOfMonth.toString())
                "h" -> builder.append(time.hour.toString())
                "m" -> builder.append(time.minute.toString())
                "s" -> builder.append(time.second.toString())
                "y" -> builder.append(time.year)

                "MM" -> builder.append(zeroPadTwo(time.month.number.toString()))
                "dd" -> builder.append(zeroPadTwo(time.dayOfMonth.toString()))
                "hh" -> builder.append(zeroPadTwo(time.hour.toString()))
                "mm" -> builder.append(zeroPadTwo(time.minute.toString()))
                "ss" -> builder.append(zeroPadTwo(time.second.toString()))

                "EEE" -> builder.append(helper.weekDayShorthand(time.dayOfWeek.isoDayNumber))
                "MMM" -> builder.append(helper.monthShorthand(time.monthNumber))

                "EEEE" -> builder.append(helper.weekDay(time.dayOfWeek.isoDayNumber))
                "MMMM" -> builder.append(helper.month(time.monthNumber))

                "yyyy" -> builder.append(time.year)
                else -> {
                    builder.append(s)
                }
            }
        }

        private fun zeroPadFour(s: String): String {
            if (s.length == 1)
                return "000$s"
            if (s.length == 2)
                return "00$s"
            if (s.length == 3)
                return "0$s"
            return s
        }

        /**
         * Pads only a one-character value, so "7" becomes "07" and longer values pass through
         * unchanged.
         */
        private fun zeroPadTwo(s: String): String {
            if (s.length == 1)
                return "0$s"
            return s
        }
    }
}
