/*
 * Fixed error texts for fetch failures, plus two builders for messages that include a response
 * message.
 */
package io.numerator.exception

internal object NumeratorLogMessage {

    const val INVALID_BODY_ERROR = "Fetching JSON was successful but the HTTP response content was invalid."

    const val BAD_REQUEST_ERROR = "Unexpected error occurred while trying to fetch JSON. It is most likely due to a local network issue. Please make sure your request is valid and try again."

    const val INVALID_SDK_KEY_ERROR = "Your SDK Key seems to be wrong. You can find the valid SDK Key at https://web-dashboard.example/api-key"

    /**
     * Prefixes the given text so logs show it came from an unexpected HTTP response.
     */
    fun getUnexpectedHttpResponse(responseMessage: String): String {
        return "Unexpected HTTP response was received while trying to fetch JSON: $responseMessage"
    }

    /**
     * Returns the response message unchanged, with no prefix added.
     */
    fun getObjectDoesNotExist(responseMessage: String): String{
        return responseMessage
    }
}
