/*
 * Groups polling settings, each with a default: an immediate-poll switch, the interval from
 * Constants, and optional update and error listeners.
 */
package io.numerator.config

import io.numerator.polling.listener.FlagUpdatedErrorListener
import io.numerator.polling.listener.FlagUpdatedListener

data class NumeratorPollingConfig(
    val pollImmediate: Boolean = true,
    val pollingInterval: Long = Constants.DEFAULT_POLLING_INTERVAL,
    val flagUpdatedListener: FlagUpdatedListener? = null,
    val flagUpdatedErrorListener: FlagUpdatedErrorListener? = null
)
