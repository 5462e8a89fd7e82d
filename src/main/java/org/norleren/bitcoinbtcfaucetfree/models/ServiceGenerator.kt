package org.norleren.bitcoinbtcfaucetfree.models

import android.text.TextUtils
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.moshi.MoshiConverterFactory

object ServiceGenerator {

    /**
     * Read once, from the system property "satoshi.api.url" if set (e.g. by the local stand-in
     * backend). Retrofit rejects a base URL that does not end in "/".
     */
    val BASE_URL = System.getProperty("satoshi.api.url", "https://api.example/nv201/")

    private val builder: Retrofit.Builder =
        Retrofit.Builder()
            .baseUrl(BASE_URL)
            .addConverterFactory(MoshiConverterFactory.create())

    private var retrofit = builder.build()

    private val httpClient = OkHttpClient.Builder()

    /**
     * An empty authToken or captchaToken adds no header, so passing "" leaves that header off.
     */
    fun <S> createServiceWithAuthAndCapcha(
        serviceClass: Class<S>, authToken: String,
        captchaToken: String = ""
    ): S {
        // Units come from the TimeUnit.SECONDS calls below.
        val connectionTimeout: Long = 10 // 10 seconds
        val readTimeout: Long = 30 // 30 seconds

        httpClient.connectTimeout(connectionTimeout, TimeUnit.SECONDS)
        httpClient.readTimeout(readTimeout, TimeUnit.SECONDS)
        // The builder is shared: drop the previous call's headers so an empty token adds none.
        httpClient.interceptors().clear()

        if (!TextUtils.isEmpty(authToken)) {
            httpClient.addInterceptor(AuthenticationInterceptor(authToken))
        }

        if (!TextUtils.isEmpty(captchaToken)) {
            httpClient.addInterceptor(CaptchaInterceptor(captchaToken))
        }

        // Retrofit is rebuilt so the returned service uses the client with the current timeouts
        // and interceptors.
        builder.client(httpClient.build())
        retrofit = builder.build()

        return retrofit.create(serviceClass)
    }
}
