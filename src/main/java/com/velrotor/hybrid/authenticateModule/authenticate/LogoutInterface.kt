/*
 * Declares a form-encoded POST to the logout path that sends the client token as client_token and
 * has Gson map the reply to LogoutResponseKt.
 */
package com.velrotor.hybrid.authenticateModule.authenticate

import retrofit2.Call
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.Headers
import retrofit2.http.POST

interface LogoutInterface {

    @Headers("Content-Type: application/x-www-form-urlencoded")
    @FormUrlEncoded
    @POST(RetrofitInstanceLogout.LOGOUT_VELROTOR)
    fun logout(
        @Field("client_token") clientToken: String
    ):Call<LogoutResponseKt>

}
