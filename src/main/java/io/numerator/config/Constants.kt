/*
 * Holds the default polling interval that NumeratorPollingConfig falls back to.
 */
package io.numerator.config

internal object Constants {
    const val DEFAULT_POLLING_INTERVAL = 30_000L
}
