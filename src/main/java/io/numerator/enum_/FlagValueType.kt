/*
 * Enumerates the four value kinds a feature flag can carry.
 */
package io.numerator.enum_

enum class FlagValueType { BOOLEAN, STRING, LONG, DOUBLE }
