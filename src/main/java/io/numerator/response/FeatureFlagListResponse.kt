/*
 * One list result of feature flags, with count and data read from JSON to fill the
 * PageableResponse contract.
 */
package io.numerator.response

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonProperty

data class FeatureFlagListResponse @JsonCreator constructor(
    @JsonProperty("count") override val count: Long,
    @JsonProperty("data") override val data: List<FeatureFlag>
) : PageableResponse<FeatureFlag>
