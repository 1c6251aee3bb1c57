/*
 * Joins a NumeratorClient for server-side flag evaluation with a PollingManager that keeps a cache
 * of flags fetched in the background. The client is built from config and the supplied context
 * provider, and the polling manager is built from config.pollingConfig and that same client.
 * Polling getters, lifecycle calls and listener calls go to pollManager. The server* methods call
 * the client's matching *FlagVariationDetail method. The context provider is read and written
 * through client.contextProvider, not through the constructor's context property.
 */
package io.numerator.datasource

import io.numerator.client.NumeratorClient
import io.numerator.config.NumeratorConfig
import io.numerator.context.ContextProvider
import io.numerator.polling.PollingManager
import io.numerator.polling.listener.FlagUpdatedErrorListener
import io.numerator.polling.listener.FlagUpdatedListener
import io.numerator.response.FeatureFlagVariationValue
import io.numerator.response.FlagEvaluationDetail

/**
 * A class that contains client and polling manager.
 */
class DefaultDataSource(val config: NumeratorConfig,
                        val context: ContextProvider
) : NMRTDataSource {
    /**
     * This must stay declared above pollManager, because property initializers run in declaration
     * order and pollManager's initializer reads client. Both fields are vars so that setClient and
     * setPollingManager can swap them.
     */
    private var client: NumeratorClient = NumeratorClient(config, context)
    /**
     * The manager is given the client instance current at construction; a later setClient changes
     * only this class's field, not the reference passed here.
     */
    private var pollManager: PollingManager = PollingManager(
        config.pollingConfig, client
    )

    fun getClient(): NumeratorClient {
        return client
    }

    fun getPollManager(): PollingManager {
        return pollManager
    }

    /**
     * The nullable result of getFlag is passed back unchanged; these polling reads do not start
     * polling.
     */
    override fun pollingGetFeatureFlag(flagKey: String): FeatureFlagVariationValue? {
        return this.pollManager.getFlag(flagKey)
    }

    override fun pollingGetFeatureFlagsMap(): Map<String, FeatureFlagVariationValue> {
        return this.pollManager.getFeatureFlagsMap()
    }

    override fun pollingGetFeatureFlags(): List<FeatureFlagVariationValue> {
        return this.pollManager.getFlags()
    }

    override suspend fun serverGetBooleanFeatureFlag(
        flagKey: String,
        context: Map<String, Any>?,
        defaultValue: Boolean,
        useDefaultContext: Boolean
    ): Boolean {
        // The plain getters differ from the detail variants only by taking .value from the same
        // FlagEvaluationDetail, so both paths share one evaluation and default-value handling.
        return client.booleanFlagVariationDetail(flagKey, context, defaultValue, useDefaultContext).value
    }

    override suspend fun serverGetBooleanFlagEvaluationDetail(
        flagKey: String,
        context: Map<String, Any>?,
        defaultValue: Boolean,
        useDefaultContext: Boolean
    ): FlagEvaluationDetail<Boolean> {
        return client.booleanFlagVariationDetail(flagKey, context, defaultValue, useDefaultContext)
    }

    override suspend fun serverGetStringFeatureFlag(
        flagKey: String,
        context: Map<String, Any>?,
        defaultValue: String,
        useDefaultContext: Boolean
    ): String {
        return client.stringFlagVariationDetail(flagKey, context, defaultValue, useDefaultContext).value
    }

    override suspend fun serverGetStringFlagEvaluationDetail(
        flagKey: String,
        context: Map<String, Any>?,
        defaultValue: String,
        useDefaultContext: Boolean
    ): FlagEvaluationDetail<String> {
        return client.stringFlagVariationDetail(flagKey, context, defaultValue, useDefaultContext)
    }

    override suspend fun serverGetLongFeatureFlag(
        flagKey: String,
        context: Map<String, Any>?,
        defaultValue: Long,
        useDefaultContext: Boolean
    ): Long {
        return client.longFlagVariationDetail(flagKey, context, defaultValue, useDefaultContext).value
    }

    override suspend fun serverGetLongFlagEvaluationDetail(
        flagKey: String,
        context: Map<String, Any>?,
        defaultValue: Long,
        useDefaultContext: Boolean
    ): FlagEvaluationDetail<Long> {
        return client.longFlagVariationDetail(flagKey, context, defaultValue, useDefaultContext)
    }

    override suspend fun serverGetDoubleFeatureFlag(
        flagKey: String,
        context: Map<String, Any>?,
        defaultValue: Double,
        useDefaultContext: Boolean
    ): Double {
        return client.doubleFlagVariationDetail(flagKey, context, defaultValue, useDefaultContext).value
    }

    override suspend fun serverGetDoubleFlagEvaluationDetail(
        flagKey: String,
        context: Map<String, Any>?,
        defaultValue: Double,
        useDefaultContext: Boolean
    ): FlagEvaluationDetail<Double> {
        return client.doubleFlagVariationDetail(flagKey, context, defaultValue, useDefaultContext)
    }

    /**
     * All three lifecycle calls go to whichever manager pollManager currently points at, so after
     * setPollingManager they act on the new one.
     */
    override fun isPolling(): Boolean {
        return pollManager.isPolling()
    }

    override fun startPolling() {
        pollManager.startPolling()
    }

    override fun stopPolling() {
        pollManager.stopPolling()
    }

    /**
     * This reflects setContextProvider, while the constructor's context property keeps the
     * provider passed at construction.
     */
    override fun getContextProvider(): ContextProvider? {
        return client.contextProvider
    }

    override fun setContextProvider(context: ContextProvider) {
        // The provider is set on the current client only; a client swapped in afterwards through
        // setClient brings its own contextProvider.
        client.contextProvider = context
    }

    override fun addPollingFlagUpdatedListener(listener: FlagUpdatedListener) {
        pollManager.addFlagUpdatedListener(listener)
    }

    override fun removePollingFlagUpdatedListener(listener: FlagUpdatedListener) {
        pollManager.removeFlagUpdatedListener(listener)
    }

    override fun addPollingFlagUpdatedErrorListener(listener: FlagUpdatedErrorListener) {
        pollManager.addFlagUpdatedErrorListener(listener)
    }

    override fun removePollingFlagUpdatedErrorListener(listener: FlagUpdatedErrorListener) {
        pollManager.removeFlagUpdatedErrorListener(listener)
    }

    override fun setPollingManager(pollingManager: PollingManager) {
        // This only replaces the reference; nothing here stops the previous manager or moves its
        // registered listeners to the new one.
        pollManager = pollingManager
    }

    override fun setClient(clientManager: NumeratorClient) {
        // The polling manager keeps the client it was built with, so after this swap, polling and
        // server evaluation can go through different clients.
        client = clientManager
    }
}
