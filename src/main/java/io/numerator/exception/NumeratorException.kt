/*
 * Error carrying a message plus an optional numeric status, null by default.
 */
package io.numerator.exception

data class NumeratorException(
    override val message: String,
    val status: Int? = null
) : Exception(message)
