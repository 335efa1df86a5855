package com.velrotor.core.article

/**
 * Keeps a value when it matches equalTo (a value or a list of values) and does not match
 * notEqualTo; a missing side does not filter.
 */
class GenericValueFilter(
    private val equalTo: Any?,
    private val notEqualTo: Any?,
) {
    fun filter(value: Any?): Boolean =
        (equalTo == null || matches(equalTo, value)) && (notEqualTo == null || !matches(notEqualTo, value))

    companion object {
        internal fun matches(expected: Any?, value: Any?): Boolean {
            val accepted = expected as? List<*> ?: listOf(expected)
            val values = value as? List<*> ?: listOf(value)
            return values.any { v -> accepted.any { it == v || it.toString() == v.toString() } }
        }
    }
}
