/*
 * Supplies a callback that does nothing when invoked.
 */
package com.velrotor.core

private object ConditionalArticlesNoOpCallback : (() -> Unit) {
    override fun invoke() {
    }
}
