/*
 * Sends all pending notifications through Notifications on each run, logging any exception so that
 * it never escapes run().
 */
package ru.bratero.freelance.hetzner.worker

import org.slf4j.LoggerFactory
import ru.bratero.freelance.hetzner.service.Notifications

class EmailWorker(private val notifications: Notifications) : Runnable {

    private val logger = LoggerFactory.getLogger(EmailWorker::class.java)

    override fun run() {
        try {
            notifications.sendAll()
        } catch (e: Exception) {
            logger.error("Can't send notification email", e)
        }
    }

}
