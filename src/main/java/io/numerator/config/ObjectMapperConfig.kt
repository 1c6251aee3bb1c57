package io.numerator.config

import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule
import com.fasterxml.jackson.module.kotlin.registerKotlinModule

/**
 * The mapper shared by the HTTP client and the file cache: Kotlin classes and java.time values.
 */
fun configureObjectMapper(): ObjectMapper =
    ObjectMapper().registerKotlinModule().registerModule(JavaTimeModule())
