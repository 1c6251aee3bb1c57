/*
 * Drives ExampleNumeratorFeatureFlag against a MockWebServer in three stages: before any poll
 * answers, after the first poll lands, and for a per-context server lookup. The dispatcher sends
 * the polling path a fixed two-flag list and every other path a single by-key answer, and it
 * records each by-key request body. Two latches set the order: the polling reply is held back
 * until the default-value asserts have run, and the update listener signals when the polled flags
 * are in.
 */
package io.numerator

import io.numerator.config.NumeratorConfig
import io.numerator.context.DefaultContextProvider
import io.numerator.polling.PollingModes
import io.numerator.repository.DefaultCacheFlagProvider
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest

class ExampleNumeratorFeatureFlagTest {
    @Test
    fun `example provider reads defaults, then polled flags, then a server flag for a context`() {
        // Empties the shared file cache so that flags written by an earlier run cannot be read
        // back before the first poll answers.
        DefaultCacheFlagProvider().clear()
        val firstPoll = CountDownLatch(1)
        val byKeyBodies = mutableListOf<String>()
        val server = MockWebServer()
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse = when (request.path) {
                "/api/v1/sdk/feature-flag/polling" -> {
                    // Holds the polling reply until the test counts this latch down, so the
                    // default asserts cannot see polled flags; the 10-second cap keeps a stuck
                    // test from blocking the server thread forever.
                    firstPoll.await(10, TimeUnit.SECONDS)
                    MockResponse().setBody(
                        """{"flags":[{"key":"flag_A","value":{"boolean_value":true},"value_type":"BOOLEAN"},""" +
                            """{"key":"flag_B","value":{"string_value":"polled"},"value_type":"STRING"}]}"""
                    )
                }
                else -> {
                    // The dispatcher runs on server threads, so additions to the list are guarded
                    // by its own lock.
                    synchronized(byKeyBodies) { byKeyBodies.add(request.body.readUtf8()) }
                    MockResponse().setBody("""{"key":"flag_B","value":{"string_value":"served"},"value_type":"STRING"}""")
                }
            }
        }
        server.start()
        val updated = CountDownLatch(1)
        // The trailing slash from server.url("") is stripped so that joined request paths, which
        // start with "/", are not doubled; autoPoll(15) means 15,000 ms, so only the first poll
        // falls within the test.
        val config = NumeratorConfig.Builder().apiKey("key").baseUrl(server.url("").toString().trimEnd('/'))
            .pollingConfig(PollingModes.autoPoll(15) { updated.countDown() })
            .build()
        val contextProvider = DefaultContextProvider().apply { set("env", "test") }
        val provider = ExampleNumeratorFeatureFlag(config, contextProvider)
        try {
            // No poll has answered yet, so both getters give their defaults.
            assertFalse(provider.isFlagEnabled())
            assertEquals("HI NUMERATOR", provider.stringFlagValue())

            firstPoll.countDown()
            assertTrue(updated.await(10, TimeUnit.SECONDS))
            assertTrue(provider.isFlagEnabled())
            assertEquals("polled", provider.stringFlagValue())

            assertEquals("served", runBlocking { provider.getStringFlagValueForContext(mapOf("user" to "u1")) })
            // The by-key body merges the provider's context (env) with the call's context (user),
            // and exactly one by-key request was made.
            assertEquals("""{"key":"flag_B","context":{"env":"test","user":"u1"}}""", byKeyBodies.single())
        } finally {
            provider.stopPolling()
            server.shutdown()
        }
    }
}
