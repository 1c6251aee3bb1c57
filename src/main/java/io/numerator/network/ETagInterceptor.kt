/*
 * Adds a conditional-request header using the last ETag the server returned, remembered across
 * calls.
 */
package io.numerator.network

import okhttp3.Interceptor
import okhttp3.Response

internal class ETagInterceptor : Interceptor {
    private var currentETag: String? = null

    override fun intercept(chain: Interceptor.Chain): Response {
        // With no ETag stored yet, an empty If-None-Match header is still sent.
        val currentETagValue = currentETag ?: ""
        val request = chain.request().newBuilder()
            .header("If-None-Match", currentETagValue)
            .build()

        val response = chain.proceed(request)
        val newETag = response.header("ETag")
        // A response without an ETag leaves the stored one in place.
        if (!newETag.isNullOrEmpty()) {
            currentETag = newETag
        }

        return response
    }
}
