/*
 * Holds the logout reply; Gson fills loggedOut from the JSON key.
 */
package com.velrotor.hybrid.authenticateModule.authenticate

import com.google.gson.annotations.SerializedName

data class LogoutResponseKt(
    @SerializedName("loggedOut") val loggedOut: Boolean
)
