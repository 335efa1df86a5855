/*
 * Declares a form-encoded POST to the authorize path that sends customer, code and state and
 * returns the raw JSON body; Retrofit leaves out a null code field.
 */
package com.velrotor.hybrid.authenticateModule.authenticate

import com.google.gson.JsonObject
import retrofit2.Call
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.Headers
import retrofit2.http.POST

interface AuthorizeInterface {

    @Headers("Content-Type: application/x-www-form-urlencoded")
    @FormUrlEncoded
    @POST(RetrofitInstanceAuthorize.AUTHORIZE_VELROTOR)
    fun authorize(
        @Field("customer") username: String,
        @Field("code") password: String?,
        @Field("state") state: String
    ): Call<JsonObject>

}
