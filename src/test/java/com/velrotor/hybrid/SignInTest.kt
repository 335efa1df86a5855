/*
 * Opens the sign-in form from the profile screen, submits credentials the server does not accept,
 * and checks that the form shows its error text while the stored credentials keep no password.
 * Robolectric does not start activities from intents by itself, so the test starts the
 * OverlayActivity from the intent the tap produced.
 */
package com.velrotor.hybrid

import android.widget.EditText
import android.widget.TextView
import com.velrotor.core.ValidationCore
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = ModularApplication::class)
class SignInTest {

    @Test
    fun aRefusedSignInShowsTheFailureAndStoresNothing() {
        val multiverse = AppHost.launch()
        val root = multiverse.window.decorView
        assertTrue(AppHost.showsFirstScreen(multiverse))
        AppHost.click(root, "Profile")
        assertTrue(AppHost.runUntil(20) { "Sign in to read every issue" in AppHost.visibleTexts(root) })
        AppHost.click(root, "Sign in")
        // The condition never holds; this only lets time pass so the tap's intent is recorded
        // before it is read.
        AppHost.runUntil(2) { false }

        val login = AppHost.start(OverlayActivity::class.java, AppHost.started(OverlayActivity::class.java)!!)
        val form = login.window.decorView
        assertTrue(AppHost.runUntil(20) { form.findViewById<EditText>(R.id.username_edit_field)?.isShown == true })
        form.findViewById<EditText>(R.id.username_edit_field)!!.setText("reader@example.org")
        form.findViewById<EditText>(R.id.password_edit_field)!!.setText("secret")
        form.findViewById<TextView>(R.id.login_confirm_button)!!.performClick()

        assertTrue(AppHost.runUntil(20) { form.findViewById<TextView>(R.id.login_error_text)!!.isShown })
        // A null password shows the failed attempt wrote nothing into the stored credentials.
        assertNull(ValidationCore.CredentialsConfiguration.loadDefaultOrInit().credentials.password)
    }
}
