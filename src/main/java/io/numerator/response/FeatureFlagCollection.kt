/*
 * Holds a list of flag values and indexes it by key, so getFlag can look one up.
 */
package io.numerator.response

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonProperty

data class FeatureFlagCollection @JsonCreator constructor(
    @JsonProperty("flags") val flags: List<FeatureFlagVariationValue>
) {
    /**
     * Built once at construction; if two entries share a key, associateBy keeps the later one.
     */
    val featureFlagsMap: Map<String, FeatureFlagVariationValue> = flags.associateBy { it.key }

    fun getFlag(key: String): FeatureFlagVariationValue? {
        // Unknown keys give null.
        return featureFlagsMap[key]
    }
}
