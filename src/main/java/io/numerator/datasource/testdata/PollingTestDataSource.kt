/*
 * Keeps flag variations in memory, keyed by flag key; updateFlagVariation builds each entry from a
 * raw value, and the readers serve that same map.
 */
package io.numerator.datasource.testdata

import io.numerator.enum_.FlagValueType
import io.numerator.response.FeatureFlagVariationValue
import io.numerator.response.VariationValue

internal class PollingTestDataSource {
    private val flags = mutableMapOf<String, FeatureFlagVariationValue>()

    fun flagVariation(key: String) = flags[key]

    fun getFlags() = flags.values.toList()

    /**
     * Returns the live mutable map, so later updates show through it and callers can change it,
     * unlike getFlags, which copies the values into a new list.
     */
    fun getFeatureFlagsMap() = flags

    fun updateFlagVariation(key: String, newValue: Any) {
        // Matches exact runtime types, so an Int such as 5 or a Float throws instead of becoming a
        // LONG or DOUBLE flag.
        val variationValue = when (newValue) {
            is Boolean -> FeatureFlagVariationValue(key, VariationValue(booleanValue = newValue), FlagValueType.BOOLEAN)
            is String -> FeatureFlagVariationValue(key, VariationValue(stringValue = newValue), FlagValueType.STRING)
            is Double -> FeatureFlagVariationValue(key, VariationValue(doubleValue = newValue), FlagValueType.DOUBLE)
            is Long -> FeatureFlagVariationValue(key, VariationValue(longValue = newValue), FlagValueType.LONG)
            else -> throw IllegalArgumentException("Unsupported new value type")
        }
        // Replaces any earlier entry for the same key.
        flags[key] = variationValue
    }
}
