package io.numerator.polling

import io.numerator.config.NumeratorPollingConfig
import io.numerator.polling.listener.FlagUpdatedListener

object PollingModes {
    /**
     * Polls every [autoPollIntervalInSeconds] seconds and calls [listener] each time new flags
     * arrive.
     */
    fun autoPoll(autoPollIntervalInSeconds: Long, listener: FlagUpdatedListener): NumeratorPollingConfig {
        return NumeratorPollingConfig(
            pollingInterval = autoPollIntervalInSeconds * 1000,
            flagUpdatedListener = listener,
        )
    }
}
