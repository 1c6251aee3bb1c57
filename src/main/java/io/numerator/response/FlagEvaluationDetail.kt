/*
 * Holds a flag's evaluated value with an optional reason map, from which errorMessage is built.
 */
package io.numerator.response

data class FlagEvaluationDetail<T>(
    val key: String,
    val value: T,
    val reason: Map<String, Any>? = null
) {
    /**
     * Both keys present gives "kind: errorKind"; otherwise the map's text, or "null" when there is
     * no map.
     */
    val errorMessage: String?
        get() = if (reason?.get("kind") != null && reason["errorKind"] != null) {
            "${reason["kind"]}: ${reason["errorKind"]}"
        } else {
            reason.toString()
        }
}
