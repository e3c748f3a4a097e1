/*
 * Checks that NewClientsWorker reads the panel's client list across pages and creates a panel
 * client for each billing account whose email is not found there.
 */
package ru.bratero.freelance.hetzner.worker

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import ru.bratero.freelance.hetzner.StandIns
import ru.bratero.freelance.hetzner.StandIns.stubs
import ru.bratero.freelance.hetzner.service.Notifications

class NewClientsWorkerTest {

    @Test
    fun `creates every billing account that the panel's client list, read page by page, lacks`() {
        StandIns.reset()
        (0 until 150).forEach { stubs.panel.addClient(if (it == 120) "boris@example.com" else "client$it@example.com") }
        listOf("Olga Smirnova (olga@example.com)", "anna@example.com", "Boris (boris@example.com)")
            .forEach { stubs.billing.accounts.add(mapOf("name" to it)) }

        NewClientsWorker(Notifications()).run()

        val emails = stubs.panel.clients.map { it.email }
        // The 150 existing clients plus the two created for olga and anna.
        assertEquals(152, emails.size)
        assertEquals(setOf("olga@example.com", "anna@example.com"), emails.drop(150).toSet())
    }
}
