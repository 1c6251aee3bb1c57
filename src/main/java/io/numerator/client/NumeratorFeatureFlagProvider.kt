package io.numerator.client

import io.numerator.config.NumeratorConfig
import io.numerator.context.ContextProvider
import io.numerator.context.DefaultContextProvider
import io.numerator.datasource.DefaultDataSource
import io.numerator.datasource.NMRTDataSource
import io.numerator.exception.NumeratorException
import io.numerator.polling.PollingManager
import io.numerator.polling.listener.FlagUpdatedErrorListener
import io.numerator.polling.listener.FlagUpdatedListener
import io.numerator.response.FeatureFlagVariationValue
import io.numerator.response.FlagEvaluationDetail
import kotlin.reflect.KFunction

abstract class NumeratorFeatureFlagProvider {
    /**
     * Fixed at construction; every public method below delegates to this one instance.
     */
    private val dataSource: NMRTDataSource
    /**
     * Starts empty, so every lookup misses and falls through to the annotation default until a
     * backup source is set.
     */
    private var defaultBackupSource: Map<String, FeatureFlagVariationValue> = mapOf()

    /**
     * Default constructor setting dataSource as DefaultDataSource
     *
    */
    constructor(config: NumeratorConfig, contextProvider: ContextProvider = DefaultContextProvider()) {
        // The context provider passed here is handed to the data source, and it can be swapped
        // later through setContextProvider.
        dataSource = DefaultDataSource(config, contextProvider)
    }

    /**
     * Use dependency injection to supply datasource
     *
    */
    constructor(dataSource: NMRTDataSource) {
        this.dataSource = dataSource
    }

    /**
     * Should be used to supply local values in case Numerator service is down
     * If at the same time an annotation is provided, the value from this source will take precedence
     *
     * @param source map of flag keys to backup values
     */
    fun setDefaultBackupSource(source: Map<String, FeatureFlagVariationValue>) {
        // Replaces the whole backup map rather than merging into it. The reference is stored as
        // given, so later changes to a mutable map passed here are seen by the getters.
        defaultBackupSource = source
    }

    /**
     * Used for getting Boolean feature flag value using polling
     *
     * @param target Function with [NumeratorBooleanFeatureFlag] annotation to get key and default value
     */
    fun getBooleanFeatureFlag(target: KFunction<*>): Boolean {
        // Only annotations kept at runtime are visible here, which is why the flag annotations
        // below use RUNTIME retention. The function needs the boolean annotation specifically; a
        // function carrying only the String, Long or Double annotation throws the same
        // NumeratorException.
        val featureFlag = target.annotations.filterIsInstance<NumeratorBooleanFeatureFlag>().firstOrNull()
            ?: throw NumeratorException("Feature flag incorrectly defined")

        val value = defaultBackupSource[featureFlag.key]
        // A backup entry without a boolean value (for example one holding only a stringValue) is
        // treated as missing, and the annotation default is used instead.
        val defaultValue = value?.value?.booleanValue ?: featureFlag.default

        // Lookup order is the polled value first, then the backup map, then the annotation
        // default. The polled value is used whenever it is non-null, so the backup map only counts
        // when polling has no boolean for this key.
        return dataSource.pollingGetFeatureFlag(featureFlag.key)?.value?.booleanValue
            ?: defaultValue
    }

    /**
     * Used for getting String feature flag value using polling
     *
     * @param target Function with [NumeratorStringFeatureFlag] annotation to get key and default value
     */
    fun getStringFeatureFlag(target: KFunction<*>): String {
        val featureFlag = target.annotations.filterIsInstance<NumeratorStringFeatureFlag>().firstOrNull()
            ?: throw NumeratorException("Feature flag incorrectly defined")

        val value = defaultBackupSource[featureFlag.key]
        val defaultValue = value?.value?.stringValue ?: featureFlag.default

        // Same order as the boolean getter: polled string, then backup map string, then annotation
        // default.
        return dataSource.pollingGetFeatureFlag(featureFlag.key)?.value?.stringValue ?: defaultValue

    }

