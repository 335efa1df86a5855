package com.velrotor.core

import org.robolectric.RuntimeEnvironment
import com.velrotor.core.db.DatabaseDriverFactory

/**
 * Starts Core on Robolectric's application context, as ModularApplication does on a device, once
 * for the process.
 */
object CoreTestSupport {
    fun initializeCore(): Core {
        if (Core.initComplete) return Core.getInstance()
        val context = RuntimeEnvironment.getApplication()
        return Core.initialize(DatabaseDriverFactory(context), Platform(context), object : ApplicationBuildValues {
            override val debugBuild = true
            override val vlPlatform = "android"
            override val vlAppId = "test"
            override val vlModularAppId = "test"
            override val vlAppVersion = "1.0"
        })
    }
}
