package com.velrotor.core

/**
 * What the app's build tells Core about itself; the application fills it in.
 */
interface ApplicationBuildValues {
    val debugBuild: Boolean
    val vlPlatform: String
    val vlAppId: String
    val vlModularAppId: String
    val vlAppVersion: String
}
