/*
 * Sends JSON POST requests asynchronously to paths under the configured base URL. One OkHttpClient
 * is built at construction, with millisecond timeouts from the config and two interceptors. The
 * first interceptor replaces every request header with the API key and JSON headers, and the
 * second adds If-None-Match from the last ETag seen. post serializes the body with the shared
 * ObjectMapper, builds the URL with its query parameters and hands the request to the caller's
 * Callback.
 */
package io.numerator.network

import com.fasterxml.jackson.databind.ObjectMapper
import io.numerator.config.NumeratorConfig
import io.numerator.constant.NumeratorConstant
import java.util.concurrent.TimeUnit
import okhttp3.Callback
import okhttp3.Headers
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

internal class HttpClient(
    private val config: NumeratorConfig,
    val objectMapper: ObjectMapper,
) {
    private val baseUrl = config.baseUrl
    private val client = build()

    companion object {
        val JSON = "application/json; charset=utf-8".toMediaType()
    }

    private fun build(): OkHttpClient {
        val builder = OkHttpClient.Builder()
            .connectTimeout(config.connectTimeout, TimeUnit.MILLISECONDS)
            .readTimeout(config.readTimeout, TimeUnit.MILLISECONDS)
            .writeTimeout(config.writeTimeout, TimeUnit.MILLISECONDS)

        builder.addInterceptor { chain ->
            val original = chain.request()
            val headers = Headers.Builder()
                .add(NumeratorConstant.X_NUM_API_KEY_HEADER, config.apiKey)
                .add("Content-Type", "application/json")
                .add("Accept", "application/json")
                .build()
            val request = original.newBuilder()
                .headers(headers)
                .build()
            chain.proceed(request)
        }

        // Must be added after the header interceptor, because that one replaces all headers and
        // would drop If-None-Match if it ran later.
        builder.addInterceptor(ETagInterceptor())

        return builder.build()
    }

    fun post(
        path: String,
        queryParams: Map<String, String>? = null,
        body: Any,
        callback: Callback
    ) {
        val url = buildUrl(path, queryParams)
        val jsonBody = objectMapper.writeValueAsString(body)
        val requestBody = jsonBody.toRequestBody(JSON)
        val request = Request.Builder()
            .url(url)
            .post(requestBody)
            .build()

        // Returns at once, and OkHttp delivers the response or failure to callback on its own
        // thread.
        client.newCall(request).enqueue(callback)
    }

    private fun buildUrl(path: String, queryParams: Map<String, String>?): String {
        // Throws IllegalArgumentException if baseUrl plus path is not a valid HTTP or HTTPS URL,
        // for example when the scheme is missing.
        var urlBuilder = "$baseUrl$path".toHttpUrl().newBuilder()

        queryParams?.let { params ->
            for ((key, value) in params) {
                urlBuilder.addQueryParameter(key, value)
            }
        }

        return urlBuilder.build().toString()
    }
}
