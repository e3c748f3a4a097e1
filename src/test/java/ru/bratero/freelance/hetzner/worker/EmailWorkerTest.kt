/*
 * Queues two notifications and checks that a single EmailWorker run delivers both to every
 * configured receiver, sent from the mail login.
 */
package ru.bratero.freelance.hetzner.worker

import java.math.BigDecimal
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import ru.bratero.freelance.hetzner.Config
import ru.bratero.freelance.hetzner.StandIns
import ru.bratero.freelance.hetzner.StandIns.stubs
import ru.bratero.freelance.hetzner.dto.panel.Client
import ru.bratero.freelance.hetzner.service.Notifications

class EmailWorkerTest {

    @Test
    fun `one run sends every queued mail from the login to every receiver`() {
        StandIns.reset()
        val notifications = Notifications()
        // Both notification kinds are queued before any send, so one run must clear the whole
        // queue.
        notifications.clientCreated(Client(1, "ivan@example.com", "0"), BigDecimal("1.00"))
        notifications.balanceIncreased(Client(2, "petr@example.com", "0"), BigDecimal("2.00"))

        EmailWorker(notifications).run()

        Config.mail.receivers.forEach { assertEquals(2, StandIns.inbox(it).size, it) }
        stubs.mail.receivedMessages.forEach { assertEquals(Config.mail.login, it.from.single().toString()) }
    }
}
