/*
 * Tests the polling loop in DefaultDataSource against a MockWebServer; building the data source
 * runs a first poll, with the interval and listeners taken from NumeratorPollingConfig. The first
 * test covers conditional requests: the dispatcher answers 304 while If-None-Match equals the
 * current version, so the update listener fires only when the version changes, flags survive a
 * restart and are dropped on stop. The second shows that with pollImmediate off a single poll
 * runs, its failure reaches the error listener, and a later startPolling begins regular polling.
 */
package io.numerator.polling

import io.numerator.config.NumeratorConfig
import io.numerator.config.NumeratorPollingConfig
import io.numerator.context.DefaultContextProvider
import io.numerator.datasource.DefaultDataSource
import io.numerator.polling.listener.FlagUpdatedErrorListener
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicReference
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest

class PollingManagerTest {
    private val flagsJson = """{"flags":[{"key":"flag_A","value":{"boolean_value":true},"value_type":"BOOLEAN"}]}"""
    private val server = MockWebServer().apply { start() }

    private fun dataSource(pollingConfig: NumeratorPollingConfig) = DefaultDataSource(
        NumeratorConfig.Builder().apiKey("key").baseUrl(server.url("").toString().trimEnd('/'))
            .pollingConfig(pollingConfig).build(),
        DefaultContextProvider().apply { set("env", "prod") }
    )

    @AfterTest
    fun shutdown() = server.shutdown()

    @Test
    fun `polls store the flags, send the ETag back, keep the flags on 304 and over a restart until stopped`() {
        // The current ETag; changing it makes the next poll receive the full body again.
        val version = AtomicReference("\"v1\"")
        server.dispatcher = object : Dispatcher() {
            // Called on a server thread for each request.
            override fun dispatch(request: RecordedRequest): MockResponse =
                if (request.getHeader("If-None-Match") == version.get()) MockResponse().setResponseCode(304)
                else MockResponse().setHeader("ETag", version.get()).setBody(flagsJson)
        }
        // Expects two updates: the first v1 body and the later v2 body; 304 answers must not
        // count.
        val updates = CountDownLatch(2)
        val source = dataSource(NumeratorPollingConfig(pollingInterval = 100, flagUpdatedListener = { updates.countDown() }))

        // No startPolling call comes first: building the data source alone sends this request.
        val first = server.takeRequest(5, TimeUnit.SECONDS)!!
        assertEquals("/api/v1/sdk/feature-flag/polling", first.path)
        assertEquals("""{"context":{"env":"prod"}}""", first.body.readUtf8())
        // The second poll echoes the ETag from the first reply.
        assertEquals("\"v1\"", server.takeRequest(5, TimeUnit.SECONDS)!!.getHeader("If-None-Match"))
        // Waits for a third request so that at least one 304 was handled before checking that only
        // one update fired.
        server.takeRequest(5, TimeUnit.SECONDS)
        assertTrue(source.isPolling())
        assertEquals(1L, updates.count)
        assertEquals(true, source.pollingGetFeatureFlag("flag_A")!!.value.booleanValue)
        assertEquals(listOf("flag_A"), source.pollingGetFeatureFlags().map { it.key })
        assertEquals(setOf("flag_A"), source.pollingGetFeatureFlagsMap().keys)

        // Calling startPolling while already polling keeps the stored flags.
        source.startPolling()
        assertTrue(source.isPolling())
        assertEquals(setOf("flag_A"), source.pollingGetFeatureFlagsMap().keys)
        version.set("\"v2\"")
        // v2 no longer matches the echoed ETag, so the next poll gets a full body and the second
        // update.
        assertTrue(updates.await(5, TimeUnit.SECONDS))

        source.stopPolling()
        assertFalse(source.isPolling())
        // Stopping also empties the in-memory flags.
        assertEquals(emptyList(), source.pollingGetFeatureFlags())
        // The first pause lets any request already in flight finish; an unchanged count over the
        // next 300 ms, three intervals, shows that no timer is left running.
        Thread.sleep(300)
        val count = server.requestCount
        Thread.sleep(300)
        assertEquals(count, server.requestCount)
    }

    @Test
    fun `without pollImmediate one poll runs, a failure reaches the error listener and startPolling polls again`() {
        // The 500's body "boom" becomes the exception message that the error listener filters on.
        server.enqueue(MockResponse().setResponseCode(500).setBody("boom"))
        server.enqueue(MockResponse().setBody(flagsJson))
        val errors = CountDownLatch(1)
        val source = dataSource(
            NumeratorPollingConfig(pollImmediate = false, pollingInterval = 100, flagUpdatedErrorListener = object : FlagUpdatedErrorListener {
                override fun onError(e: Exception) {
                    if (e.message == "boom") errors.countDown()
                }
            })
        )

        assertTrue(errors.await(5, TimeUnit.SECONDS))
        Thread.sleep(300)
        // After three intervals there is still one request: without pollImmediate no repeating
        // schedule was started.
        assertEquals(1, server.requestCount)
        assertFalse(source.isPolling())

        val updated = CountDownLatch(1)
        // A listener added after construction also receives updates.
        source.addPollingFlagUpdatedListener { updated.countDown() }
        source.startPolling()
        assertTrue(source.isPolling())
        // startPolling polls again and uses the second queued answer.
        assertTrue(updated.await(5, TimeUnit.SECONDS))
        assertEquals(true, source.pollingGetFeatureFlag("flag_A")!!.value.booleanValue)
        source.stopPolling()
    }
}