    /**
     * Used for getting Long feature flag value using polling
     *
     * @param target Function with [NumeratorLongFeatureFlag] annotation to get key and default value
     */
    fun getLongFeatureFlag(target: KFunction<*>): Long {
        val featureFlag = target.annotations.filterIsInstance<NumeratorLongFeatureFlag>().firstOrNull()
            ?: throw NumeratorException("Feature flag incorrectly defined")

        val value = defaultBackupSource[featureFlag.key]
        val defaultValue = value?.value?.longValue ?: featureFlag.default

        // Same order as the boolean getter: polled long, then backup map long, then annotation
        // default.
        return dataSource.pollingGetFeatureFlag(featureFlag.key)?.value?.longValue ?: defaultValue
    }

    /**
     * Used for getting Double feature flag value using polling
     *
     * @param target Function with [NumeratorDoubleFeatureFlag] annotation to get key and default value
     */
    fun getDoubleFeatureFlag(target: KFunction<*>): Double {
        val featureFlag = target.annotations.filterIsInstance<NumeratorDoubleFeatureFlag>().firstOrNull()
            ?: throw NumeratorException("Feature flag incorrectly defined")

        val value = defaultBackupSource[featureFlag.key]
        val defaultValue = value?.value?.doubleValue ?: featureFlag.default

        // Same order as the boolean getter: polled double, then backup map double, then annotation
        // default.
        return dataSource.pollingGetFeatureFlag(featureFlag.key)?.value?.doubleValue ?: defaultValue
    }

    /**
     * Used for calling getBooleanFeatureFlag with additional parameters for datasource creating by default
     * @param target Function with [NumeratorBooleanFeatureFlag] annotation
     * @param context map of context to retrieve
     * @param useDefaultContext should use default context provided by src
     */
    suspend fun getBooleanFeatureFlag(target: KFunction<*>, context: Map<String, Any> = mapOf(), useDefaultContext: Boolean = true):Boolean {
        // When only target is passed, Kotlin resolves the call to the non-suspend polling
        // overload, because it needs no default arguments. Pass context or useDefaultContext to
        // reach this server call. This path ignores the backup map and sends only the annotation
        // default.
        val featureFlag = target.annotations.filterIsInstance<NumeratorBooleanFeatureFlag>().firstOrNull()
            ?: throw NumeratorException("Feature flag incorrectly defined")

        return dataSource.serverGetBooleanFeatureFlag(featureFlag.key, context, featureFlag.default, useDefaultContext)
    }

    /**
     * Used for calling getBooleanFeatureFlagEvaluationDetail with additional parameters for datasource creating by default
     * @param key the flag to evaluate
     * @param defaultValue a value that will be used if there was an error
     * @param context map of context to retrieve
     * @param useDefaultContext should use default context provided by src
     */
    suspend fun getBooleanFlagEvaluationDetail(key: String, defaultValue: Boolean, context: Map<String, Any> = mapOf(), useDefaultContext: Boolean = true):FlagEvaluationDetail<Boolean> {
        // No annotation is read here; the caller's key and defaultValue go straight to the data
        // source, and the backup map is not consulted.
        return dataSource.serverGetBooleanFlagEvaluationDetail(key, context, defaultValue, useDefaultContext)
    }

    /**
     * Used for calling getStringFeatureFlag with additional parameters for datasource creating by default
     * @param target Function with [NumeratorStringFeatureFlag] annotation
     * @param context map of context to retrieve
     * @param useDefaultContext should use default context provided by src
     */
    suspend fun getStringFeatureFlag(target: KFunction<*>, context: Map<String, Any> = mapOf(), useDefaultContext: Boolean = true): String {
        // When only target is passed, this resolves to the polling overload instead; the backup
        // map is not used on this path.
        val featureFlag = target.annotations.filterIsInstance<NumeratorStringFeatureFlag>().firstOrNull()
            ?: throw NumeratorException("Feature flag incorrectly defined")

        return dataSource.serverGetStringFeatureFlag(featureFlag.key, context, featureFlag.default, useDefaultContext)
    }

