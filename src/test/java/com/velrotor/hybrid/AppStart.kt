package com.velrotor.hybrid

import android.graphics.Bitmap
import android.graphics.Canvas
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import java.io.File

/**
 * The start, not a test (surefire leaves it out; the README runs it by name): the app launched as
 * Android launches it on a first start on the Robolectric host with the stand-in server, run to
 * its first screen, whose texts (and those of the dialogs over it) it prints and which it writes
 * to target/first-screen.png.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = ModularApplication::class, shadows = [LoadingWebView::class])
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStart {

    @Test
    fun start() {
        val multiverse = AppHost.launch(returning = false)
        val root = multiverse.window.decorView
        val shown = AppHost.showsFirstScreen(multiverse)
        // Images arrive after the page shows.
        AppHost.runUntil(3) { false }
        println(if (shown) "First screen:" else "No screen shown within 60 s; the screen as it stands:")
        AppHost.visibleTexts(root).forEach { println("  $it") }
        ShadowDialog.getShownDialogs().filter { it.isShowing }.forEach { dialog ->
            println("Over it:")
            AppHost.visibleTexts(dialog.window!!.decorView).forEach { println("  $it") }
        }

        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        val file = File("target/first-screen.png")
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Wrote ${file.path} (${root.width}x${root.height})")
    }
}
