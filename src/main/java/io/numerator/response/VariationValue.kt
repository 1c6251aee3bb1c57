/*
 * Holds one variation value read by Jackson from snake_case JSON keys, with one nullable property
 * for each value type.
 */
package io.numerator.response

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonProperty

/**
 * A JSON key that is absent deserializes to null for that field.
 */
data class VariationValue @JsonCreator constructor(
    @JsonProperty("boolean_value")
    val booleanValue: Boolean? = null,

    @JsonProperty("string_value")
    val stringValue: String? = null,

    @JsonProperty("long_value")
    val longValue: Long? = null,

    @JsonProperty("double_value")
    val doubleValue: Double? = null
)
