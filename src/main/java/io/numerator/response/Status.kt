/*
 * Three result states a response can report, one per constant.
 */
package io.numerator.response

enum class Status {
    FETCHED,
    NOTMODIFIED,
    FAILED
}
