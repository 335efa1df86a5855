package com.velrotor.hybrid.module

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.widget.FrameLayout
import kotlin.math.abs
import kotlin.math.sign

/**
 * Vertical counterpart of the horizontal host, without the 300-pixel hold.
 */
class NestedVerticalScrollableHost : FrameLayout {
    private var touchSlop = 0
    private var initialX = 0f
    private var initialY = 0f

    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    private val child: View? get() = if (childCount > 0) getChildAt(0) else null

    /**
     * Must be called after construction, otherwise touchSlop stays 0.
     */
    fun init() {
        touchSlop = ViewConfiguration.get(context).scaledTouchSlop
    }

    private fun canChildScrollVertically(delta: Float): Boolean {
        // Example: dy = 30 (dragging down) gives direction -1, checking whether content can scroll
        // up.
        val direction = -delta.sign.toInt()
        return child?.canScrollVertically(direction) ?: false
    }

    override fun onInterceptTouchEvent(event: MotionEvent): Boolean {
        handleInterceptTouchEvent(event)
        return super.onInterceptTouchEvent(event)
    }

    private fun handleInterceptTouchEvent(ev: MotionEvent) {
        if (!canChildScrollVertically(-1f) && !canChildScrollVertically(1f)) {
            // The child cannot scroll in either direction
            return
        }

        if (ev.action == MotionEvent.ACTION_DOWN) {
            initialX = ev.x
            initialY = ev.y
            // Blocks ancestors from DOWN on, so they cannot take the gesture before the slop
            // decision.
            parent.requestDisallowInterceptTouchEvent(true)
        } else if (ev.action == MotionEvent.ACTION_MOVE) {
            val dx = ev.x - initialX
            val dy = ev.y - initialY
            val dxAbs = abs(dx) * 1f
            // Vertical movement counts half. Example: dx = 20 and dy = 30 compare as 20 against
            // 15, which counts as horizontal and releases ancestors.
            val dyAbs = abs(dy) * 0.5f // Reduce the influence of dy

            if (dxAbs > touchSlop || dyAbs > touchSlop) {
                if (dxAbs > dyAbs) {
                    // The user is scrolling horizontally, not vertically
                    parent.requestDisallowInterceptTouchEvent(false)
                } else {
                    if (canChildScrollVertically(dy)) {
                        // The child can scroll in the direction of the touch,
                        // prevent parents from intercepting the event
                        parent.requestDisallowInterceptTouchEvent(true)
                    } else {
                        // The child cannot scroll in the direction of the touch,
                        // allow parents to intercept the event
                        parent.requestDisallowInterceptTouchEvent(false)
                    }
                }
            }
        }
    }
}
