/*
 * A SimpleDateFormat configuration function that leaves the format unchanged.
 */
package com.velrotor.hybrid.articlecontentview

import java.text.SimpleDateFormat

object DateFormatInitializer : Function1<SimpleDateFormat, kotlin.Unit> {
    override fun invoke(dateFormat: SimpleDateFormat) {
        // No changes
    }
}
