package com.velrotor.core

/**
 * The kind of a toast. [fromType] falls back to [INFO] for unknown types.
 */
enum class ToastInfoType(val type: String) {
    INFO("info"),
    WARNING("warning"),
    ALERT("alert");

    companion object {
        private val map = values().associateBy(ToastInfoType::type)
        /**
         * A null type also yields INFO, since no key is null.
         */
        fun fromType(type: String?) = map[type] ?: INFO
    }
}
