/*
 * Reports the signed vertical distance of a touch to a listener once per gesture, after it exceeds
 * 32 pixels. dispatchTouchEvent records the start y on ACTION_DOWN and arms a flag. The first
 * ACTION_MOVE past the threshold disarms the flag and reports. No tracking happens until a
 * listener is set.
 */
package com.velrotor.hybrid.ui

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import androidx.recyclerview.widget.RecyclerView
import kotlin.math.abs

/**
 * Recycler view that reports a vertical drag gesture once per touch to a registered callback.
 * */
class DetectVerticalScrollEventRecyclerView : RecyclerView {
    private var onVerticalScrollCallback: ((Int) -> Unit)? = null
    /**
     * Armed on every ACTION_DOWN and cleared after the first report, so each gesture gives at most
     * one callback.
     */
    private var doCallback: Boolean = false

    private var startDrag: Int = 0


    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)


    override fun dispatchTouchEvent(e: MotionEvent): Boolean {
        if (onVerticalScrollCallback != null) {
            when (e.action) {
                MotionEvent.ACTION_DOWN -> {
                    startDrag = e.y.toInt()
                    doCallback = true
                }

                MotionEvent.ACTION_MOVE -> {
                    if (doCallback) {
                        // Positive when moving down: down at y=100 and a move at y=140 give 40,
                        // which is reported since 40 > 32.
                        val deltaDrag: Int = e.y.toInt() - startDrag
                        // Only report once the drag exceeds the threshold
                        if (abs(deltaDrag) > 32) {
                            doCallback = false
                            onVerticalScrollCallback?.invoke(deltaDrag)
                        }
                    }
                }
            }

        }
        // Every event still reaches the normal list handling.
        return super.dispatchTouchEvent(e)
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
    }

    fun setOnVerticalScrollEventListener(c: (deltaDrag: Int) -> Unit) {
        onVerticalScrollCallback = c
    }
}
