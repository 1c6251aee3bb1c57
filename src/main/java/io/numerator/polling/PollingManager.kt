/*
 * Keeps a local cache of feature flag values up to date by fetching them through the client's
 * service, either once or on a fixed-rate schedule, and notifies registered listeners of each
 * update or failure. Construction registers any listeners given in the config, then either starts
 * the schedule or launches one background fetch. startPolling restarts the schedule and
 * stopPolling tears it down. Every fetch goes through syncFlags, which writes fetched data into
 * the cache that getFlag, getFlags and getFeatureFlagsMap read. stopPolling also empties both
 * listener lists and the cache, so listeners must be added again after it.
 */
package io.numerator.polling

import io.numerator.client.DefaultNumeratorClient
import io.numerator.client.NumeratorClient
import io.numerator.config.NumeratorPollingConfig
import io.numerator.context.ContextProvider
import io.numerator.context.DefaultContextProvider
import io.numerator.polling.listener.FlagUpdatedErrorListener
import io.numerator.polling.listener.FlagUpdatedListener
import io.numerator.repository.DefaultCacheFlagProvider
import io.numerator.response.FeatureFlagVariationValue
import io.numerator.response.Status
import io.numerator.service.NumeratorService
import java.lang.ref.WeakReference
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

class PollingManager(val config: NumeratorPollingConfig, client: NumeratorClient) : CoroutineScope {
    internal val cacheFlagProvider = DefaultCacheFlagProvider()
    private var executorService: ScheduledExecutorService = Executors.newSingleThreadScheduledExecutor()
    private val updatedListeners = mutableListOf<FlagUpdatedListener>()
    private val errorListeners = mutableListOf<FlagUpdatedErrorListener>()
    /**
     * Only a weak reference to the client is held, and it is read again on every fetch by
     * getService and getDefaultContextProvider.
     */
    private var clientRef = WeakReference(client)
    /**
     * Set to true only when a fixed-rate schedule is started; a one-shot background fetch leaves
     * it unchanged.
     */
    private val pollingFlag = AtomicBoolean(false)

    /**
     * SupervisorJob keeps one failed launched fetch from cancelling the scope's other coroutines.
     */
    override val coroutineContext: CoroutineContext = Dispatchers.IO + SupervisorJob()

    init {
        config.flagUpdatedListener?.let {
            updatedListeners.add(it)
        }

        config.flagUpdatedErrorListener?.let {
            errorListeners.add(it)
        }

        // With pollImmediate and an interval of 5000, fetches run at 0, 5000, 10000 ms and onward.
        // With pollImmediate and an interval of 0 or less, nothing starts. Without pollImmediate,
        // a single background fetch runs.
        if (config.pollImmediate) {
            if (config.pollingInterval > 0) {
                executorService.scheduleAtFixedRate({
                    // The scheduler thread waits for each fetch, so a fetch slower than the
                    // interval delays the next one instead of overlapping it.
                    runBlocking { syncFlags() }
                }, 0, config.pollingInterval, TimeUnit.MILLISECONDS)
                pollingFlag.set(true)
            }
        } else {
            launch { syncFlags() }
        }
    }

    private fun getService(): NumeratorService {
        return (clientRef.get() as DefaultNumeratorClient).service
    }

    private fun getDefaultContextProvider(): ContextProvider {
        // Falls back to a fresh DefaultContextProvider once the client has been collected.
        return clientRef.get()?.contextProvider ?: DefaultContextProvider()
    }

    fun startPolling() {
        if (config.pollingInterval > 0) {
            // shutdown stops future runs of the old periodic task but does not wait for a fetch
            // already in progress.
            if (isPolling()) {
                executorService.shutdown()
            }

            // A stopped executor cannot accept new tasks, so polling restarts on a fresh one
            if (executorService.isShutdown) {
                executorService = Executors.newSingleThreadScheduledExecutor()
            }

            executorService.scheduleAtFixedRate({
                runBlocking { syncFlags() }
            }, 0, config.pollingInterval, TimeUnit.MILLISECONDS)
            pollingFlag.set(true)
        } else {
            // With no positive interval, a single background fetch runs and isPolling keeps its
            // previous value.
            launch {  syncFlags() }
        }
    }

    /**
     * Only the executor is shut down; coroutines already launched in this scope keep running.
     */
    fun stopPolling() {
        executorService.shutdown()
        updatedListeners.clear()
        errorListeners.clear()
        try {
            cacheFlagProvider.clear()
        } catch (e: Exception) {
            // Failures while clearing the cache are ignored
        }
        pollingFlag.set(false)
    }

    fun isPolling(): Boolean {
        return pollingFlag.get()
    }

    fun getFlag(key: String): FeatureFlagVariationValue? {
        return cacheFlagProvider.read().getFlag(key)
    }

    fun getFlags(): List<FeatureFlagVariationValue> {
        return cacheFlagProvider.read().flags
    }

    fun getFeatureFlagsMap(): Map<String, FeatureFlagVariationValue> {
        return cacheFlagProvider.read().featureFlagsMap
    }

    /**
     * Any exception, including one thrown while reaching the service, is passed to the error
     * listeners instead of propagating.
     */
    internal suspend fun syncFlags() {
        try {
            val flagResponse = with(getService()) {
                pollingFlags(getDefaultContextProvider().context())
            }

            if (flagResponse.status == Status.FETCHED) {
                // A FETCHED response with null data neither writes the cache nor notifies
                // listeners.
                flagResponse.data?.let {
                    cacheFlagProvider.write(it)
                    broadcastFlagUpdated()
                }
            }

            if (flagResponse.status == Status.FAILED) {
                // Used when a FAILED response carries no error of its own.
                broadcastFlagUpdatedError(flagResponse.error ?: Exception("Failed to fetch flags"))
            }

            // NOTMODIFIED leaves the cache as it is and notifies no one.
            if (flagResponse.status == Status.NOTMODIFIED) {
            }
        } catch (e: Exception) {
            broadcastFlagUpdatedError(e)
        }
    }

    fun broadcastFlagUpdated() {
        // Listeners run on the fetching thread, either the scheduler thread or an IO dispatcher
        // thread, while this list's lock is held.
        synchronized(updatedListeners) {
            updatedListeners.forEach {
                it.onFlagUpdated()
            }
        }
    }

    fun addFlagUpdatedListener(listener: FlagUpdatedListener) {
        synchronized(updatedListeners) {
            updatedListeners.add(listener)
        }
    }

    fun removeFlagUpdatedListener(listener: FlagUpdatedListener) {
        synchronized(updatedListeners) {
            updatedListeners.remove(listener)
        }
    }

    fun broadcastFlagUpdatedError(e: Exception) {
        // As with update listeners, each error listener is called while the lock on its list is
        // held.
        synchronized(errorListeners) {
            errorListeners.forEach {
                it.onError(e)
            }
        }
    }

    fun addFlagUpdatedErrorListener(listener: FlagUpdatedErrorListener) {
        synchronized(errorListeners) {
            errorListeners.add(listener)
        }
    }

    fun removeFlagUpdatedErrorListener(listener: FlagUpdatedErrorListener) {
        synchronized(errorListeners) {
            errorListeners.remove(listener)
        }
    }
}
