package com.velrotor.hybrid

import android.content.ComponentName
import android.os.Looper
import android.view.View
import androidx.startup.InitializationProvider
import com.google.firebase.provider.FirebaseInitProvider
import com.velrotor.core.Core
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The app started as Android starts it: the application, its providers, then the launcher. */
@RunWith(RobolectricTestRunner::class)
@Config(application = ModularApplication::class)
class AppLaunchTest {

    @Test
    fun launcherHandsOnToTheMultiverseWithItsLayout() {
        Robolectric.setupContentProvider(FirebaseInitProvider::class.java, "com.velrotor.hybrid.firebaseinitprovider")
        Robolectric.setupContentProvider(InitializationProvider::class.java, "com.velrotor.hybrid.androidx-startup")
        assertTrue(RuntimeEnvironment.getApplication() is ModularApplication)

        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        assertTrue(Core.initComplete)

        val next = shadowOf(splash).nextStartedActivity
        assertEquals(ComponentName(splash, MultiverseActivity::class.java), next.component)
        val multiverse = Robolectric.buildActivity(MultiverseActivity::class.java, next).setup().get()
        shadowOf(Looper.getMainLooper()).idle()

        assertNotNull(multiverse.findViewById<View>(R.id.activity_view))
        assertNotNull(multiverse.findViewById<View>(R.id.bottom_bar_navigation_holder))
    }
}
