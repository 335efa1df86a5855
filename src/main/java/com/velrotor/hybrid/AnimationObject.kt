/*
 * Maps an animation name to anim resources for screen transitions. createEnter and finishExit
 * choose a slide or fade for the moving screen, while createExit and finishEnter keep the other
 * screen still.
 */
package com.velrotor.hybrid

class AnimationObject {
    companion object {
        const val LEFT = "left"
        const val DOWN = "down"
        const val UP = "up"
        const val FADE = "fade"

        private val stay = R.anim.stay

        fun createEnter(animation: String?): Int {
            // Null, down and any unknown name fall back to sliding down from the top.
            return when (animation) {
                LEFT -> R.anim.slide_left_from_right
                UP -> R.anim.slide_up_from_bottom
                FADE -> R.anim.fade_in
                else -> R.anim.slide_down_from_top
            }
        }

        fun createExit(): Int {
            return R.anim.stay
        }

        fun finishExit(animation: String?): Int {
            return when (animation) {
                LEFT -> R.anim.slide_right_to_left
                UP -> R.anim.slide_down_to_bottom
                FADE -> R.anim.fade_out
                else -> R.anim.slide_up_to_top
            }
        }

        fun finishEnter(): Int {
            return R.anim.stay
        }
    }
}
