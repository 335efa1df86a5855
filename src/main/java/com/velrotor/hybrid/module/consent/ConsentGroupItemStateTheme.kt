/*
 * Holds the colors and header and subheader fonts for one consent group item state, with nullable
 * body and stroke pairs.
 */
package com.velrotor.hybrid.module.consent

data class ConsentGroupItemStateTheme(
    val iconColor: String?,
    val backgroundColors: BodyAndStroke,
    val switchTrackColors: BodyAndStroke,
    val switchThumbColor: String?,
    val headerFont: Map<String, String>,
    val subHeaderFont: Map<String, String>
) {

    data class BodyAndStroke(val body: String?, val stroke: String?)
}
