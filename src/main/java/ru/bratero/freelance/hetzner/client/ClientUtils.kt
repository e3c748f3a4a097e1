/*
 * Runs a block and, when Jackson cannot parse its input, logs the context with the failing request
 * payload and then rethrows the same exception.
 */
package ru.bratero.freelance.hetzner.client

import com.fasterxml.jackson.core.JsonParseException
import org.slf4j.LoggerFactory

object ClientUtils {

    private val logger = LoggerFactory.getLogger(ClientUtils::class.java)

    fun <T> logParseErrors(context: String, fn: () -> T): T {
        try {
            return fn()
        } catch (e: JsonParseException) {
            logger.warn("Cannot parse request payload from {}: {}", context, e.requestPayload)
            throw e
        }
    }

}
