package io.numerator.context

/**
 * A mutable key-value context map. Keys and values are non-null, and setting an existing key is
 * expected to replace its value.
 */
interface ContextProvider {
    /**
     * Associates the specified value with the specified key in the context map
     * @param key desired key for the value
     * @param value value to associate with the key
     */
    fun set(key: String, value: Any)

    /**
     * Removes the specified key from the context map
     * @param key the key to unset
     */
    fun unset(key: String)

    /**
     * Clears the context map with all keys with their associated values.
     */
    fun clear()

    /**
     * Returns a map that holds object key-value pairs
     * @return a map with all keys that have some value associated with them
     */
    fun context(): Map<String, Any>
}
