/*
 * Mutable left and right page numbers, both zero by default, compared by value.
 */
package com.velrotor.hybrid.spread

data class Pages(
    @JvmField var leftPage: Int = 0,
    @JvmField var rightPage: Int = 0
)
