/*
 * Returns the JVM's current default locale each time it is invoked.
 */
package com.velrotor.hybrid.articlecontentview

import java.util.Locale

internal object DefaultLocaleProvider : Function0<Locale> {
    override fun invoke(): Locale {
        return Locale.getDefault()
    }
}
