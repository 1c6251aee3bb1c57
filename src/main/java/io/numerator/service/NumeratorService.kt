package io.numerator.service

import io.numerator.exception.NumeratorLogMessage
import io.numerator.network.HttpClient
import io.numerator.request.FlagListRequest
import io.numerator.request.FlagValueByKeyRequest
import io.numerator.request.PollingFlagsRequest
import io.numerator.response.ApiResponse
import io.numerator.response.FeatureFlag
import io.numerator.response.FeatureFlagCollection
import io.numerator.response.FeatureFlagListResponse
import io.numerator.response.FeatureFlagVariationValue
import io.numerator.response.NumeratorError
import io.numerator.response.Status
import java.io.IOException
import java.util.concurrent.CompletableFuture
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.coroutines.suspendCoroutine
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

/**
 * [NumeratorService] exposes the HTTP requests being performed by the [HttpClient]
 *
 * @param httpClient - instance of the internal [HttpClient] being used to make HTTP requests
 */
internal class NumeratorService (
  private val httpClient: HttpClient) {

  /**
   * Evaluates a Feature Flag's value with the API and returns the Variation attached to it's evaluation.
   *
   * @param flagKey [String] - Identifies the Feature Flag being evaluated
   *
   * @param context [Map] - Contains the evaluation's context metadata
   *
   * @return [CompletableFuture] - Containing the [FeatureFlagVariationValue]
   */
  fun flagValueByKey(flagKey: String, context: Map<String, Any?>? = emptyMap()): CompletableFuture<ApiResponse<FeatureFlagVariationValue>> {
    // Completed on the HTTP client's callback thread, so dependent stages run there unless an
    // executor is given.
    val completableFuture = CompletableFuture<ApiResponse<FeatureFlagVariationValue>>()

    httpClient.post(
      path = NumeratorEndpoints.FLAG_VALUE_BY_KEY,
      body = FlagValueByKeyRequest(
        key = flagKey,
        context = context),
      callback = object : Callback {
        // The future is never completed exceptionally. Network errors become a FAILED ApiResponse,
        // whose message may be null if the exception has none.
        override fun onFailure(call: Call, e: IOException) {
          completableFuture.complete(ApiResponse(Status.FAILED, error = NumeratorError(e.message)))
        }

        override fun onResponse(call: Call, response: Response) {
          completableFuture.complete(handleResponse(response))
        }
      })

    return completableFuture
  }

  /**
   * Lists the configured Feature Flags, one page at a time.
   *
   * @param page [Int] - Identifies the page number
   *
   * @param size [Int] - Identifies the maximum amount of flags to be fetched on the request
   *
   * @return [CompletableFuture] - Containing a [FeatureFlagListResponse]
   */
  fun flagList(page: Int, size: Int): CompletableFuture<ApiResponse<FeatureFlagListResponse>> {
    val completableFuture = CompletableFuture<ApiResponse<FeatureFlagListResponse>>()

    httpClient.post(
      path = NumeratorEndpoints.FLAG_LISTING,
      body = FlagListRequest(page = page, size = size),
      callback = object: Callback {
        override fun onFailure(call: Call, e: IOException) {
          completableFuture.complete(ApiResponse(Status.FAILED, error = NumeratorError(e.message)))
        }

        override fun onResponse(call: Call, response: Response) {
          completableFuture.complete(handleResponse(response))
        }
      })

    return completableFuture
  }

  /**
   * Fetches a single [FeatureFlag] by it's key.
   *
   * @param flagKey [String] - Identifies the requested [FeatureFlag]
   *
   * @return [CompletableFuture] - Containing a [FeatureFlag]
   */
  fun flagDetailByKey(flagKey: String): CompletableFuture<ApiResponse<FeatureFlag>> {
    // Same completion rules as flagValueByKey: failures are delivered as FAILED, not as
    // exceptions.
    val completableFuture = CompletableFuture<ApiResponse<FeatureFlag>>()

    // The key is sent as a query parameter with an empty request body
    httpClient.post(
      NumeratorEndpoints.FLAG_DETAIL_BY_KEY,
      mapOf("key" to flagKey),
      "",
      object : Callback {
        override fun onFailure(call: Call, e: IOException) {
          completableFuture.complete(ApiResponse(Status.FAILED, error = NumeratorError(e.message)))
        }

        override fun onResponse(call: Call, response: Response) {
          completableFuture.complete(handleResponse(response))
        }
      })

    return completableFuture
  }

  /**
   * Returns all of the assigned Feature Flag Variations of the defined evaluation context.
   *
   * @param context [Map] - Contains of the evaluation context
   *
   * @return [ApiResponse] - Containing a [FeatureFlagCollection]
   */
  suspend fun pollingFlags(context: Map<String, Any?> = emptyMap()): ApiResponse<FeatureFlagCollection> = suspendCoroutine { continuation ->
    val pollingRequest = PollingFlagsRequest(context = context)

    httpClient.post(
      path = NumeratorEndpoints.FLAG_POLLING,
      body = pollingRequest,
      callback = object: Callback {
        // Unlike the future-based methods, a network failure here is thrown from the suspend call
        // rather than returned as FAILED. Errors while reading the body still come back as FAILED
        // from handleResponse.
        override fun onFailure(call: Call, e: IOException) {
          continuation.resumeWithException(e)
        }

        override fun onResponse(call: Call, response: Response) {
          continuation.resume(handleResponse(response))
        }
    })
  }

  /**
   * Closes the response whether or not parsing succeeds. Any exception thrown while reading or
   * mapping, including a JSON mismatch, becomes a FAILED result instead of propagating. It is
   * inline with a reified T so that T::class.java can be passed to the object mapper.
   */
  private inline fun <reified T> handleResponse(response: Response): ApiResponse<T> = response.use { res ->
    try {
      // A missing body is reported as FAILED with the HTTP code, even on a 2xx response.
      val responseBody: String = res.body?.source()?.readUtf8()
        ?: return@use ApiResponse(status = Status.FAILED, error = NumeratorError(NumeratorLogMessage.INVALID_BODY_ERROR, res.code))

      handleResponseBody(res, responseBody)
    } catch (exception: Exception) {
      ApiResponse<T>(status = Status.FAILED, error = NumeratorError(exception.message))
    }
  }

  private inline fun <reified T> handleResponseBody(
    res: Response,
    body: String): ApiResponse<T> {
    // isSuccessful covers only 2xx codes, so 304 and every error code reach the when below.
    return if (res.isSuccessful) {
      ApiResponse(
        status = Status.FETCHED,
        data = httpClient.objectMapper.readValue(body, T::class.java)
      )
    } else when(res.code) {
      400 -> ApiResponse(
        status = Status.FAILED,
        error = NumeratorError(NumeratorLogMessage.BAD_REQUEST_ERROR, res.code))

      401 -> ApiResponse(
        status = Status.FAILED,
        error = NumeratorError(NumeratorLogMessage.INVALID_SDK_KEY_ERROR, res.code))

      // 404 and all unlisted codes build their message from the raw error body.
      404 -> ApiResponse(
        status = Status.FAILED,
        error = NumeratorError(
          message = NumeratorLogMessage.getObjectDoesNotExist(body),
          httpStatus = res.code))

      // NOTMODIFIED carries neither data nor error.
      304 -> ApiResponse(status = Status.NOTMODIFIED)

      else -> ApiResponse(
        status = Status.FAILED,
        error = NumeratorError(
          message = NumeratorLogMessage.getObjectDoesNotExist(body),
          httpStatus = res.code))
    }
  }

}
