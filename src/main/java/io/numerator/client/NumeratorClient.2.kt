package io.numerator.client

import io.numerator.config.NumeratorConfig
import io.numerator.context.ContextProvider

/**
 * Called like a constructor; each call returns a new DefaultNumeratorClient.
 */
fun NumeratorClient(
    clientConfig: NumeratorConfig,
    contextProvider: ContextProvider
): NumeratorClient = DefaultNumeratorClient(clientConfig, contextProvider)
