/*
 * Supplies Ktor's CIO engine as the HTTP client engine factory.
 */
package ixlavik.utils

import io.ktor.client.engine.HttpClientEngineFactory
import io.ktor.client.engine.cio.CIO

val httpClientEngineFactory: HttpClientEngineFactory<*>
    get() = CIO
