package io.numerator.context

import java.util.concurrent.ConcurrentHashMap

class DefaultContextProvider: ContextProvider {

    /**
     * A concurrent map lets callers on different threads set, unset and read context without extra
     * locking.
     */
    private val values = ConcurrentHashMap<String, Any>()

    /**
     * Associates the specified value with the specified key in the context map
     * @param key desired key for the value
     * @param value value to associate with the key
     */
    override fun set(key: String, value: Any) {
        values[key] = value
    }

    /**
     * Removes the specified key from the context map
     * @param key the key to unset
     */
    override fun unset(key: String) {
        values.remove(key)
    }

    /**
     * Clears the context map with all keys with their associated values.
     */
    override fun clear() {
        values.clear()
    }

    /**
     * Returns a map that holds object key-value pairs
     * @return a map with all keys that have some value associated with them
     */
    override fun context(): ConcurrentHashMap<String, Any> {
        // Returns the live map, not a copy, so changes made through it alter this provider, and
        // later set or unset calls show through it.
        return values
    }
}
