/*
 * A Calendar configuration function that leaves the calendar unchanged.
 */
package com.velrotor.hybrid.articlecontentview

import java.util.Calendar

object CalendarInitializer : Function1<Calendar, kotlin.Unit> {
    override fun invoke(calendar: Calendar) {
        // No changes
    }
}
