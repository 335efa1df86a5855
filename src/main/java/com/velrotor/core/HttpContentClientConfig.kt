/*
 * Content client setup: installs the timeout plugin with no client-wide limits and no retries.
 */
package com.velrotor.core

import io.ktor.client.HttpClientConfig
import io.ktor.client.plugins.HttpTimeout

object HttpContentClientConfig : (HttpClientConfig<*>) -> Unit {

    override fun invoke(httpConfig: HttpClientConfig<*>) {
        httpConfig.install(HttpTimeout)
    }
}
