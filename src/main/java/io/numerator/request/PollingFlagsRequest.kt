package io.numerator.request

/**
 * Represents a request to fetch polling flags with optional context.
 *
 * @property context Optional map of context properties.
 */
data class PollingFlagsRequest(
    val context: Map<String, Any?>?,
)
