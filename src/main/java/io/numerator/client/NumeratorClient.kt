package io.numerator.client

import io.numerator.config.NumeratorConfig
import io.numerator.context.ContextProvider
import io.numerator.response.FeatureFlag
import io.numerator.response.FeatureFlagVariationValue
import io.numerator.response.FlagEvaluationDetail

/**
 * Callers get two failure styles. featureFlags, featureFlagDetails and flagValueByKey can throw
 * NumeratorException in DefaultNumeratorClient. The four *FlagVariationDetail methods catch that
 * exception and return defaultValue with an error reason instead. Those four differ only in value
 * type. In each, when useDefaultContext is true, the provider's context is merged under the
 * caller's context, and caller keys win on a clash.
 */
interface NumeratorClient {
    /**
     * The [contextProvider] property represents the context provider used to handle requests.
     */
    var contextProvider: ContextProvider

    /**
     * Retrieves the version of the client SDK.
     *
     * @return The version of the client SDK.
     */
    fun version(): String

    /**
     * Retrieves a list of feature flags.
     *
     * @param page The page number of the feature flags to retrieve. Default is 0.
     * @param size The number of feature flags to retrieve per page. Default is 10.
     * @return The list of feature flags.
     */
    fun featureFlags(page: Int = 0, size: Int = 10): List<FeatureFlag>

    /**
     * Retrieves the feature flag details for a specific flag key.
     *
     * @param flagKey The key of the feature flag.
     * @return The details of the feature flag.
     */
    fun featureFlagDetails(flagKey: String): FeatureFlag?

    /**
     * Retrieves the value of a feature flag by its key.
     *
     *
     * @param flagKey The key of the feature flag.
     * @param context The context object to be associated with the feature flag (optional).
     * @return The value of the feature flag.
     */
    fun flagValueByKey(flagKey: String, context: Map<String, Any?>? = null): FeatureFlagVariationValue

    /**
     * Retrieves the value of a feature boolean flag variation by its key.
     *
     * @param flagKey The key of the feature flag.
     * @param context The context object to be associated with the feature flag (optional).
     * @param defaultValue The default value to return if the feature flag is not found or for some reason an error is thrown.
     * @param useDefaultContext A boolean flag indicating whether to set the default context to include for all evaluation requests.
     * @return A FlagEvaluationDetail object containing the value of the feature flag.
     */
    fun booleanFlagVariationDetail(
        flagKey: String,
        context: Map<String, Any?>? = null,
        defaultValue: Boolean,
        useDefaultContext: Boolean
    ): FlagEvaluationDetail<Boolean>

    /**
     * Retrieves the value of a feature long flag variation by its key.
     *
     * @param flagKey The key of the feature flag.
     * @param context The context object to be associated with the feature flag (optional).
     * @param defaultValue The default value to return if the feature flag is not found or for some reason an error is thrown.
     * @param useDefaultContext A boolean flag indicating whether to set the default context to include for all evaluation requests.
     * @return A FlagEvaluationDetail object containing the value of the feature flag.
     */
    fun longFlagVariationDetail(
        flagKey: String,
        context: Map<String, Any?>? = null,
        defaultValue: Long,
        useDefaultContext: Boolean
    ): FlagEvaluationDetail<Long>

    /**
     * Retrieves the value of a feature string flag variation by its key.
     *
     * @param flagKey The key of the feature flag.
     * @param context The context object to be associated with the feature flag (optional).
     * @param defaultValue The default value to return if the feature flag is not found or for some reason an error is thrown.
     * @param useDefaultContext A boolean flag indicating whether to set the default context to include for all evaluation requests.
     * @return A FlagEvaluationDetail object containing the value of the feature flag.
     */
    fun stringFlagVariationDetail(
        flagKey: String,
        context: Map<String, Any?>? = null,
        defaultValue: String,
        useDefaultContext: Boolean
    ): FlagEvaluationDetail<String>

    /**
     * Retrieves the value of a feature double flag variation by its key.
     *
     * @param flagKey The key of the feature flag.
     * @param context The context object to be associated with the feature flag (optional).
     * @param defaultValue The default value to return if the feature flag is not found or for some reason an error is thrown.
     * @param useDefaultContext A boolean flag indicating whether to set the default context to include for all evaluation requests.
     * @return A FlagEvaluationDetail object containing the value of the feature flag.
     */
    fun doubleFlagVariationDetail(
        flagKey: String,
        context: Map<String, Any?>? = null,
        defaultValue: Double,
        useDefaultContext: Boolean
    ): FlagEvaluationDetail<Double>
}

/**
 * Called like a constructor; each call returns a new DefaultNumeratorClient.
 */
fun NumeratorClient(
    clientConfig: NumeratorConfig,
    contextProvider: ContextProvider
): NumeratorClient = DefaultNumeratorClient(clientConfig, contextProvider)
