/*
 * Declares how flag values are read, in two styles: plain polling calls that return one flag by
 * key, all flags keyed by flag key, or all flags as a list, and suspending server calls with one
 * value method and one evaluation-detail method for each of Boolean, String, Long and Double, all
 * returning nullable results.
 */
package io.numerator.datasource

import io.numerator.response.FeatureFlagVariationValue
import io.numerator.response.FlagEvaluationDetail

internal interface DataSource {
    fun pollingGetFeatureFlag(flagKey: String): FeatureFlagVariationValue?
    fun pollingGetFeatureFlagsMap(): Map<String, FeatureFlagVariationValue>
    fun pollingGetFeatureFlags(): List<FeatureFlagVariationValue>
    /**
     * Context defaults to null but defaultValue and useDefaultContext have no default, so a caller
     * that skips context must pass the later arguments by name.
     */
    suspend fun serverGetBooleanFeatureFlag(flagKey: String, context: Map<String, Any>? = null, defaultValue: Boolean, useDefaultContext: Boolean): Boolean?
    suspend fun serverGetBooleanFlagEvaluationDetail(flagKey: String, context: Map<String, Any>? = null, defaultValue: Boolean, useDefaultContext: Boolean): FlagEvaluationDetail<Boolean>?
    suspend fun serverGetStringFeatureFlag(flagKey: String, context: Map<String, Any>? = null, defaultValue: String, useDefaultContext: Boolean): String?
    suspend fun serverGetStringFlagEvaluationDetail(flagKey: String, context: Map<String, Any>? = null, defaultValue: String, useDefaultContext: Boolean): FlagEvaluationDetail<String>?
    suspend fun serverGetLongFeatureFlag(flagKey: String, context: Map<String, Any>? = null, defaultValue: Long, useDefaultContext: Boolean): Long?
    suspend fun serverGetLongFlagEvaluationDetail(flagKey: String, context: Map<String, Any>? = null, defaultValue: Long, useDefaultContext: Boolean): FlagEvaluationDetail<Long>?
    suspend fun serverGetDoubleFeatureFlag(flagKey: String, context: Map<String, Any>? = null, defaultValue: Double, useDefaultContext: Boolean): Double?
    suspend fun serverGetDoubleFlagEvaluationDetail(flagKey: String, context: Map<String, Any>? = null, defaultValue: Double, useDefaultContext: Boolean): FlagEvaluationDetail<Double>?
}
