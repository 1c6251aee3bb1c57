package io.numerator.datasource.testdata

import io.numerator.context.DefaultContextProvider
import io.numerator.response.FlagEvaluationDetail

/**
 * Each defaultContext entry is set on the provider, so it joins the context used by default in
 * updateFlag and in every typed lookup.
 */
class NMRTServerTestDataSource(defaultContext: Map<String, Any> = emptyMap()) {
    private val contextProvider: DefaultContextProvider = DefaultContextProvider()

    /**
     * Values are kept as Any; each typed getter checks the runtime type when reading.
     */
    private val flags = mutableMapOf<String, FlagEvaluationDetail<Any>>()

    /**
     * The full context each flag was recorded under. A lookup must present an equal map, entry for
     * entry, not just a subset.
     */
    private val flagContexts = mutableMapOf<String, Map<String, Any>>()

    init {
        defaultContext.forEach { (key, value) ->
            contextProvider.set(key, value)
        }
    }

    /**
     * Affects only later updates and lookups; flags already recorded keep the context they were
     * stored with.
     */
    fun setContext(key: String, value: Any) {
        contextProvider.set(key, value)
    }

    private inline fun <reified T : Any> flagEvaluationDetail(
        key: String,
        defaultValue: T,
        context: Map<String, Any>? = null,
        useDefaultContext: Boolean = true
    ): FlagEvaluationDetail<T> {
        val requestContext =
            (if (useDefaultContext) contextProvider.context() else mapOf()) + (context ?: mapOf())
        val flagContext = flagContexts[key] ?: mapOf()

        // Check if the context matches the flag context
        if (flagContext != requestContext) {
            return FlagEvaluationDetail(
                key = key,
                value = defaultValue,
                reason = mapOf("kind" to "ERROR", "errorKind" to "Context mismatch")
            )
        }

        // Retrieve and return the flag if context matches
        val flag = flags[key] ?: return FlagEvaluationDetail(
            key = key,
            value = defaultValue,
            reason = mapOf("kind" to "ERROR", "errorKind" to "Flag not found")
        )

        return when (flag.value) {
            is T -> FlagEvaluationDetail(key = key, value = flag.value, reason = flag.reason)
            else -> FlagEvaluationDetail(
                key = key,
                value = defaultValue,
                reason = mapOf("kind" to "ERROR", "errorKind" to "Flag Type mismatch")
            )
        }
    }

    fun stringFlagEvaluationDetail(
        key: String,
        defaultValue: String,
        context: Map<String, Any>? = null,
        useDefaultContext: Boolean = true
    ): FlagEvaluationDetail<String> {
        // Map plus keeps the right-hand value on duplicate keys. Example: default mapOf("plan" to
        // "free") plus mapOf("plan" to "pro") gives mapOf("plan" to "pro").
        val requestContext =
            (if (useDefaultContext) contextProvider.context() else mapOf()) + (context ?: mapOf())
        // A key never updated has no recorded context, so it matches only an empty request
        // context. With any default context set, an unknown key reports Context mismatch, not Flag
        // not found.
        val flagContext = flagContexts[key] ?: mapOf()

        // Check if the context matches the flag context
        if (flagContext != requestContext) {
            return FlagEvaluationDetail(
                key = key,
                value = defaultValue,
                reason = mapOf("kind" to "ERROR", "errorKind" to "Context mismatch")
            )
        }

        // Retrieve and return the flag if context matches
        val flag = flags[key] ?: return FlagEvaluationDetail(
            key = key,
            value = defaultValue,
            reason = mapOf("kind" to "ERROR", "errorKind" to "Flag not found")
        )

        return when (flag.value) {
            is String -> FlagEvaluationDetail(key = key, value = flag.value, reason = flag.reason)
            else -> FlagEvaluationDetail(
                key = key,
                value = defaultValue,
                reason = mapOf("kind" to "ERROR", "errorKind" to "Flag Type mismatch")
            )
        }
    }

