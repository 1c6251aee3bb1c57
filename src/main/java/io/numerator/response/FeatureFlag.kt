/*
 * Model of one feature flag, built by Jackson through the annotated constructor from snake_case
 * JSON fields.
 */
package io.numerator.response

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonProperty
import io.numerator.enum_.FlagValueType
import java.time.Instant

/**
 * Only description may be missing from the JSON and defaults to null; every other field must be
 * supplied.
 */
data class FeatureFlag @JsonCreator constructor(
    @JsonProperty("name") val name: String,
    @JsonProperty("key") val key: String,
    @JsonProperty("status") val status: String,
    @JsonProperty("description") val description: String? = null,
    @JsonProperty("default_on_variation") val defaultOnVariation: FlagVariation,
    @JsonProperty("default_off_variation") val defaultOffVariation: FlagVariation,
    @JsonProperty("value_type") val valueType: FlagValueType,
    @JsonProperty("created_at") val createdAt: Instant
) {
    /**
     * One named variation with its value; each flag holds two, its default variation when on and
     * when off.
     */
    data class FlagVariation(
        @JsonProperty("name") val name: String,
        @JsonProperty("value") val value: VariationValue
    )
}
