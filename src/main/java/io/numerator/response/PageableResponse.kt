/*
 * Contract for a paged result: a list of items plus a count.
 */
package io.numerator.response

interface PageableResponse<T> {
    val count: Long
    val data: List<T>
}
