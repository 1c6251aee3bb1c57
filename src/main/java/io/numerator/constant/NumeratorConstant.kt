package io.numerator.constant

/**
 * A class to hold application-wide constants used throughout the project,
 * including configuration values, definitions for headers, or other values that should
 * remain consistent across the codebase.
 */
object NumeratorConstant {

    /**
     * The request header name for the Numerator API key.
     */
    const val X_NUM_API_KEY_HEADER = "X-NUM-API-KEY"
}
