/*
 * Holds a JSON reply with status, code, message, reason and field; each defaults to null, so
 * missing keys stay null.
 */
package com.velrotor.hybrid.authenticateModule.hasso

import com.google.gson.annotations.SerializedName

data class HassoResponseKt(
    @SerializedName("status") val status: String? = null,
    @SerializedName("code") val code: String? = null,
    @SerializedName("message") var message: String? = null,
    @SerializedName("reason") val reason: String? = null,
    @SerializedName("field") val field: String? = null
)
