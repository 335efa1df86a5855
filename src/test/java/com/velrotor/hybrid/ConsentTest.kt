/*
 * On a first start, waits for the consent banner, accepts all, and checks the stored consent
 * groups and the consent preference. It then calls the banner start as a later start would and
 * checks that no new banner appears.
 */
package com.velrotor.hybrid

import android.content.DialogInterface
import androidx.appcompat.app.AlertDialog
import com.velrotor.core.Core
import com.velrotor.hybrid.module.oneTrust.OneTrustConsent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
@Config(application = ModularApplication::class)
class ConsentTest {

    /**
     * A dialog counts as a banner only if it is an AlertDialog whose positive button reads "Accept
     * all". ShadowDialog also lists dialogs already dismissed, hence the isShowing checks.
     */
    private fun banners() = ShadowDialog.getShownDialogs().filterIsInstance<AlertDialog>()
        .filter { it.getButton(DialogInterface.BUTTON_POSITIVE)?.text == "Accept all" }

    @Test
    fun aFirstStartAsksForConsentAndAStartAfterTheChoiceDoesNot() {
        val multiverse = AppHost.launch(returning = false)
        assertTrue(AppHost.runUntil(40) { banners().any { it.isShowing } })
        banners().single().getButton(DialogInterface.BUTTON_POSITIVE).performClick()

        val groups = RuntimeEnvironment.getApplication().getSharedPreferences("OTConsentGroups", 0)
        assertTrue(AppHost.runUntil(10) { (Core.applicationCore.readGlobalPreference("ConsentPreferences") as Map<*, *>?)?.isNotEmpty() == true })
        // Groups C0001 to C0005 must each hold 1; a group that was never written reads as the
        // default -1.
        assertEquals(listOf(1, 1, 1, 1, 1), (1..5).map { groups.getInt("C000$it", -1) })
        assertTrue(banners().none { it.isShowing })

        // What the next start runs.
        OneTrustConsent.initAndShowOneTrustBanner(multiverse)
        AppHost.runUntil(5) { false }
        // The list still holds only the first banner, so the second call showed none.
        assertEquals(1, banners().size)
    }
}
