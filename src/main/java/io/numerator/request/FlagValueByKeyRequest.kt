package io.numerator.request

/**
 * Represents a request to retrieve the value of a flag by its key.
 *
 * @property key The key of the flag to retrieve.
 * @property context Optional context values to evaluate the flag.
 */
data class FlagValueByKeyRequest(
    val key: String,
    val context: Map<String, Any?>? = emptyMap(),
)
