/*
 * Round-trips a FeatureFlagCollection through the file cache: one instance writes it, a fresh
 * instance reads back an equal collection, and after clear a new reader gets an empty collection
 * instead of failing.
 */
package io.numerator.repository

import io.numerator.enum_.FlagValueType
import io.numerator.response.FeatureFlagCollection
import io.numerator.response.FeatureFlagVariationValue
import io.numerator.response.VariationValue
import java.io.File
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

class DefaultCacheFlagProviderTest {
    @Test
    fun `a fresh instance reads what another wrote and clear empties it`() {
        val flags = FeatureFlagCollection(
            listOf(
                FeatureFlagVariationValue("flag_A", VariationValue(booleanValue = true), FlagValueType.BOOLEAN),
                FeatureFlagVariationValue("flag_C", VariationValue(longValue = 7L), FlagValueType.LONG),
            )
        )
        DefaultCacheFlagProvider().write(flags)

        // The cache file sits under a fixed name in the system temp directory, so every instance
        // and every run shares it.
        val file = File(CacheDirectoryProvider().getCacheDirectory(), "polling_featureFlags.json")
        // The value type is stored by its enum name under the snake-case key.
        assertTrue(file.readText().contains("\"value_type\":\"BOOLEAN\""))
        val reader = DefaultCacheFlagProvider()
        assertEquals(flags, reader.read())

        reader.clear()
        // After clear, a read returns an empty collection rather than the old flags.
        assertEquals(FeatureFlagCollection(emptyList()), DefaultCacheFlagProvider().read())
    }
}
