/*
 * Holds one call's outcome as a Status, plus data or an error, each optional, with flags for the
 * status.
 */
package io.numerator.response

class ApiResponse<T>(
    val status: Status,
    val data: T? = null,
    val error: NumeratorError? = null
) {
    val isFetched: Boolean
        get() = status == Status.FETCHED

    val isNotModified: Boolean
        get() = status == Status.NOTMODIFIED

    val isFailed: Boolean
        get() = status == Status.FAILED
}
