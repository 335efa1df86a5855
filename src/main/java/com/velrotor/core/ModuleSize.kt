/*
 * Holds a module's width and height, with fit defaulting to 0.
 */
package com.velrotor.core

data class ModuleSize(
    val width: Int,
    val height: Int,
    val fit: Float,
) {
    constructor(width: Int, height: Int) : this(width, height, 0f)
}
