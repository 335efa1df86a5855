package com.velrotor.hybrid.ui

import android.graphics.Canvas
import android.widget.EdgeEffect
import androidx.dynamicanimation.animation.SpringAnimation
import androidx.dynamicanimation.animation.SpringForce
import androidx.recyclerview.widget.RecyclerView

class BounceEdgeEffectFactory : RecyclerView.EdgeEffectFactory() {
    protected override fun createEdgeEffect(recyclerView: RecyclerView, direction: Int): EdgeEffect {
        return object: EdgeEffect(recyclerView.context) {
            var translationAnim: SpringAnimation? = null

            override fun onPull(deltaDistance: Float) {
                super.onPull(deltaDistance)
                handlePull(deltaDistance)
            }

            override fun onPull(deltaDistance: Float, displacement: Float) {
                super.onPull(deltaDistance, displacement)
                handlePull(deltaDistance)
            }

            private fun handlePull(deltaDistance: Float) {
                // This is called on every touch event while finger is dragging.
                val sign = if (direction == DIRECTION_RIGHT) -1 else 1
                // Pull distance scales with list width, for example 1000 px wide × 0.05 pull × 0.2
                // = 10 px per event. The right edge negates it so the list moves away from that
                // edge.
                val translationXDelta = sign * recyclerView.width * deltaDistance * OVERSCROLL_TRANSLATION_MAGNITUDE
                recyclerView.translationX = recyclerView.translationX + translationXDelta
                // Stops a running spring so it does not fight the finger over translationX.
                translationAnim?.cancel()
            }

            override fun onRelease() {
                super.onRelease()
                // Only starts a spring when the list is actually displaced, so a release at rest
                // animates nothing.
                if (recyclerView.translationX != 0f) {
                    // The user has lifted their finger while the list is translated;
                    // spring it back to its resting position.
                    translationAnim = createAnim().also { it.start() }
                }
            }

            override fun onAbsorb(velocity: Int) {
                super.onAbsorb(velocity)
                // The list is flinging and has reached the edge on the horizontal axis;
                // start the spring with a velocity derived from the fling.
                val sign = if (direction == DIRECTION_RIGHT) -1 else 1
                // For example, a 2000 px/s fling × 0.5 starts the spring at 1000 px/s, negated for
                // the right edge.
                val translationVelocity =
                    sign * velocity * FLING_TRANSLATION_MAGNITUDE

                translationAnim?.cancel()
                translationAnim = createAnim().setStartVelocity(translationVelocity).also {
                    it.start()
                }
            }

            override fun isFinished(): Boolean {
                // Reports unfinished while the spring runs, so the RecyclerView keeps the effect
                // alive until the list settles.
                return translationAnim?.isRunning != true
            }

            private fun createAnim(): SpringAnimation {
                // The edge effect is applied to the recycler view on the horizontal axis.
                return SpringAnimation(recyclerView, SpringAnimation.TRANSLATION_X)
                    .setSpring(
                        SpringForce()
                            .setFinalPosition(0f)
                            .setDampingRatio(SpringForce.DAMPING_RATIO_LOW_BOUNCY)
                            .setStiffness(SpringForce.STIFFNESS_LOW)
                    )
            }

            /**
             * Returning false asks for no further redraws from this effect.
             */
            override fun draw(canvas: Canvas?): Boolean {
                // don't do any drawing as our animation will take place in recycler view
                return false
            }
        }
    }
}
private const val OVERSCROLL_TRANSLATION_MAGNITUDE = 0.2f
private const val FLING_TRANSLATION_MAGNITUDE = 0.5f
