package com.velrotor.core

/**
 * The scope of a toast. [fromType] falls back to [LOCAL] for unknown types.
 */
enum class ToastType(val type: String) {
    LOCAL("local"),
    GLOBAL("global");

    companion object {
        private val map = values().associateBy(ToastType::type)
        /**
         * A null type also yields LOCAL, since no key is null.
         */
        fun fromType(type: String?) = map[type] ?: LOCAL
    }
}
