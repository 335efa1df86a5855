package com.velrotor.hybrid

import com.velrotor.core.Core
import com.velrotor.core.ValidationCore
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = ModularApplication::class)
class SignOutTest {

    @Test
    fun signingOutClearsTheCredentialsAndTheCardShowsNotSignedIn() {
        val multiverse = AppHost.launch()
        val root = multiverse.window.decorView
        val texts = { AppHost.visibleTexts(root) }
        // The kiosk shows its first page before the state is put in place and Profile is tapped.
        assertTrue(AppHost.showsFirstScreen(multiverse))
        // A signed-in state, put in place as a successful sign-in writes it.
        ValidationCore.CredentialsConfiguration.loadDefaultOrInit().apply {
            credentials.username = "reader@example.org"
            credentials.password = "secret"
            credentials.customFields = mapOf("client_token" to "token1")
            updateConfiguration()
        }
        Core.applicationCore.writeGlobalPreference("UserLoggedIn", "true")
        Core.applicationCore.writeGlobalPreference("UserEmail", "reader@example.org")
        assertTrue(AppHost.runUntil(10) { Core.applicationCore.readGlobalPreference("UserEmail") == "reader@example.org" })

        AppHost.click(root, "Profile")
        assertTrue(AppHost.runUntil(20) { texts().containsAll(listOf("Sign out", "reader@example.org")) })
        AppHost.click(root, "Sign out")

        assertTrue(AppHost.runUntil(20) { "Sign in to read every issue" in texts() && "Sign out" !in texts() })
        assertTrue(AppHost.runUntil(10) { ValidationCore.CredentialsConfiguration.loadDefaultOrInit().credentials.customFields.isNullOrEmpty() })
        // The account card reads the state when it is shown again.
        AppHost.click(root, "Kiosk")
        assertTrue(AppHost.runUntil(20) { "Morning Post" in texts() })
        AppHost.click(root, "Profile")
        assertTrue(AppHost.runUntil(20) { "Not signed in" in texts() && "reader@example.org" !in texts() })
    }
}
