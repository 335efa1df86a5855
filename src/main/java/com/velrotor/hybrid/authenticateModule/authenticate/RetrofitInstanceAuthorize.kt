/*
 * Builds the Retrofit that AuthorizeInterface runs on, aimed at the oauth base URL. The companion
 * creates one OkHttpClient for all requests. It logs request and response lines, routes traffic
 * through Stetho's network interceptor, and gives up after 5 s to connect or after 2 s of read or
 * write without progress. Each call to the getter makes a new Retrofit around that shared client.
 */
package com.velrotor.hybrid.authenticateModule.authenticate

import com.facebook.stetho.okhttp3.StethoInterceptor
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory

class RetrofitInstanceAuthorize {
    companion object {
        const val AUTHORIZE_VELROTOR = "authorized.php?"

        private const val BASE_URL = "https://device.epaper-host.example/authenticate/oauth/"
        private val interceptor = HttpLoggingInterceptor().apply {
            level = HttpLoggingInterceptor.Level.BASIC
        }
        private const val INTERCEPTOR_WRITE_TIMEOUT = 2L
        private const val INTERCEPTOR_CONNECTION_TIMEOUT = 5L
        private const val INTERCEPTOR_READ_TIMEOUT = 2L
        private val client: OkHttpClient = OkHttpClient.Builder()
            .addInterceptor(interceptor)
            .addNetworkInterceptor(StethoInterceptor())
            .connectTimeout(INTERCEPTOR_CONNECTION_TIMEOUT, TimeUnit.SECONDS)
            .readTimeout(INTERCEPTOR_READ_TIMEOUT, TimeUnit.SECONDS)
            .writeTimeout(INTERCEPTOR_WRITE_TIMEOUT, TimeUnit.SECONDS)
            .build()

        fun getAuthorizeRetrofitInstanceAuth(): Retrofit {

            return Retrofit.Builder()
                .baseUrl(BASE_URL)
                .client(client)
                .addConverterFactory(GsonConverterFactory.create())
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .build()

        }

    }
}
