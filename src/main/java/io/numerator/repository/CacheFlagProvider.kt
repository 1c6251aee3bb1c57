package io.numerator.repository

import io.numerator.exception.NumeratorException

/**
 * Interface defining operations to manage a cache for flag storage.
 *
 * @param T The type of data to be cached.
 */
interface CacheFlagProvider<T> {
    /**
     * Reads data from the cache.
     *
     * @return The cached data of type T.
     */
    fun read(): T

    /**
     * Writes data to the cache.
     *
     * @param collection The data to write to the cache.
     */
    fun write(collection: T)

    /**
     * Clears the cache.
     */
    @Throws(NumeratorException::class)
    fun clear()
}
