/*
 * Creates a panel account for each billing client whose email the panel does not yet have. Each
 * run gathers both email sets, creates the missing accounts one at a time with random passwords
 * and pauses between creations. Failures are only logged.
 */
package ru.bratero.freelance.hetzner.worker

import com.fasterxml.jackson.core.JsonParseException
import java.security.SecureRandom
import java.util.concurrent.TimeUnit
import org.apache.commons.lang.RandomStringUtils
import org.slf4j.LoggerFactory
import ru.bratero.freelance.hetzner.Config
import ru.bratero.freelance.hetzner.client.BillingClient
import ru.bratero.freelance.hetzner.client.MultiPanelClient
import ru.bratero.freelance.hetzner.client.PanelClient
import ru.bratero.freelance.hetzner.service.Notifications

class NewClientsWorker(private val notifications: Notifications) : Runnable {

    private val logger = LoggerFactory.getLogger(NewClientsWorker::class.java)
    private val billingClient = BillingClient()
    private val panelClient = MultiPanelClient(PanelClient(Config.panel.fullUrl()), emptyList())

    private fun performRun() {
        val billingEmails = billingClient.getClients().map { it.extractEmail() }.toSet()

        val panelEmails = panelClient.getClients().map { it.email }.toSet()

        // Plain set difference, so emails must match exactly; a panel email that billing lacks is
        // left untouched.
        val newEmails = billingEmails - panelEmails
        for (email in newEmails) {
            val password = RandomStringUtils.random(12, 0, 0, true, true, null, SecureRandom())
            val client = panelClient.createClient(email, password)
            logger.info("New client added: ${client.identity()}")
            // Half the registration interval in whole seconds: an interval of 5 gives 2 seconds,
            // or 2000 ms. If createClient throws, the remaining emails wait for the next run,
            // which recomputes the difference.
            Thread.sleep(TimeUnit.SECONDS.toMillis(Config.registration.interval / 2))
        }
    }

    override fun run() {
        try {
            performRun()
        } catch (e: Exception) {
            if (e is JsonParseException) {
                logger.warn("Cannot process new clients. {}", e.message)
            } else {
                logger.error("Cannot process new clients", e)
            }
        }
    }

}
