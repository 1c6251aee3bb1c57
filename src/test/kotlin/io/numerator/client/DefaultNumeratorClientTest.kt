/*
 * Checks NumeratorClient's HTTP contract against a MockWebServer whose answers are queued, so each
 * call uses the next enqueued response and takeRequest returns the requests in the order they were
 * sent. One test covers request paths, bodies, headers and parsing for the listing, detail and
 * by-key calls. One covers how error statuses become NumeratorException. One covers the
 * variation-detail methods, which merge context when asked and fall back to the given default with
 * an error message instead of throwing.
 */
package io.numerator.client

import io.numerator.config.NumeratorConfig
import io.numerator.context.DefaultContextProvider
import io.numerator.exception.NumeratorException
import java.time.Instant
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertNull
import kotlin.test.assertTrue
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer

class DefaultNumeratorClientTest {
    /**
     * The server starts as soon as the test instance is built and is shut down after each test.
     */
    private val server = MockWebServer().apply { start() }
    private val contextProvider = DefaultContextProvider().apply { set("env", "prod"); set("user", "a") }

    /**
     * The base URL can be overridden so that one test can point the client at an address that
     * refuses connections.
     */
    private fun client(baseUrl: String = server.url("").toString().trimEnd('/')) =
        NumeratorClient(NumeratorConfig.Builder().apiKey("test-key").baseUrl(baseUrl).build(), contextProvider)

    @AfterTest
    fun shutdown() = server.shutdown()

    @Test
    fun `listing, detail and by-key send their requests and parse the answers`() {
        val flagJson = """{"name":"Flag C","key":"flag_C","status":"ON",""" +
            """"default_on_variation":{"name":"on","value":{"long_value":100}},""" +
            """"default_off_variation":{"name":"off","value":{"long_value":1}},""" +
            """"value_type":"LONG","created_at":"2026-01-15T10:10:00Z"}"""
        // Three answers are used in call order: listing, then detail, then by-key.
        server.enqueue(MockResponse().setBody("""{"count":3,"data":[$flagJson]}"""))
        server.enqueue(MockResponse().setBody(flagJson))
        server.enqueue(MockResponse().setBody("""{"key":"flag_C","value":{"long_value":100},"value_type":"LONG"}"""))
        val client = client()

        // Page and size travel in the JSON body, not the query string, as the listing assertion
        // below shows.
        val page = client.featureFlags(page = 1, size = 2)
        // created_at parses straight into an Instant, which needs the mapper's java.time support.
        assertEquals(Instant.parse("2026-01-15T10:10:00Z"), page.single().createdAt)
        assertEquals(100L, page.single().defaultOnVariation.value.longValue)
        val listing = server.takeRequest()
        assertEquals("/api/v1/sdk/feature-flag/listing", listing.path)
        assertEquals("""{"page":1,"size":2}""", listing.body.readUtf8())
        assertEquals("test-key", listing.getHeader("X-NUM-API-KEY"))
        assertEquals("application/json", listing.getHeader("Accept"))
        // The check uses startsWith because the header may carry a charset suffix after the media
        // type.
        assertTrue(listing.getHeader("Content-Type")!!.startsWith("application/json"))

        assertEquals("Flag C", client.featureFlagDetails("flag_C")!!.name)
        // The detail call puts the key in the query string.
        assertEquals("/api/v1/sdk/feature-flag/detail-by-key?key=flag_C", server.takeRequest().path)

        assertEquals(100L, client.flagValueByKey("flag_C", mapOf("x" to 1)).value.longValue)
        // flagValueByKey sends only the context it is given, so the client's env and user entries
        // are absent here.
        assertEquals("""{"key":"flag_C","context":{"x":1}}""", server.takeRequest().body.readUtf8())

        // version() reads the SDK_VERSION system property, as this assertion shows.
        System.setProperty("SDK_VERSION", "1.2.3")
        assertEquals("1.2.3", client.version())
    }

    @Test
    fun `failing calls throw with the mapped message and status`() {
        // Four failures, used in order by the next four calls.
        server.enqueue(MockResponse().setResponseCode(404).setBody("""{"message":"Flag nope not found"}"""))
        server.enqueue(MockResponse().setResponseCode(400))
        server.enqueue(MockResponse().setResponseCode(401))
        server.enqueue(MockResponse().setResponseCode(503).setBody("down"))
        val client = client()

        val notFound = assertFailsWith<NumeratorException> { client.featureFlagDetails("nope") }
        // On a 404 the raw body becomes the message and the status is kept; comparing whole
        // exceptions passes only when message and status both match.
        assertEquals(NumeratorException("""{"message":"Flag nope not found"}""", 404), notFound)
        // An empty 400 still carries its status.
        assertEquals(400, assertFailsWith<NumeratorException> { client.featureFlags() }.status)
        // A 401 gets a fixed message about the SDK key in place of the body.
        assertEquals(
            "Your SDK Key seems to be wrong. You can find the valid SDK Key at https://web-dashboard.example/api-key",
            assertFailsWith<NumeratorException> { client.flagValueByKey("flag_A") }.message
        )
        // A 503 keeps its raw body as the message.
        assertEquals(NumeratorException("down", 503), assertFailsWith<NumeratorException> { client.featureFlags() })
    }

    @Test
    fun `variation details merge the context and fall back to the default`() {
        server.enqueue(MockResponse().setBody("""{"key":"flag_A","value":{"boolean_value":true},"value_type":"BOOLEAN"}"""))
        server.enqueue(MockResponse().setBody("""{"key":"flag_B","value":{"string_value":"hi"},"value_type":"STRING"}"""))
        server.enqueue(MockResponse().setBody("""{"key":"flag_A","value":{"boolean_value":true},"value_type":"BOOLEAN"}"""))
        server.enqueue(MockResponse().setResponseCode(404).setBody("{}"))
        val client = client()

        // The last argument true merges the client's context with the call's: user "b" replaces
        // "a", and env "prod" is kept.
        val bool = client.booleanFlagVariationDetail("flag_A", mapOf("user" to "b"), false, true)
        assertEquals(true, bool.value)
        assertNull(bool.reason)
        assertEquals("""{"key":"flag_A","context":{"env":"prod","user":"b"}}""", server.takeRequest().body.readUtf8())

        // With false, only the call's own context is sent.
        assertEquals("hi", client.stringFlagVariationDetail("flag_B", mapOf("x" to 1), "d", false).value)
        assertEquals("""{"key":"flag_B","context":{"x":1}}""", server.takeRequest().body.readUtf8())

        // flag_A answers with a boolean, so a double request gives back the default 0.5 and a
        // type-mismatch message instead of throwing.
        val mismatch = client.doubleFlagVariationDetail("flag_A", null, 0.5, true)
        assertEquals(0.5, mismatch.value)
        assertEquals("ERROR: Type mismatch or unsupported type", mismatch.errorMessage)

        // A 404 yields the default 7 and "Flag not found".
        val missing = client.longFlagVariationDetail("nope", null, 7L, true)
        assertEquals(7L, missing.value)
        assertEquals("ERROR: Flag not found", missing.errorMessage)

        // Port 1 refuses the connection, and that failure also reports "Flag not found", so the
        // message alone cannot tell an unreachable server from a missing flag.
        val refused = client("http://127.0.0.1:1").booleanFlagVariationDetail("flag_A", null, false, true)
        assertEquals("ERROR: Flag not found", refused.errorMessage)
    }
}
