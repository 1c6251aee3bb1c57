/*
 * Tests NumeratorFeatureFlagProvider with in-memory data sources: a polling source whose flags the
 * test sets directly, and a server source that answers only for the key and context pairs recorded
 * in it. UserFlags follows the annotated-getter pattern, where each getter passes its own function
 * reference so the provider can read the key and default from the annotation. The first test
 * traces the fallback order for polling getters and the checks on value kind. The second checks
 * context matching and the error details for server lookups.
 */
package io.numerator.client

import io.numerator.datasource.NMRTDataSource
import io.numerator.datasource.testdata.NMRTPollingTestDataSource
import io.numerator.datasource.testdata.NMRTServerTestDataSource
import io.numerator.datasource.testdata.NMRTTestDataSource
import io.numerator.enum_.FlagValueType
import io.numerator.exception.NumeratorException
import io.numerator.response.FeatureFlagVariationValue
import io.numerator.response.FlagEvaluationDetail
import io.numerator.response.VariationValue
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlinx.coroutines.runBlocking

/**
 * Stands for a user's own provider, as ExampleNumeratorFeatureFlag does.
 */
class UserFlags(dataSource: NMRTDataSource) : NumeratorFeatureFlagProvider(dataSource) {
    /**
     * The key and default are read from this annotation through the ::bool reference.
     */
    @NumeratorBooleanFeatureFlag(key = "bool", default = false)
    fun bool(): Boolean = getBooleanFeatureFlag(::bool)

    @NumeratorStringFeatureFlag(key = "str", default = "annotation")
    fun str(): String = getStringFeatureFlag(::str)

    @NumeratorLongFeatureFlag(key = "long", default = 1L)
    fun long(): Long = getLongFeatureFlag(::long)

    @NumeratorDoubleFeatureFlag(key = "double", default = 0.5)
    fun double(): Double = getDoubleFeatureFlag(::double)

    /**
     * The annotation's kind (String) disagrees with the Boolean getter, so calling it throws
     * NumeratorException.
     */
    @NumeratorStringFeatureFlag(key = "long", default = "wrong kind")
    fun notBoolean(): Boolean = getBooleanFeatureFlag(::notBoolean)

    /**
     * It is a suspend function because a lookup with a context goes to the server source.
     */
    @NumeratorStringFeatureFlag(key = "str", default = "annotation")
    suspend fun strFor(context: Map<String, Any>): String = getStringFeatureFlag(::strFor, context)
}

class NumeratorFeatureFlagProviderTest {
    private val polling = NMRTPollingTestDataSource()
    private val server = NMRTServerTestDataSource(mapOf("env" to "prod"))
    /**
     * UserFlags reads from both sources through NMRTTestDataSource; the server source starts with
     * the default context env=prod.
     */
    private val flags = UserFlags(NMRTTestDataSource(polling, server))

    @Test
    fun `polling getters take the polled value, then the backup, then the annotation default`() {
        // With nothing polled and no backup set, the annotation default answers.
        assertEquals("annotation", flags.str())
        flags.setDefaultBackupSource(
            mapOf("str" to FeatureFlagVariationValue("str", VariationValue(stringValue = "backup"), FlagValueType.STRING))
        )
        assertEquals("backup", flags.str())
        // A polled value takes precedence over the backup.
        polling.updateFlagVariation("str", "polled")
        assertEquals("polled", flags.str())

        polling.updateFlagVariation("bool", true)
        polling.updateFlagVariation("long", 5L)
        polling.updateFlagVariation("double", 2.5)
        assertEquals(true, flags.bool())
        assertEquals(5L, flags.long())
        assertEquals(2.5, flags.double())
        assertEquals(setOf("str", "bool", "long", "double"), flags.getFeatureFlagsMap().keys)
        // The value type comes from the Kotlin type passed in: 5L is recorded as LONG.
        assertEquals(FlagValueType.LONG, flags.getFlags().single { it.key == "long" }.valueType)

        assertFailsWith<NumeratorException> { flags.notBoolean() }
        // Int is not among the accepted kinds (Boolean, String, Long, Double), so the test source
        // rejects it.
        assertFailsWith<IllegalArgumentException> { polling.updateFlagVariation("int", 5) }
    }

    @Test
    fun `server lookups answer only the recorded context`() = runBlocking {
        // Recorded against the default context plus user=a; a lookup matches only when its merged
        // context is the same.
        server.updateFlag(FlagEvaluationDetail("str", "served"), mapOf("user" to "a"))
        server.updateFlag(FlagEvaluationDetail("bool", true))
        // Recorded without the default context, so lookups for "num" must also pass
        // useDefaultContext = false.
        server.updateFlag(FlagEvaluationDetail("num", 2L), useDefaultContext = false)

        assertEquals("served", flags.strFor(mapOf("user" to "a")))
        assertEquals(true, flags.getBooleanFlagEvaluationDetail("bool", false).value)
        val otherUser = flags.getStringFlagEvaluationDetail("str", "default", mapOf("user" to "b"))
        // A different user gets the default back, with the reason map carrying kind ERROR and
        // errorKind "Context mismatch".
        assertEquals(FlagEvaluationDetail("str", "default", mapOf("kind" to "ERROR", "errorKind" to "Context mismatch")), otherUser)

        // Changing the default context after recording stops "bool" from matching as well.
        server.setContext("env", "dev")
        assertEquals("ERROR: Context mismatch", flags.getBooleanFlagEvaluationDetail("bool", false).errorMessage)

        val unknown = flags.getLongFlagEvaluationDetail("unknown", 3L, useDefaultContext = false)
        assertEquals(3L, unknown.value)
        assertEquals("ERROR: Flag not found", unknown.errorMessage)
        val otherType = flags.getDoubleFlagEvaluationDetail("num", 0.5, useDefaultContext = false)
        assertEquals(0.5, otherType.value)
        // "num" was recorded as a Long, so a Double request reports "Flag Type mismatch", worded
        // differently from the client's type-mismatch message.
        assertEquals("ERROR: Flag Type mismatch", otherType.errorMessage)
    }
}
