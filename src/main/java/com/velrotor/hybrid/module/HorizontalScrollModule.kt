/*
 * Configures the inherited scroll module for horizontal scrolling and can optionally snap the
 * nearest item's leading edge to the list's start padding after each scroll. Snapping is driven by
 * a scroll-state listener that uses two flags: needsSnap is set while the user drags or a fling
 * settles, and didSnap skips the one state change caused by the snap's own smooth scroll. When the
 * list goes idle, the child whose decorated start is nearest the padded start is found, and the
 * list scrolls by the gap between them.
 */
package com.velrotor.hybrid.module

import android.content.Context
import android.view.View
import androidx.lifecycle.Lifecycle
import androidx.recyclerview.widget.OrientationHelper
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.RecyclerView.LayoutManager
import com.velrotor.core.ApplicationCoreModuleContainerUXInterface
import kotlin.math.abs

open class HorizontalScrollModule(
    container: ApplicationCoreModuleContainerUXInterface,
    moduleId: String,
    context: Context,
    lifecycle: Lifecycle
) : ScrollModule(container, moduleId, context, lifecycle), ApplicationCoreModuleContainerUXInterface {
    /**
     * Created lazily from the first layout manager passed to helper() and reused afterwards, even
     * if a different manager is passed later.
     */
    private var helper: OrientationHelper? = null
    private var needsSnap = false
    private var didSnap = false

    init {
        initWithScrollDirection(RecyclerView.HORIZONTAL)

        // snapToEdge is called from init, so an override runs before the subclass's own properties
        // are initialized and must not depend on them.
        if (snapToEdge()) {
            recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
                override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                    super.onScrollStateChanged(recyclerView, newState)

                    // Without this skip, the settle and idle states from the snap's own scroll
                    // would set needsSnap again and snap repeatedly; trace: drag, settle, idle
                    // snaps and sets didSnap; the next settle is skipped; the final idle finds
                    // needsSnap false.
                    if (didSnap) {
                        didSnap = false
                        return
                    }

                    if (recyclerView.scrollState == RecyclerView.SCROLL_STATE_IDLE && needsSnap) {
                        needsSnap = false
                        findSnapView(recyclerView.layoutManager)?.let {
                            val snapDistance = calculateDistanceToFinalSnap(recyclerView.layoutManager!!, it)
                            // A zero distance means the item is already aligned, so no scroll is
                            // started and didSnap stays false.
                            if (snapDistance != 0) {
                                recyclerView.smoothScrollBy(snapDistance, 0)
                                didSnap = true
                            }
                        }
                    }

                    if (recyclerView.scrollState == RecyclerView.SCROLL_STATE_DRAGGING || recyclerView.scrollState == RecyclerView.SCROLL_STATE_SETTLING) {
                        needsSnap = true
                    }
                }

            })
        }
    }

    private fun calculateDistanceToFinalSnap(layoutManager: LayoutManager, targetView: View): Int =
         distanceToStart(targetView, helper(layoutManager))

    /**
     * Positive when the item starts right of the padded start; a start of 40 with padding 16 gives
     * a scroll of 24, and a start of -30 gives -46, a scroll to the left.
     */
    private fun distanceToStart(targetView: View, helper: OrientationHelper): Int =
        helper.getDecoratedStart(targetView) - helper.startAfterPadding

    private fun findSnapView(layoutManager: LayoutManager?): View? {
        return findFirstView(layoutManager, helper(layoutManager))
    }

    /**
     * Scans only the children currently attached to the layout manager and returns null when there
     * are none.
     */
    private fun findFirstView(layoutManager: LayoutManager?, helper: OrientationHelper): View? {
        if (layoutManager == null) return null
        val childCount = layoutManager.childCount
        if (childCount == 0) return null

        var closestChild: View? = null
        val start = helper.startAfterPadding
        var absDistance = Int.MAX_VALUE

        for (i in 0 until childCount) {
            val child = layoutManager.getChildAt(i)
            val childStart = helper.getDecoratedStart(child)
            val childAbsDistance: Int = abs(childStart - start)

            // The strict comparison keeps the earlier child on a tie; with padded start 16, starts
            // -30 and 50 give distances 46 and 34, so the second child wins.
            if (childAbsDistance < absDistance) {
                absDistance = childAbsDistance
                closestChild = child
            }
        }

        return closestChild
    }

    private fun helper(layoutManager: LayoutManager?): OrientationHelper {
        if (helper == null) {
            helper = OrientationHelper.createHorizontalHelper(layoutManager)
        }
        return helper!!
    }

    /**
     * Defaults to false, so a subclass must override it to turn on edge snapping.
     */
    open fun snapToEdge(): Boolean {
        return false
    }
}
