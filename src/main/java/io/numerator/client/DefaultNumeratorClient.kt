/*
 * Implements the client by unwrapping each NumeratorService call with get() and turning the
 * response status into data or a NumeratorException. The four typed variation methods share one
 * flow. Each builds a context from contextProvider and the caller's map, fetches the raw value
 * with flagValueByKey, then lets convertVariationValue and createFlagEvaluationDetail check the
 * type and pick the typed field. A NumeratorException on that path becomes a detail carrying the
 * default and an error reason. contextProvider is a public var read on every evaluation, so
 * replacing it affects later calls.
 */
package io.numerator.client

import io.numerator.config.NumeratorConfig
import io.numerator.config.configureObjectMapper
import io.numerator.context.ContextProvider
import io.numerator.context.DefaultContextProvider
import io.numerator.enum_.FlagValueType
import io.numerator.exception.NumeratorException
import io.numerator.network.HttpClient
import io.numerator.response.FeatureFlag
import io.numerator.response.FeatureFlagVariationValue
import io.numerator.response.FlagEvaluationDetail
import io.numerator.response.NumeratorError
import io.numerator.response.Status
import io.numerator.service.NumeratorService

class DefaultNumeratorClient(
    config: NumeratorConfig,
    override var contextProvider: ContextProvider = DefaultContextProvider(),
) : NumeratorClient {
    /**
     * One service and HttpClient are created per client instance, from the given config and a
     * mapper from configureObjectMapper.
     */
    internal val service = NumeratorService(HttpClient(config, configureObjectMapper()))

    override fun version(): String {
        // Reads the JVM system property SDK_VERSION, giving an empty string when it is unset.
        return System.getProperty("SDK_VERSION") ?: ""
    }

    override fun featureFlags(page: Int, size: Int): List<FeatureFlag> {
        val response = service.flagList(page = page, size = size).get()

        // A FETCHED response with no body or no inner list, and any status other than FETCHED or
        // FAILED, both give an empty list, so only FAILED reaches the caller as an exception.
        return when (response.status) {
            Status.FETCHED -> {
                val flagListResponse = response.data
                flagListResponse?.data ?: emptyList()
            }

            Status.FAILED -> {
                throw handleErrorResponse(response.error)
            }

            else -> emptyList()
        }

    }

    override fun featureFlagDetails(flagKey: String): FeatureFlag? {
        val response = service.flagDetailByKey(flagKey = flagKey).get()

        // Unlike featureFlags, every path except FETCHED with data throws, so this never returns
        // null despite the nullable type.
        return when (response.status) {
            Status.FETCHED -> {
                response.data
                    ?: throw handleErrorResponse(NumeratorError(message = "Flag not found"))
            }

            Status.FAILED -> {
                throw handleErrorResponse(response.error)
            }

            else -> {
                throw handleErrorResponse(NumeratorError(message = "Flag not found"))
            }
        }
    }

    override fun flagValueByKey(flagKey: String, context: Map<String, Any?>?): FeatureFlagVariationValue {
        // The context is sent as given, including null; merging with the provider context happens
        // only in the typed variation methods below.
        val response = service.flagValueByKey(flagKey = flagKey, context = context).get()

        return when (response.status) {
            Status.FETCHED -> {
                response.data
                    ?: throw handleErrorResponse(NumeratorError(message = "Flag not found"))
            }

            Status.FAILED -> {
                throw handleErrorResponse(response.error)
            }

            else -> {
                throw handleErrorResponse(NumeratorError(message = "Flag not found"))
            }
        }
    }

    override fun booleanFlagVariationDetail(
        flagKey: String,
        context: Map<String, Any?>?,
        defaultValue: Boolean,
        useDefaultContext: Boolean,
    ): FlagEvaluationDetail<Boolean> {
        // With useDefaultContext false the provider is not consulted and evaluation starts from an
        // empty map.
        var evaluateContext: Map<String, Any?> =
            if (useDefaultContext) contextProvider.context() else mapOf()

        // evaluateContext is a read-only Map held in a var, so += builds a new map and leaves the
        // provider's map untouched; caller keys win on collision, e.g. provider {plan=free, id=a}
        // plus context {plan=pro} gives {plan=pro, id=a}.
        context?.let { evaluateContext += it }

        return try {
            val flagVariationValue = flagValueByKey(flagKey = flagKey, context = evaluateContext)
            convertVariationValue(flagVariationValue, defaultValue)
        } catch (e: NumeratorException) {
            FlagEvaluationDetail(
                value = defaultValue,
                reason = mapOf("kind" to "ERROR", "errorKind" to "Flag not found"),
                key = flagKey
            )
        }
    }

    /**
     * Same flow as booleanFlagVariationDetail; the Long default is what makes
     * convertVariationValue expect LONG.
     */
    override fun longFlagVariationDetail(
        flagKey: String,
        context: Map<String, Any?>?,
        defaultValue: Long,
        useDefaultContext: Boolean,
    ): FlagEvaluationDetail<Long> {
        var evaluateContext: Map<String, Any?> =
            if (useDefaultContext) contextProvider.context() else mapOf()

        context?.let { evaluateContext += it }

        return try {
            val flagVariationValue = flagValueByKey(flagKey = flagKey, context = evaluateContext)
            convertVariationValue(flagVariationValue, defaultValue)
        } catch (e: NumeratorException) {
            FlagEvaluationDetail(
                value = defaultValue,
                reason = mapOf("kind" to "ERROR", "errorKind" to "Flag not found"),
                key = flagKey
            )
        }
    }

    /**
     * Same flow again; a String default selects the STRING check.
     */
    override fun stringFlagVariationDetail(
        flagKey: String,
        context: Map<String, Any?>?,
        defaultValue: String,
        useDefaultContext: Boolean,
    ): FlagEvaluationDetail<String> {
        var evaluateContext: Map<String, Any?> =
            if (useDefaultContext) contextProvider.context() else mapOf()

        context?.let { evaluateContext += it }

        return try {
            val flagVariationValue = flagValueByKey(flagKey = flagKey, context = evaluateContext)
            convertVariationValue(flagVariationValue, defaultValue)
        } catch (e: NumeratorException) {
            FlagEvaluationDetail(
                value = defaultValue,
                reason = mapOf("kind" to "ERROR", "errorKind" to "Flag not found"),
                key = flagKey
            )
        }
    }

    /**
     * Same flow; a Double default selects DOUBLE, so a LONG-typed flag is not widened and falls
     * back to the default.
     */
    override fun doubleFlagVariationDetail(
        flagKey: String,
        context: Map<String, Any?>?,
        defaultValue: Double,
        useDefaultContext: Boolean,
    ): FlagEvaluationDetail<Double> {
        var evaluateContext: Map<String, Any?> =
            if (useDefaultContext) contextProvider.context() else mapOf()

        context?.let { evaluateContext += it }

        return try {
            val flagVariationValue = flagValueByKey(flagKey = flagKey, context = evaluateContext)
            convertVariationValue(flagVariationValue, defaultValue)
        } catch (e: NumeratorException) {
            FlagEvaluationDetail(
                value = defaultValue,
                reason = mapOf("kind" to "ERROR", "errorKind" to "Flag not found"),
                key = flagKey
            )
        }
    }

    /**
     * T is erased at runtime, so the expected flag type is chosen from the runtime class of the
     * default value. The else branch is reached only for defaults outside the four supported types.
     * The public callers in this class never pass such a default.
     */
    private fun <T> convertVariationValue(flagVariationValue: FeatureFlagVariationValue, defaultValue: T): FlagEvaluationDetail<T> {
        return when {
            defaultValue is String -> createFlagEvaluationDetail(flagVariationValue, FlagValueType.STRING, defaultValue)
            defaultValue is Boolean -> createFlagEvaluationDetail(flagVariationValue, FlagValueType.BOOLEAN, defaultValue)
            defaultValue is Long -> createFlagEvaluationDetail(flagVariationValue, FlagValueType.LONG, defaultValue)
            defaultValue is Double -> createFlagEvaluationDetail(flagVariationValue, FlagValueType.DOUBLE, defaultValue)
            else -> FlagEvaluationDetail(
                value = defaultValue,
                reason = mapOf("kind" to "ERROR", "errorKind" to "Type mismatch or unsupported type"),
                key = flagVariationValue.key
            )
        }
    }

    private fun <T> createFlagEvaluationDetail(
        flagVariationValue: FeatureFlagVariationValue,
        expectedType: FlagValueType,
        defaultValue: T
    ): FlagEvaluationDetail<T> {
        // valueType must equal the expected type exactly: valueType LONG with default 5 and
        // longValue 7 gives 7 with a null reason, while valueType DOUBLE with the same default
        // gives 5 and a type-mismatch reason.
        return if (flagVariationValue.valueType == expectedType) {
            FlagEvaluationDetail(
                key = flagVariationValue.key,
                value = when (expectedType) {
                    // These casts are unchecked since T is erased, and they hold because
                    // expectedType came from the default's class; a null typed field falls back to
                    // the default with a null reason, so it reads as a success.
                    FlagValueType.STRING -> flagVariationValue.value.stringValue as T? ?: defaultValue
                    FlagValueType.BOOLEAN -> flagVariationValue.value.booleanValue as T? ?: defaultValue
                    FlagValueType.LONG -> flagVariationValue.value.longValue as T? ?: defaultValue
                    FlagValueType.DOUBLE -> flagVariationValue.value.doubleValue as T? ?: defaultValue
                },
                reason = null
            )
        } else {
            FlagEvaluationDetail(
                value = defaultValue,
                reason = mapOf("kind" to "ERROR", "errorKind" to "Type mismatch or unsupported type"),
                key = flagVariationValue.key
            )
        }
    }


    /**
     * Returns the exception rather than throwing it, so call sites write throw
     * handleErrorResponse(...); a null error, or one without httpStatus, gets status 500.
     */
    private fun handleErrorResponse(error: NumeratorError?): NumeratorException {
        val message = error?.message ?: "Numerator Unknown error"
        val statusCode = error?.httpStatus ?: 500

        return NumeratorException(message = message, status = statusCode)
    }
}
