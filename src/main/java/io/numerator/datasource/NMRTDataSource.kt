package io.numerator.datasource

import io.numerator.client.NumeratorClient
import io.numerator.context.ContextProvider
import io.numerator.polling.PollingManager
import io.numerator.polling.listener.FlagUpdatedErrorListener
import io.numerator.polling.listener.FlagUpdatedListener
import io.numerator.response.FeatureFlagVariationValue
import io.numerator.response.FlagEvaluationDetail

/**
 * Interface for data sources that provide access to feature flag information.
 *
 * This abstraction allows the client to retrieve and interact with feature flags
 * either directly from a server at runtime or through local polling caches.
 * Implementations can support one or both mechanisms depending on the use case.
 *
 * Implementors of this interface can define how to:
 * - Retrieve single or multiple feature flags from polling (offline/local) sources
 * - Evaluate feature flag values in real-time with contextual data from backend
 * - Manage polling lifecycle, context provision, and listener management
 *
 * While polling lifecycle, context and listener methods provide default implementations
 * (no-op, false or null return), the polling getters and server-side methods are left
 * abstract and must be implemented by subclasses.
 */
interface NMRTDataSource {

    /**
     * Retrieves a single feature flag from the polling cache.
     *
     * @param flagKey The key identifying the feature flag.
     * @return The flag’s current value and metadata, or null if not found.
     */
    fun pollingGetFeatureFlag(flagKey: String): FeatureFlagVariationValue?

    /**
     * Returns the current polling cache as a map of feature flags.
     *
     * @return A map of flag keys to their associated value objects.
     */
    fun pollingGetFeatureFlagsMap(): Map<String, FeatureFlagVariationValue>

    /**
     * Returns the current polling cache as a list of feature flags.
     *
     * @return A list of feature flag objects.
     */
    fun pollingGetFeatureFlags(): List<FeatureFlagVariationValue>

    /**
     * Indicates whether polling is currently active.
     */
    fun isPolling(): Boolean = false

    /**
     * Starts background polling for feature flags.
     */
    fun startPolling() {}

    /**
     * Stops background polling.
     */
    fun stopPolling() {}

    /**
     * Gets the current context provider for this data source.
     */
    fun getContextProvider(): ContextProvider? = null

    /**
     * Sets the context provider to use when evaluating feature flags.
     */
    fun setContextProvider(context: ContextProvider) {}

    /**
     * Adds a listener for flag update events during polling.
     */
    fun addPollingFlagUpdatedListener(listener: FlagUpdatedListener) {}

    /**
     * Removes a previously registered polling flag update listener.
     */
    fun removePollingFlagUpdatedListener(listener: FlagUpdatedListener) {}

    /**
     * Adds a listener for errors that occur during polling.
     */
    fun addPollingFlagUpdatedErrorListener(listener: FlagUpdatedErrorListener) {}

    /**
     * Removes a previously registered polling error listener.
     */
    fun removePollingFlagUpdatedErrorListener(listener: FlagUpdatedErrorListener) {}

    /**
     * Replaces the internal polling manager instance.
     */
    fun setPollingManager(pollingManager: PollingManager) {}

    /**
     * Replaces the internal client instance used for requests.
     */
    fun setClient(clientManager: NumeratorClient) {}

    /**
     * Evaluates a boolean feature flag with server-side rules and context.
     */
    suspend fun serverGetBooleanFeatureFlag(
        flagKey: String,
        context: Map<String, Any>? = null,
        defaultValue: Boolean,
        useDefaultContext: Boolean
    ): Boolean

    /**
     * Retrieves the detailed evaluation of a boolean feature flag.
     */
    suspend fun serverGetBooleanFlagEvaluationDetail(
        flagKey: String,
        context: Map<String, Any>? = null,
        defaultValue: Boolean,
        useDefaultContext: Boolean
    ): FlagEvaluationDetail<Boolean>

    /**
     * Evaluates a string feature flag with server-side rules and context.
     */
    suspend fun serverGetStringFeatureFlag(
        flagKey: String,
        context: Map<String, Any>? = null,
        defaultValue: String,
        useDefaultContext: Boolean
    ): String

    /**
     * Retrieves the detailed evaluation of a string feature flag.
     */
    suspend fun serverGetStringFlagEvaluationDetail(
        flagKey: String,
        context: Map<String, Any>? = null,
        defaultValue: String,
        useDefaultContext: Boolean
    ): FlagEvaluationDetail<String>

    /**
     * Evaluates a long feature flag with server-side rules and context.
     */
    suspend fun serverGetLongFeatureFlag(
        flagKey: String,
        context: Map<String, Any>? = null,
        defaultValue: Long,
        useDefaultContext: Boolean
    ): Long

    /**
     * Retrieves the detailed evaluation of a long feature flag.
     */
    suspend fun serverGetLongFlagEvaluationDetail(
        flagKey: String,
        context: Map<String, Any>? = null,
        defaultValue: Long,
        useDefaultContext: Boolean
    ): FlagEvaluationDetail<Long>

    /**
     * Evaluates a double feature flag with server-side rules and context.
     */
    suspend fun serverGetDoubleFeatureFlag(
        flagKey: String,
        context: Map<String, Any>? = null,
        defaultValue: Double,
        useDefaultContext: Boolean
    ): Double

    /**
     * Retrieves the detailed evaluation of a double feature flag.
     */
    suspend fun serverGetDoubleFlagEvaluationDetail(
        flagKey: String,
        context: Map<String, Any>? = null,
        defaultValue: Double,
        useDefaultContext: Boolean
    ): FlagEvaluationDetail<Double>

}
