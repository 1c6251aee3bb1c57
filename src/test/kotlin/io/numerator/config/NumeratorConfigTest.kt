/*
 * Checks that Builder.build rejects a config without an API key, and that autoPoll turns seconds
 * into milliseconds while keeping the listener that is passed in.
 */
package io.numerator.config

import io.numerator.polling.PollingModes
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith

class NumeratorConfigTest {
    @Test
    fun `build needs an api key and autoPoll gives the interval in milliseconds`() {
        assertFailsWith<IllegalArgumentException> { NumeratorConfig.Builder().baseUrl("http://localhost").build() }

        var updates = 0
        val config = NumeratorConfig.Builder().apiKey("key")
            .pollingConfig(PollingModes.autoPoll(15) { updates++ })
            .build()

        // 15 seconds × 1000 = 15,000 ms.
        assertEquals(15_000L, config.pollingConfig.pollingInterval)
        config.pollingConfig.flagUpdatedListener!!.onFlagUpdated()
        assertEquals(1, updates)
    }
}
