/*
 * Entry point that returns a DefaultNumeratorClient, typed as NumeratorClient, for the given
 * config and context provider.
 */
package io.numerator.client

import io.numerator.config.NumeratorConfig
import io.numerator.context.ContextProvider

object NumeratorClientUtils {
    fun numeratorClient(config: NumeratorConfig, contextProvider: ContextProvider): NumeratorClient {
        return DefaultNumeratorClient(config, contextProvider)
    }
}
