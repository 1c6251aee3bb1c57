package io.numerator.service

/**
 * Every path starts with a slash and carries no host or query string.
 */
object NumeratorEndpoints {
    /*
      Paths of the SDK feature flag APIs
     */
    const val FLAG_VALUE_BY_KEY = "/api/v1/sdk/feature-flag/by-key"
    const val FLAG_DETAIL_BY_KEY = "/api/v1/sdk/feature-flag/detail-by-key"
    const val FLAG_LISTING = "/api/v1/sdk/feature-flag/listing"
    const val FLAG_POLLING = "/api/v1/sdk/feature-flag/polling"
}
