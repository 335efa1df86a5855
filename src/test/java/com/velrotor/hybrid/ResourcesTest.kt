/*
 * Inflates the app's layouts and reads its resources by R's ids under Theme_Hybrid, checking that
 * each id gives the view type or value the app relies on. All four tests go through one themed
 * context, so theme attributes in layouts and in the colorPrimary lookup resolve against the app's
 * theme rather than the bare application's.
 */
package com.velrotor.hybrid

import android.graphics.Color
import android.util.TypedValue
import android.view.ContextThemeWrapper
import android.view.LayoutInflater
import android.view.View
import android.view.animation.AlphaAnimation
import android.view.animation.AnimationUtils
import android.widget.FrameLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.widget.AppCompatButton
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.res.ResourcesCompat
import com.google.android.material.snackbar.Snackbar
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The app's resources as aapt compiled them, read under the app's theme by R.java's ids. */
@RunWith(RobolectricTestRunner::class)
class ResourcesTest {
    private val context = ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.Theme_Hybrid)
    /**
     * With attachToRoot false the layout's own root is returned; the throwaway FrameLayout only
     * supplies layout params for it.
     */
    private fun inflate(layout: Int): View = LayoutInflater.from(context).inflate(layout, FrameLayout(context), false)

    @Test
    fun multiverseLayoutHoldsTheViewsTheActivityLooksUp() {
        val view = inflate(R.layout.activity_multiverse)

        assertEquals(R.id.activity_view, view.id)
        assertTrue(view.findViewById<View>(R.id.indeterminateBar) is ProgressBar)
        assertTrue(view.findViewById<View>(R.id.loading_screen) is ConstraintLayout)
        assertTrue(view.findViewById<View>(R.id.loading_screen_text) is TextView)
        // An id missing from the layout makes findViewById give null, and null fails the is check,
        // so each of the five holders must exist and be a FrameLayout.
        for (holder in listOf(R.id.fragment_container_view, R.id.bottom_bar_navigation_holder, R.id.top_bar, R.id.universe_layout_holder, R.id.container_layout_holder)) {
            assertTrue(view.findViewById<View>(holder) is FrameLayout)
        }
    }

    @Test
    fun moduleWithTitleHoldsItsTitleInAConstraintLayout() {
        val view = inflate(R.layout.module_with_title)

        assertTrue(view.findViewById<View>(R.id.module_title)!!.parent is ConstraintLayout)
        assertTrue(view.findViewById<View>(R.id.module_action_button) is AppCompatButton)
        // Nothing touches the button after inflation, so GONE here is the layout's own default.
        assertEquals(View.GONE, view.findViewById<View>(R.id.module_action_button)!!.visibility)
        assertTrue(view.findViewById<View>(R.id.module_view) is FrameLayout)
    }

    @Test
    fun resourcesReadByTheirIdsGiveTheirValues() {
        val resources = context.resources

        assertEquals("EEEE d. MMMM", resources.getString(R.string.EEEE_d_MMMM))
        // colorPrimary is checked against the same colour at the end of this test.
        assertEquals(Color.parseColor("#0B4F8A"), resources.getColor(R.color.vl_brand_color, null))
        assertEquals(16, resources.getInteger(R.integer.article_content_view_font_size))
        // The boolean follows the resource qualifiers of the run; this asserts the value under
        // Robolectric's default device configuration.
        assertEquals(false, resources.getBoolean(R.bool.is_tablet))
        // loadAnimation parses the anim XML, so a file whose root is an alpha element gives an
        // AlphaAnimation.
        assertTrue(AnimationUtils.loadAnimation(context, R.anim.fade_in) is AlphaAnimation)
        assertNotNull(ResourcesCompat.getFont(context, R.font.lato_black))
        assertNotNull(resources.getDrawable(R.drawable.ic_cross, context.theme))
        // With resolveRefs true a reference to a colour resource is followed, so data holds the
        // colour itself rather than a resource id.
        val primary = TypedValue().also { context.theme.resolveAttribute(androidx.appcompat.R.attr.colorPrimary, it, true) }
        assertEquals(Color.parseColor("#0B4F8A"), primary.data)
    }

    @Test
    fun snackbarTextIdsNameTheMaterialSnackbarViews() {
        // Snackbar.make needs a parent view; a detached FrameLayout is enough for it to inflate
        // its view, which is never shown.
        val snackbar = Snackbar.make(FrameLayout(context), "Saved", Snackbar.LENGTH_SHORT)

        // Reading the Material library's snackbar ids through the app's R checks that the app's R
        // carries them.
        assertEquals("Saved", snackbar.view.findViewById<TextView>(R.id.snackbar_text)!!.text.toString())
        assertNotNull(snackbar.view.findViewById<View>(R.id.snackbar_action))
    }
}
