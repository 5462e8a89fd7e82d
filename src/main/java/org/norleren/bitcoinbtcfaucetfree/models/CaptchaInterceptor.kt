/*
 * Adds a "captchaToken" header holding the given token to every request sent through the OkHttp
 * client that has this interceptor.
 */
package org.norleren.bitcoinbtcfaucetfree.models

import java.io.IOException
import okhttp3.Interceptor
import okhttp3.Response

class CaptchaInterceptor(
    private val captchaToken: String
) : Interceptor {

    @Throws(IOException::class)
    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()

        // header() replaces any earlier captchaToken header, and the request keeps its method and
        // body.
        val captchaRequest = request.newBuilder()
            .header("captchaToken", captchaToken).method(request.method(), request.body()).build()

        return chain.proceed(captchaRequest)
    }
}
