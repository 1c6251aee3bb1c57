/*
 * Keeps one FeatureFlagCollection as a JSON file in the directory given by CacheDirectoryProvider,
 * with a soft in-memory copy in front of it. read returns the memory copy if it is still held,
 * else parses the file and refills memory; write updates memory and then overwrites the file;
 * clear drops both. The three methods synchronize on the instance, so their steps never
 * interleave.
 */
package io.numerator.repository

import com.fasterxml.jackson.databind.ObjectMapper
import io.numerator.config.configureObjectMapper
import io.numerator.exception.NumeratorException
import io.numerator.response.FeatureFlagCollection
import java.io.IOException
import java.lang.ref.SoftReference
import java.nio.file.Files
import java.nio.file.Paths
import java.nio.file.StandardOpenOption
import kotlin.text.Charsets

/**
 * Default implementation of [CacheFlagProvider] for FeatureFlagCollection.
 *
 * Manages caching of feature flags to a file and provides in-memory caching for faster reads.
 */
class DefaultCacheFlagProvider(
    private val cacheDirectoryProvider: CacheDirectoryProvider = CacheDirectoryProvider(),
    private val objectMapper: ObjectMapper = configureObjectMapper(),
) : CacheFlagProvider<FeatureFlagCollection> {

    /**
     * Null until the first successful read or write, and again after clear; the JVM may also
     * reclaim the referent under memory pressure, which sends read back to the file.
     */
    private var cache: SoftReference<FeatureFlagCollection>? = null

    /**
     * Reads the cached feature flags.
     *
     * @return The cached FeatureFlagCollection.
     */
    @Synchronized
    override fun read(): FeatureFlagCollection {
        val cachedValue = cache?.get()
        if (cachedValue != null) {
            return cachedValue
        }

        val path = Paths.get(
            cacheDirectoryProvider.getCacheDirectory().toString(),
            "polling_featureFlags.json"
        )

        // Jackson parse errors are IOExceptions too, so a missing, unreadable or malformed file
        // all give an empty collection and leave cache unset, so the next read retries the file.
        return try {
            objectMapper.readValue(
                Files.readAllBytes(path).toString(Charsets.UTF_8),
                FeatureFlagCollection::class.java
            )
                .also { cache = SoftReference(it) }
        } catch (ex: IOException) {
            FeatureFlagCollection(emptyList())
        }
    }

    /**
     * Writes feature flags to the cache.
     *
     * @param collection The FeatureFlagCollection to cache.
     */
    @Synchronized
    override fun write(collection: FeatureFlagCollection) {
        val path = Paths.get(
            cacheDirectoryProvider.getCacheDirectory().toString(),
            "polling_featureFlags.json"
        )

        val jsonCacheValue = objectMapper.writeValueAsString(collection)
        // Set only after serialization succeeds; if the file write then fails, reads still return
        // this collection while the reference holds.
        cache = SoftReference(collection)

        try {
            // TRUNCATE_EXISTING keeps a shorter new JSON from leaving old trailing bytes;
            // toByteArray encodes UTF-8, matching read.
            Files.write(
                path,
                jsonCacheValue.toByteArray(),
                StandardOpenOption.CREATE,
                StandardOpenOption.TRUNCATE_EXISTING
            )
        } catch (ex: IOException) {
            throw NumeratorException("Error writing to cache file ${ex.message}")
        }
    }

    /**
     * Clears the cached feature flags.
     */
    @Synchronized
    @Throws(NumeratorException::class)
    override fun clear() {
        // Cleared before deleting, so even a failed delete makes the next read go to the file.
        cache = null
        val path = Paths.get(
            cacheDirectoryProvider.getCacheDirectory().toString(),
            "polling_featureFlags.json"
        )

        try {
            Files.deleteIfExists(path)
        } catch (ex: IOException) {
            throw NumeratorException("Error deleting cache file ${ex.message}")
        }
    }
}
