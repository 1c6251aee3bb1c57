package io.numerator

import io.numerator.config.NumeratorConfig
import io.numerator.context.DefaultContextProvider
import io.numerator.polling.PollingModes

fun main() {
    val numeratorConfig = NumeratorConfig.Builder().apiKey("") // Insert your Numerator API Key
        .pollingConfig(PollingModes.autoPoll(15) {
            println("Flag is updated")
        })
        .build()
    val contextProvider = DefaultContextProvider()
    val flagProvider = ExampleNumeratorFeatureFlag(numeratorConfig, contextProvider)

    // Runs until the process is killed, reading the flags once a second.
    while (true) {
        if (flagProvider.isFlagEnabled()) {
            println("String flag value: ${flagProvider.stringFlagValue()}")
        } else {
            println("Flag is disabled")
        }
        Thread.sleep(1000)
    }
}
