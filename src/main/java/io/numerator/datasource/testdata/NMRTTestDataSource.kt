/*
 * Serves feature-flag lookups from two in-memory test sources instead of any network path, by
 * implementing NMRTDataSource as a pure delegator. Polling-style reads go to the polling test
 * source and server-style evaluations go to the server test source. No state is held here beyond
 * those two references. Every typed value getter calls the same detail method as its paired detail
 * getter and keeps only the value field.
 */
package io.numerator.datasource.testdata

import io.numerator.client.NumeratorClient
import io.numerator.context.ContextProvider
import io.numerator.datasource.NMRTDataSource
import io.numerator.polling.PollingManager
import io.numerator.polling.listener.FlagUpdatedErrorListener
import io.numerator.polling.listener.FlagUpdatedListener
import io.numerator.response.FeatureFlagVariationValue
import io.numerator.response.FlagEvaluationDetail

/**
 * Both sources are supplied at construction, and results depend entirely on what the caller has
 * loaded into them.
 */
class NMRTTestDataSource(
    private val pollingTestDataSource: NMRTPollingTestDataSource,
    private val serverTestDataSource: NMRTServerTestDataSource
) : NMRTDataSource {
    /**
     * Returns null when the polling source has no variation for the key, as the nullable return
     * type allows.
     */
    override fun pollingGetFeatureFlag(flagKey: String): FeatureFlagVariationValue? {
        return pollingTestDataSource.flagVariation(flagKey)
    }

    override fun pollingGetFeatureFlagsMap(): Map<String, FeatureFlagVariationValue> =
        pollingTestDataSource.getFeatureFlagsMap()

    override fun pollingGetFeatureFlags(): List<FeatureFlagVariationValue> =
        pollingTestDataSource.getFlags()

    /**
     * The override receives context before defaultValue, but the server source expects
     * defaultValue second, so each server method reorders the arguments; a new flag type must keep
     * this swap.
     */
    override suspend fun serverGetBooleanFeatureFlag(
        flagKey: String,
        context: Map<String, Any>?,
        defaultValue: Boolean,
        useDefaultContext: Boolean
    ): Boolean {
        // Discards the other detail fields, so a caller that needs more than the value should call
        // serverGetBooleanFlagEvaluationDetail instead.
        return serverTestDataSource.booleanFlagEvaluationDetail(
            flagKey, defaultValue, context, useDefaultContext
        ).value
    }

    override suspend fun serverGetBooleanFlagEvaluationDetail(
        flagKey: String,
        context: Map<String, Any>?,
        defaultValue: Boolean,
        useDefaultContext: Boolean
    ): FlagEvaluationDetail<Boolean> {
        return serverTestDataSource.booleanFlagEvaluationDetail(
            flagKey, defaultValue, context, useDefaultContext
        )
    }

    override suspend fun serverGetStringFeatureFlag(
        flagKey: String,
        context: Map<String, Any>?,
        defaultValue: String,
        useDefaultContext: Boolean
    ): String {
        return serverTestDataSource.stringFlagEvaluationDetail(
            flagKey, defaultValue, context, useDefaultContext
        ).value
    }

    override suspend fun serverGetStringFlagEvaluationDetail(
        flagKey: String,
        context: Map<String, Any>?,
        defaultValue: String,
        useDefaultContext: Boolean
    ): FlagEvaluationDetail<String> {
        return serverTestDataSource.stringFlagEvaluationDetail(
            flagKey, defaultValue, context, useDefaultContext
        )
    }

    /**
     * Long and Double follow the same delegation; defaultValue is forwarded untouched, so any
     * fallback is decided by the server source.
     */
    override suspend fun serverGetLongFeatureFlag(
        flagKey: String,
        context: Map<String, Any>?,
        defaultValue: Long,
        useDefaultContext: Boolean
    ): Long {
        return serverTestDataSource.longFlagEvaluationDetail(
            flagKey, defaultValue, context, useDefaultContext
        ).value
    }

    override suspend fun serverGetLongFlagEvaluationDetail(
        flagKey: String,
        context: Map<String, Any>?,
        defaultValue: Long,
        useDefaultContext: Boolean
    ): FlagEvaluationDetail<Long> {
        return serverTestDataSource.longFlagEvaluationDetail(
            flagKey, defaultValue, context, useDefaultContext
        )
    }

    override suspend fun serverGetDoubleFeatureFlag(
        flagKey: String,
        context: Map<String, Any>?,
        defaultValue: Double,
        useDefaultContext: Boolean
    ): Double {
        return serverTestDataSource.doubleFlagEvaluationDetail(
            flagKey, defaultValue, context, useDefaultContext
        ).value
    }

    override suspend fun serverGetDoubleFlagEvaluationDetail(
        flagKey: String,
        context: Map<String, Any>?,
        defaultValue: Double,
        useDefaultContext: Boolean
    ): FlagEvaluationDetail<Double> {
        return serverTestDataSource.doubleFlagEvaluationDetail(
            flagKey, defaultValue, context, useDefaultContext
        )
    }
}
