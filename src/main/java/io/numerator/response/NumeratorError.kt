/*
 * Exception that carries an optional message and an optional HTTP status code.
 */
package io.numerator.response

data class NumeratorError(
    override val message: String? = null,
    val httpStatus: Int? = null,
) : Exception(message)
