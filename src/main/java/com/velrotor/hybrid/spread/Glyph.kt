/*
 * Pairs a vector Path with the Paint it is drawn with, plus an optional PointF offset that only
 * the three-argument constructor sets.
 */
package com.velrotor.hybrid.spread

import android.graphics.Paint
import android.graphics.Path
import android.graphics.PointF

class Glyph(val path: Path, val paint: Paint) {

    constructor(path: Path, pathOffset: PointF?, paint: Paint) : this(path, paint) {
        this.pathOffset = pathOffset
    }

    var pathOffset: PointF? = null

    companion object {
        const val DEFAULT_VECTOR_WIDTH = 1024
    }
}
