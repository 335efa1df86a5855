/*
 * Presents an action sheet, closes it, then presents a forced dialog. It checks that one more
 * closePresented removes the fragment tagged "Modal".
 */
package com.velrotor.hybrid

import com.velrotor.core.Core
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = ModularApplication::class)
class ModalsTest {

    @Test
    fun closingADialogAfterAnActionSheetWasClosed() {
        val multiverse = AppHost.launch()
        assertTrue(AppHost.showsFirstScreen(multiverse))

        for (path in listOf("Application:presentActions(moduleId=ProfileActions,title=More,hasCloseOption=true)", "Application:closePresented()",
                            "Application:presentDialog(moduleId=ConfirmUpdatePublication,forcedDialog=true)")) {
            Core.applicationCore.navigateTo(path)
            // Each path gets its turn on the looper before the next is sent, so the three reach
            // the app in this order.
            AppHost.runUntil(2) { false }
        }
        assertTrue(multiverse.supportFragmentManager.findFragmentByTag("Modal")!!.isAdded)

        Core.applicationCore.navigateTo("Application:closePresented()")
        AppHost.runUntil(2) { false }
        // findFragmentByTag returns null only once the removal is committed, so the dialog is
        // gone, not just hidden.
        assertNull(multiverse.supportFragmentManager.findFragmentByTag("Modal"))
    }
}
