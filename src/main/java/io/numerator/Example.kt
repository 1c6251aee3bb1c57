/*
 * Builds a config from environment variables, with autoPoll(15) and a callback that prints on
 * update, then checks two flags through ExampleNumeratorFeatureFlag once a second in an endless
 * loop.
 */
package io.numerator

import io.numerator.config.NumeratorConfig
import io.numerator.context.DefaultContextProvider
import io.numerator.polling.PollingModes

fun main() {
    val numeratorConfig = NumeratorConfig.Builder().apiKey(System.getenv("NUMERATOR_API_KEY") ?: "") // Insert your Numerator API Key
        .apply { System.getenv("NUMERATOR_BASE_URL")?.let { baseUrl(it) } }
        .pollingConfig(PollingModes.autoPoll(15) {
            println("Flag is updated")
        })
        .build()
    val contextProvider = DefaultContextProvider()
    val flagProvider = ExampleNumeratorFeatureFlag(numeratorConfig, contextProvider)

    while (true) {
        if (flagProvider.isFlagEnabled()) {
            println("String flag value: ${flagProvider.stringFlagValue()}")
        } else {
            println("Flag is disabled")
        }
        Thread.sleep(1000)
    }
}
