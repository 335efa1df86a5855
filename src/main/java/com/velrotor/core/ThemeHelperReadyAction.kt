/*
 * Turns a ready callback and a theme helper into a no-argument action that passes the helper to
 * the callback.
 */
package com.velrotor.core

internal class ThemeHelperReadyAction(private val ready: (ThemeHelper) -> Unit, private val themeHelper: ThemeHelper) : () -> Unit {
    override fun invoke() {
        ready(themeHelper)
    }
}
