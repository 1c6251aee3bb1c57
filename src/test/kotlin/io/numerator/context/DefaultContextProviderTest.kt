/*
 * Checks DefaultContextProvider's map behaviour: a repeated key replaces its value, unset removes
 * one key, clear removes them all, and context() reflects each change.
 */
package io.numerator.context

import kotlin.test.Test
import kotlin.test.assertEquals

class DefaultContextProviderTest {
    @Test
    fun `set replaces, unset removes one key and clear removes all`() {
        val provider = DefaultContextProvider()
        provider.set("env", "dev")
        provider.set("env", "prod")
        provider.set("userId", 42)
        // Values need not be strings; an Int is stored as it is.
        assertEquals(mapOf<String, Any>("env" to "prod", "userId" to 42), provider.context())

        provider.unset("env")
        assertEquals(mapOf<String, Any>("userId" to 42), provider.context())

        provider.clear()
        assertEquals(emptyMap(), provider.context())
    }
}
