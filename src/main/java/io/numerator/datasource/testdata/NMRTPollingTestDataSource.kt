/*
 * Keeps feature flag values in an in-memory map keyed by flag key. updateFlagVariation wraps a raw
 * value in a typed variation and replaces any earlier entry, while the getters read that same map.
 */
package io.numerator.datasource.testdata

import io.numerator.enum_.FlagValueType
import io.numerator.response.FeatureFlagVariationValue
import io.numerator.response.VariationValue

class NMRTPollingTestDataSource {
    private val flags = mutableMapOf<String, FeatureFlagVariationValue>()

    fun flagVariation(key: String): FeatureFlagVariationValue? = flags[key]

    /**
     * Returns all flags.
     */
    fun getFlags(): List<FeatureFlagVariationValue> {
        // Copies the values at call time, so later updates do not change the returned list.
        return flags.values.toList()
    }

    /**
     * Returns the backing map itself, so later updates show through it.
     */
    fun getFeatureFlagsMap(): Map<String, FeatureFlagVariationValue> = flags

    fun updateFlagVariation(key: String, newValue: Any) {
        // Matching is by runtime type, so an Int such as 1 throws; pass 1L or 1.0 instead.
        val newFlag = when (newValue) {
            is Boolean -> FeatureFlagVariationValue(key, VariationValue(booleanValue = newValue), FlagValueType.BOOLEAN)
            is String -> FeatureFlagVariationValue(key, VariationValue(stringValue = newValue), FlagValueType.STRING)
            is Double -> FeatureFlagVariationValue(key, VariationValue(doubleValue = newValue), FlagValueType.DOUBLE)
            is Long -> FeatureFlagVariationValue(key, VariationValue(longValue = newValue), FlagValueType.LONG)
            else -> throw IllegalArgumentException("Unsupported new value type")
        }
        flags[key] = newFlag
    }
}
