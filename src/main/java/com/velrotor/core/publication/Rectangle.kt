package com.velrotor.core.publication

/**
 * An axis-aligned box in section pixel space.
 */
data class Rectangle(
    val left: Int,
    val top: Int,
    val right: Int,
    val bottom: Int,
) {
    companion object {
        /**
         * The box around a contour string, a comma list of x,y pairs; null when the string holds
         * no whole pair.
         */
        fun boundingBoxFromPath(path: String): Rectangle? {
            val numbers = path.split(',').mapNotNull { it.trim().toDoubleOrNull()?.toInt() }
            val xs = numbers.filterIndexed { i, _ -> i % 2 == 0 }.take(numbers.size / 2)
            val ys = numbers.filterIndexed { i, _ -> i % 2 == 1 }
            if (xs.isEmpty()) return null
            return Rectangle(xs.min(), ys.min(), xs.max(), ys.max())
        }
    }
}
