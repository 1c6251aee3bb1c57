/*
 * A short flag entry read from JSON, with its key, its variation value and the value type sent
 * with it.
 */
package io.numerator.response

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonProperty
import io.numerator.enum_.FlagValueType

data class FeatureFlagVariationValue @JsonCreator constructor(
    @JsonProperty("key") val key: String,
    @JsonProperty("value") val value: VariationValue,
    @JsonProperty("value_type") val valueType: FlagValueType
)
