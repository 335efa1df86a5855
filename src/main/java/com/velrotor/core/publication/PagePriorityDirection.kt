/*
 * Three page priority directions: backwards, forwards, or indifferent.
 */
package com.velrotor.core.publication

enum class PagePriorityDirection {
    BACKWARDS,
    FORWARDS,
    INDIFFERENT
}