    /**
     * Used for calling getStringFeatureFlagEvaluationDetail with additional parameters for datasource creating by default
     * @param key the flag to evaluate
     * @param defaultValue a value that will be used if there was an error
     * @param context map of context to retrieve
     * @param useDefaultContext should use default context provided by src
     */
    suspend fun getStringFlagEvaluationDetail(key: String, defaultValue: String, context: Map<String, Any> = mapOf(), useDefaultContext: Boolean = true): FlagEvaluationDetail<String> {
        return dataSource.serverGetStringFlagEvaluationDetail(key, context, defaultValue, useDefaultContext)
    }

    /**
     * Used for calling getLongFeatureFlag with additional parameters for datasource creating by default
     * @param target Function with [NumeratorLongFeatureFlag] annotation
     * @param context map of context to retrieve
     * @param useDefaultContext should use default context provided by src
     */
    suspend fun getLongFeatureFlag(target: KFunction<*>, context: Map<String, Any> = mapOf(), useDefaultContext: Boolean = true): Long {
        // When only target is passed, this resolves to the polling overload instead; the backup
        // map is not used on this path.
        val featureFlag = target.annotations.filterIsInstance<NumeratorLongFeatureFlag>().firstOrNull()
            ?: throw NumeratorException("Feature flag incorrectly defined")

        return dataSource.serverGetLongFeatureFlag(featureFlag.key, context, featureFlag.default, useDefaultContext)
    }

    /**
     * Used for calling getLongFeatureFlagEvaluationDetail with additional parameters for datasource creating by default
     * @param key the flag to evaluate
     * @param default a value that will be used if there was an error
     * @param context map of context to retrieve
     * @param useDefaultContext should use default context provided by src
     */
    suspend fun getLongFlagEvaluationDetail(key: String, default: Long, context: Map<String, Any> = mapOf(), useDefaultContext: Boolean = true): FlagEvaluationDetail<Long> {
        return dataSource.serverGetLongFlagEvaluationDetail(key, context, default, useDefaultContext)
    }

    /**
     * Used for calling getDoubleFeatureFlag with additional parameters for datasource creating by default
     * @param target Function with [NumeratorDoubleFeatureFlag] annotation
     * @param context map of context to retrieve
     * @param useDefaultContext should use default context provided by src
     */
    suspend fun getDoubleFeatureFlag(target: KFunction<*>, context: Map<String, Any> = mapOf(), useDefaultContext: Boolean = true): Double {
        // When only target is passed, this resolves to the polling overload instead; the backup
        // map is not used on this path.
        val featureFlag = target.annotations.filterIsInstance<NumeratorDoubleFeatureFlag>().firstOrNull()
            ?: throw NumeratorException("Feature flag incorrectly defined")

        return dataSource.serverGetDoubleFeatureFlag(featureFlag.key, context, featureFlag.default, useDefaultContext)
    }

    /**
     * Used for calling getDoubleFeatureFlagEvaluationDetail with additional parameters for datasource creating by default
     * @param key the flag to evaluate
     * @param default a value that will be used if there was an error
     * @param context map of context to retrieve
     * @param useDefaultContext should use default context provided by src
     */
    suspend fun getDoubleFlagEvaluationDetail(key: String, default: Double, context: Map<String, Any> = mapOf(), useDefaultContext: Boolean = true): FlagEvaluationDetail<Double> {
        return dataSource.serverGetDoubleFlagEvaluationDetail(key, context, default, useDefaultContext)
    }

