package io.numerator.repository

import java.io.File

/**
 * Gives the directory that holds the polling cache file: the system temp directory.
 */
class CacheDirectoryProvider {
    fun getCacheDirectory(): File = File(System.getProperty("java.io.tmpdir"))
}
