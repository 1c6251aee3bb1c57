package io.numerator.polling.listener

/**
 * Listener interface for flag update events.
 *
 * This interface should be implemented to receive notifications when flags are updated.
 */
fun interface FlagUpdatedListener {
    /**
     * Called when flags are updated.
     */
    fun onFlagUpdated()
}
