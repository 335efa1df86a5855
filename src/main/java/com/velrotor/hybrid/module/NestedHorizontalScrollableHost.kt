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
 * Wraps one horizontally scrolling child, the first child only. Per gesture, it decides whether
 * ancestors may intercept touches.
 */
class NestedHorizontalScrollableHost : FrameLayout {
    private var touchSlop = 0
    private var initialX = 0f
    private var initialY = 0f
    private var wasScrolling = false
    private var lastScrollX = 0f

    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    private val child: View? get() = if (childCount > 0) getChildAt(0) else null

    /**
     * Must be called after construction. Until then touchSlop is 0, and any movement counts as
     * past the slop.
     */
    fun init() {
        touchSlop = ViewConfiguration.get(context).scaledTouchSlop
    }

    private fun canChildScrollHorizontally(delta: Float): Boolean {
        // delta is finger movement, which scrolls content the opposite way. Example: dx = 40
        // (dragging right) gives direction -1, the left edge.
        val direction = -delta.sign.toInt()
        return child?.canScrollHorizontally(direction) ?: false
    }

    override fun onInterceptTouchEvent(event: MotionEvent): Boolean {
        handleInterceptTouchEvent(event)
        // Never intercepts itself; it only tells ancestors whether they may.
        return super.onInterceptTouchEvent(event)
    }

    private fun handleInterceptTouchEvent(ev: MotionEvent) {
        if (!canChildScrollHorizontally(-1f) && !canChildScrollHorizontally(1f)) {
            // The child cannot scroll in either direction
            return
        }

        if (ev.action == MotionEvent.ACTION_DOWN) {
            initialX = ev.x
            initialY = ev.y
            // Set on DOWN, so ancestors stay blocked even when the first move is one the child
            // cannot follow.
            wasScrolling = true
            lastScrollX = ev.x

            parent.requestDisallowInterceptTouchEvent(true)
        } else if (ev.action == MotionEvent.ACTION_MOVE) {
            val dx = ev.x - initialX
            val dy = ev.y - initialY
            // Horizontal movement counts half. Example: dx = 40 and dy = 25 compare as 20 against
            // 25, which counts as vertical. A tie counts as horizontal.
            val dxAbs = abs(dx) * 0.5f // Reduce the influence of dx
            val dyAbs = abs(dy) * 1f

            if (dxAbs > touchSlop || dyAbs > touchSlop) {
                if (dyAbs > dxAbs) {
                    // The user is scrolling vertically, not horizontally
                    parent.requestDisallowInterceptTouchEvent(false)
                } else {
                    if (canChildScrollHorizontally(dx)) {
                        // The child can scroll in the direction of the touch,
                        // prevent parents from intercepting the event
                        parent.requestDisallowInterceptTouchEvent(true)
                        wasScrolling = true

                        lastScrollX = ev.x
                    } else {
                        // While wasScrolling, the earlier block on ancestors stays in place. Only
                        // after the finger moves more than 300 raw pixels past the last scrollable
                        // point do later moves release them.
                        if (wasScrolling) {
                            val diff = abs(lastScrollX - ev.x)
                            if (diff > 300) {
                                // Moved far past the last scroll position,
                                // stop treating the gesture as a child scroll
                                wasScrolling = false
                            }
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
}
