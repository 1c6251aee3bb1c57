/*
 * Holds the base URL, API key, three timeouts and polling settings a client is built from. Its
 * builder pre-fills every field except the API key. Setters return the builder, so calls chain in
 * any order before build, and a later call to the same setter replaces the earlier value.
 */
package io.numerator.config

data class NumeratorConfig(
    val baseUrl: String,
    val apiKey: String,
    val connectTimeout: Long,
    val readTimeout: Long,
    val writeTimeout: Long,
    val pollingConfig: NumeratorPollingConfig
) {
    class Builder {
        private var baseUrl: String = "https://service-platform.example"
        /**
         * Nullable with no default, so build can tell whether a key was ever set.
         */
        private var apiKey: String? = null
        private var connectTimeout: Long = 20_000L
        private var readTimeout: Long = 30_000L
        private var writeTimeout: Long = 30_000L
        private var pollingConfig: NumeratorPollingConfig = NumeratorPollingConfig()

        fun baseUrl(baseUrl: String) = apply { this.baseUrl = baseUrl }
        fun apiKey(apiKey: String) = apply { this.apiKey = apiKey }
        fun connectTimeout(connectTimeout: Long) = apply { this.connectTimeout = connectTimeout }
        fun readTimeout(readTimeout: Long) = apply { this.readTimeout = readTimeout }
        fun writeTimeout(writeTimeout: Long) = apply { this.writeTimeout = writeTimeout }
        fun pollingConfig(pollingConfig: NumeratorPollingConfig) = apply {
            this.pollingConfig = pollingConfig
        }

        fun build(): NumeratorConfig {
            // Throws IllegalArgumentException if apiKey was never called. All other fields keep
            // their default or their last set value.
            val apiKey = this.apiKey ?: throw IllegalArgumentException("API Key is required")
            return NumeratorConfig(
                baseUrl = baseUrl,
                apiKey = apiKey,
                connectTimeout = connectTimeout,
                readTimeout = readTimeout,
                writeTimeout = writeTimeout,
                pollingConfig = pollingConfig,
            )
        }
    }
}
