package ru.bratero.freelance.hetzner

import stubs.Stubs

/**
 * The stand-ins of stubs/, started once for the test JVM on the ports of the tests' config.yml
 * and emptied before each test.
 */
object StandIns {
    val stubs = Stubs()

    fun reset() {
        stubs.billing.tasks.clear()
        stubs.billing.accounts.clear()
        stubs.billing.tariffs.clear()
        stubs.panel.clients.clear()
        stubs.panel.failingRoutes.clear()
        stubs.mail.purgeEmailFromAllMailboxes()
    }

    fun task(id: Long, tariffName: String, client: String, code: String = "vps", type: String = "postopen", status: Int = 0) =
        stubs.billing.tasks.add(mutableMapOf("id" to id, "department" to "Support", "type" to type,
            "pricelist" to tariffName, "itemtype_intname" to code, "client" to client, "status" to status))

    fun tariff(id: Long, name: String, code: String, vararg prices: Pair<String, String>) =
        stubs.billing.tariffs.add(mapOf("id" to id, "name" to name, "itemtype_name" to code) + prices)

    /** Subjects of the mail in the inbox of address. */
    fun inbox(address: String): List<String> {
        val user = stubs.mail.userManager.getUserByEmail(address) ?: return emptyList()
        return stubs.mail.managers.imapHostManager.getInbox(user).messages.map { it.mimeMessage.subject }
    }
}
