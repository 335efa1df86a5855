package com.velrotor.core.util

import kotlinx.datetime.Clock
import kotlinx.datetime.Instant
import kotlinx.datetime.LocalDateTime
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toInstant
import kotlinx.datetime.toLocalDateTime

object TimeUtil {
    /**
     * Server times are Copenhagen wall-clock, so the UTC offset follows daylight saving:
     * 2022-05-13 13:48:36 is 11:48:36 UTC.
     */
    private val serverTimeZone = TimeZone.of("Europe/Copenhagen")

    /**
     * Converts server date time string (fx. 2022-05-13 13:48:36) to epoch seconds in UTC time zone.
     */
    fun serverDateTimeToEpochSeconds(serverDateTime: String): Long = LocalDateTime.parse(serverDateTime.replace(" ", "T")).toInstant(serverTimeZone).epochSeconds

    /**
     * Converts epoch seconds in UTC time zone to server date time format (fx. 2022-05-13 13:48:36).
     */
    fun epochSecondsToServerDateTime(epochSeconds: Long): String = Instant.fromEpochSeconds(epochSeconds).toLocalDateTime(serverTimeZone).toString().replace("T", " ")

    /**
     * Uses the device zone rather than the server zone, so the result depends on the device.
     */
    fun epochSecondsToSystemDefaultLocalTime(epochSeconds: Long): LocalDateTime = Instant.fromEpochSeconds(epochSeconds).toLocalDateTime(TimeZone.currentSystemDefault())

    fun nowEpochSeconds(): Long = Clock.System.now().epochSeconds

    fun nowEpochMilliSeconds(): Long = Clock.System.now().toEpochMilliseconds()

    fun nowInstant() = Clock.System.now()
}
