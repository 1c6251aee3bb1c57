/*
 * Subclasses NumeratorFeatureFlagProvider with accessors whose annotations give a flag key and a
 * default, and each accessor passes a reference to itself to an inherited getter.
 */
package io.numerator

import io.numerator.client.NumeratorFeatureFlagProvider
import io.numerator.config.NumeratorConfig
import io.numerator.context.ContextProvider
import io.numerator.context.DefaultContextProvider

/**
 * A null contextProvider is replaced by a new DefaultContextProvider before the superclass is
 * built.
 */
class ExampleNumeratorFeatureFlag(
    config: NumeratorConfig,
    contextProvider: ContextProvider?
) : NumeratorFeatureFlagProvider(
    config,
    contextProvider = contextProvider ?: DefaultContextProvider(),
) {

    @NumeratorFeatureFlagProvider.NumeratorBooleanFeatureFlag(key = "flag_A", default = false)
    fun isFlagEnabled(): Boolean = getBooleanFeatureFlag(::isFlagEnabled)

    @NumeratorFeatureFlagProvider.NumeratorStringFeatureFlag(key = "flag_B", default = "HI NUMERATOR")
    fun stringFlagValue(): String = getStringFeatureFlag(::stringFlagValue)

    /**
     * Reads the same flag_B key as stringFlagValue but with an explicit context map, and being
     * suspend it must be called from a coroutine.
     */
    @NumeratorFeatureFlagProvider.NumeratorStringFeatureFlag(key = "flag_B", default = "HI NUMERATOR")
    suspend fun getStringFlagValueForContext(context: Map<String, Any>): String =
        getStringFeatureFlag(::getStringFlagValueForContext, context)
}