    /**
     * Gets all feature flag values for each key
     *
     */
    fun getFlags(): List<FeatureFlagVariationValue> {
        // Returns only what the data source holds from polling; entries from the backup map are
        // not merged in.
        return dataSource.pollingGetFeatureFlags()
    }

    /**
     * Gets all feature flag values for each key in a map
     *
     */
    fun getFeatureFlagsMap(): Map<String, FeatureFlagVariationValue> {
        // Returns only what the data source holds from polling; entries from the backup map are
        // not merged in.
        return dataSource.pollingGetFeatureFlagsMap()
    }

    /**
     * Checks if current provider is polling
     *
     */
    fun isPolling(): Boolean {
        return dataSource.isPolling()
    }

    /**
     * Manually starts polling on the data source
     *
     */
    fun startPolling() {
        dataSource.startPolling()
    }

    /**
     * Manually stops polling on the data source
     *
     */
    fun stopPolling() {
        dataSource.stopPolling()
    }

    /**
     * Nullable, so callers must handle a data source that reports no context provider.
     */
    fun getContextProvider(): ContextProvider? {
        return dataSource.getContextProvider()
    }

    fun setContextProvider(context: ContextProvider) {
        dataSource.setContextProvider(context)
    }

    fun addPollingFlagUpdatedListener(listener: FlagUpdatedListener) {
        dataSource.addPollingFlagUpdatedListener(listener)
    }

    fun removePollingFlagUpdatedListener(listener: FlagUpdatedListener) {
        dataSource.removePollingFlagUpdatedListener(listener)
    }

    fun addPollingFlagUpdatedErrorListener(listener: FlagUpdatedErrorListener) {
        dataSource.addPollingFlagUpdatedErrorListener(listener)
    }

    fun removePollingFlagUpdatedErrorListener(listener: FlagUpdatedErrorListener) {
        dataSource.removePollingFlagUpdatedErrorListener(listener)
    }

    /**
     * Internal, so only code in this module can swap the polling manager of the data source.
     */
    internal fun setPollingManager(pollingManager: PollingManager) {
        dataSource.setPollingManager(pollingManager)
    }

    /**
     * Internal, so only code in this module can attach a client to the data source.
     */
    internal fun setClient(clientManager: NumeratorClient) {
        dataSource.setClient(clientManager)
    }

     /**
     * Used as a decorator to specify which key and default value correspond to a boolean feature flag
     *
     * @param key a string representing the flag key
     * @param default a boolean value representing the default value if no flag value is available
     */
    @Retention(AnnotationRetention.RUNTIME)
    @Target(AnnotationTarget.FUNCTION)
    annotation class NumeratorBooleanFeatureFlag(
        val key: String,
        val default: Boolean,
    )

    /**
     * Used as a decorator to specify which key and default value correspond to a string feature flag
     *
     * @param key a string representing the flag key
     * @param default a string value representing the default value if no flag value is available
     */
    @Retention(AnnotationRetention.RUNTIME)
    @Target(AnnotationTarget.FUNCTION)
    annotation class NumeratorStringFeatureFlag(
        val key: String,
        val default: String
    )

    /**
     * Used as a decorator to specify which key and default value correspond to a long feature flag
     *
     * @param key a string representing the flag key
     * @param default a long value representing the default value if no flag value is available
     */
    @Retention(AnnotationRetention.RUNTIME)
    @Target(AnnotationTarget.FUNCTION)
    annotation class NumeratorLongFeatureFlag(
        val key: String,
        val default: Long
    )

    /**
     * Used as a decorator to specify which key and default value correspond to a double feature flag
     *
     * @param key a string representing the flag key
     * @param default a double value representing the default value if no flag value is available
     */
    @Retention(AnnotationRetention.RUNTIME)
    @Target(AnnotationTarget.FUNCTION)
    annotation class NumeratorDoubleFeatureFlag(
        val key: String,
        val default: Double
    )
}
