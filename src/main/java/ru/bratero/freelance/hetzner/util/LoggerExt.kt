/*
 * The message lambda runs only when debug logging is enabled, so costly strings are never built
 * otherwise.
 */
package ru.bratero.freelance.hetzner.util

import org.slf4j.Logger

inline fun Logger.debug(msg: () -> String) {
    if (isDebugEnabled) {
        debug(msg())
    }
}