    fun booleanFlagEvaluationDetail(
        key: String,
        defaultValue: Boolean,
        context: Map<String, Any>? = null,
        useDefaultContext: Boolean = true
    ): FlagEvaluationDetail<Boolean> {
        val requestContext =
            (if (useDefaultContext) contextProvider.context() else mapOf()) + (context ?: mapOf())
        val flagContext = flagContexts[key] ?: mapOf()

        // Check if the context matches the flag context
        if (flagContext != requestContext) {
            return FlagEvaluationDetail(
                key = key,
                value = defaultValue,
                reason = mapOf("kind" to "ERROR", "errorKind" to "Context mismatch")
            )
        }

        // Retrieve and return the flag if context matches
        val flag = flags[key] ?: return FlagEvaluationDetail(
            key = key,
            value = defaultValue,
            reason = mapOf("kind" to "ERROR", "errorKind" to "Flag not found")
        )

        return when (flag.value) {
            is Boolean -> FlagEvaluationDetail(key = key, value = flag.value, reason = flag.reason)
            else -> FlagEvaluationDetail(
                key = key,
                value = defaultValue,
                reason = mapOf("kind" to "ERROR", "errorKind" to "Flag Type mismatch")
            )
        }
    }

    fun longFlagEvaluationDetail(
        key: String,
        defaultValue: Long,
        context: Map<String, Any>? = null,
        useDefaultContext: Boolean = true
    ): FlagEvaluationDetail<Long> {
        val requestContext =
            (if (useDefaultContext) contextProvider.context() else mapOf()) + (context ?: mapOf())
        val flagContext = flagContexts[key] ?: mapOf()

        // Check if the context matches the flag context
        if (flagContext != requestContext) {
            return FlagEvaluationDetail(
                key = key,
                value = defaultValue,
                reason = mapOf("kind" to "ERROR", "errorKind" to "Context mismatch")
            )
        }

        // Retrieve and return the flag if context matches
        val flag = flags[key] ?: return FlagEvaluationDetail(
            key = key,
            value = defaultValue,
            reason = mapOf("kind" to "ERROR", "errorKind" to "Flag not found")
        )

        // An Int value such as 1 is boxed as Integer, not Long, so it fails this check and the
        // default comes back with Flag Type mismatch. Store 1L instead.
        return when (flag.value) {
            is Long -> FlagEvaluationDetail(key = key, value = flag.value, reason = flag.reason)
            else -> FlagEvaluationDetail(
                key = key,
                value = defaultValue,
                reason = mapOf("kind" to "ERROR", "errorKind" to "Flag Type mismatch")
            )
        }
    }

    fun doubleFlagEvaluationDetail(
        key: String,
        defaultValue: Double,
        context: Map<String, Any>? = null,
        useDefaultContext: Boolean = true
    ): FlagEvaluationDetail<Double> {
        val requestContext =
            (if (useDefaultContext) contextProvider.context() else mapOf()) + (context ?: mapOf())
        val flagContext = flagContexts[key] ?: mapOf()

        // Check if the context matches the flag context
        if (flagContext != requestContext) {
            return FlagEvaluationDetail(
                key = key,
                value = defaultValue,
                reason = mapOf("kind" to "ERROR", "errorKind" to "Context mismatch")
            )
        }

        // Retrieve and return the flag if context matches
        val flag = flags[key] ?: return FlagEvaluationDetail(
            key = key,
            value = defaultValue,
            reason = mapOf("kind" to "ERROR", "errorKind" to "Flag not found")
        )

        // No numeric conversion happens here: a stored Long such as 2L also fails this check and
        // yields the default.
        return when (flag.value) {
            is Double -> FlagEvaluationDetail(key = key, value = flag.value, reason = flag.reason)
            else -> FlagEvaluationDetail(
                key = key,
                value = defaultValue,
                reason = mapOf("kind" to "ERROR", "errorKind" to "Flag Type mismatch")
            )
        }
    }

    /**
     * Stores the given feature flag together with the context it applies to.
     *
     * @param flag The feature flag to store, provided as a `FlagEvaluationDetail<T>` object.
     * @param context Optional context added to the context recorded for this flag. Later lookups only
     * return the flag when their context equals the recorded one.
     * @param useDefaultContext If true (default), the default context is included in the recorded context.
     * If false, only the provided context is recorded.
     */
    fun <T> updateFlag(
        flag: FlagEvaluationDetail<T>,
        context: Map<String, Any>? = null,
        useDefaultContext: Boolean = true
    ) {
        // Determine the context to use for the update
        var requestContext = if (useDefaultContext) contextProvider.context().toMap() else emptyMap()
        // The caller's entries are added over the default context, so on a shared key the caller's
        // value is recorded. The recorded map is fixed at this call. After a later setContext,
        // lookups that use the default context stop matching until the flag is updated again.
        context?.let { requestContext = requestContext + it }

        // Record the context for this flag update
        flagContexts[flag.key] = requestContext

        // Update the flag in the flags map
        flags[flag.key] = FlagEvaluationDetail(flag.key, flag.value as Any, flag.reason)
    }
}
