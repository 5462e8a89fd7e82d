/*
 * Adds an "Authorization" header holding the given token to every request sent through the OkHttp
 * client that has this interceptor.
 */
package org.norleren.bitcoinbtcfaucetfree.models

import java.io.IOException
import okhttp3.Interceptor
import okhttp3.Response

class AuthenticationInterceptor(
    private val authToken: String
) : Interceptor {

    @Throws(IOException::class)
    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()

        // header() replaces any existing Authorization value. The method and body are copied over
        // unchanged.
        val authenticatedRequest = request.newBuilder()
            .header("Authorization", authToken).method(request.method(), request.body()).build()

        return chain.proceed(authenticatedRequest)
    }
}
