package io.numerator.polling.listener

/**
 * Listener interface for flag update error events.
 *
 * This interface should be implemented to handle errors that occur during flag updates.
 */
interface FlagUpdatedErrorListener {
    /**
     * Called when an error occurs during flag update.
     *
     * @param e The exception that occurred.
     */
    fun onError(e: Exception)
}
