package io.numerator.request

/**
 * Represents a request to retrieve a paginated list of feature flags.
 *
 * @property page The page number to retrieve.
 * @property size The number of items per page.
 */
data class FlagListRequest(
    val page: Int,
    val size: Int,
)
