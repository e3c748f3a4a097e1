package ru.bratero.freelance.hetzner.worker

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import ru.bratero.freelance.hetzner.Config
import ru.bratero.freelance.hetzner.StandIns
import ru.bratero.freelance.hetzner.StandIns.inbox
import ru.bratero.freelance.hetzner.StandIns.stubs
import ru.bratero.freelance.hetzner.StandIns.tariff
import ru.bratero.freelance.hetzner.StandIns.task
import ru.bratero.freelance.hetzner.service.Notifications

class BalanceTasksWorkerTest {

    /**
     * The balance worker and the later EmailWorker share this one queue. JUnit builds a new test
     * instance for each test, so the queue starts empty every time.
     */
    private val notifications = Notifications()
    private val worker = BalanceTasksWorker(notifications)

    @BeforeEach
    fun reset() = StandIns.reset()

    private fun billingTask(id: Long) = stubs.billing.tasks.first { it["id"] == id }

    /**
     * single fails the test if the panel holds none or several clients with that email.
     */
    private fun deposit(email: String) = stubs.panel.clients.single { it.email == email }.deposit

    @Test
    fun `creates a missing client, credits it with the tariff price, fills in and closes the task`() {
        // setup 1.20 + lifetime 0.80 = 2.00, and monthly is left out. At a rate of 2.5 this gives
        // the 5.00 deposit checked below.
        tariff(1, "VPS S", "VPS", "setup" to "1.20", "lifetime" to "0.80", "monthly" to "9")
        // The email is taken from inside the parentheses of the task's client text.
        task(11, "VPS S", "Ivan Ivanov (ivan@example.com)")

        worker.run()

        assertEquals("5.00", deposit("ivan@example.com"))
        val task = billingTask(11)
        assertEquals(true, task["taken"])
        assertEquals(true, task["closed"])
        assertEquals("ivan@example.com", task["p_panelid"])
        assertEquals("ivan@example.com", task["p_username"])
        assertTrue(task["p_password"].toString().matches("[A-Za-z0-9]{12}".toRegex()))
        assertEquals(task["p_password"], task["p_userpassword"])
        assertTrue(task.containsKey("p_ip"), "a VPS task gets p_ip")

        EmailWorker(notifications).run()
        Config.mail.receivers.forEach {
            assertEquals(listOf("Клиент ivan@example.com добавлен в панель"), inbox(it))
        }
    }

    @Test
    fun `tops up an existing client found by the task's email and sends no password`() {
        // An existing client with deposit 10 receives (2 + 0) × 2.5 = 5.00, which gives 15.00.
        stubs.panel.addClient("petr@example.com", "10")
        tariff(2, "VDS M", "vds", "setup" to "2", "lifetime" to "0")
        task(12, "VDS M", "petr@example.com", code = "vds")

        worker.run()

        assertEquals(1, stubs.panel.clients.size)
        assertEquals("15.00", deposit("petr@example.com"))
        val task = billingTask(12)
        assertEquals(true, task["closed"])
        assertEquals("petr@example.com", task["p_username"])
        assertNull(task["p_password"])
        assertFalse(task.containsKey("p_ip"), "only a VPS task gets p_ip")

        EmailWorker(notifications).run()
        assertEquals(listOf("Баланс petr@example.com пополнен на 5.00р."), inbox(Config.mail.receivers[0]))
    }

    @Test
    fun `a failing task is mailed once, never retried, and the tasks after it wait for the next run`() {
        // Task 21 names a tariff that does not exist. The first run fails on 21 and leaves 22
        // alone. The second run closes 22 and does not take 21 again.
        tariff(3, "VPS S", "vps", "setup" to "1")
        task(21, "No such tariff", "anna@example.com")
        task(22, "VPS S", "boris@example.com")

        worker.run()
        assertFalse(billingTask(22).containsKey("taken"))

        worker.run()
        assertEquals(true, billingTask(22)["closed"])
        assertFalse(billingTask(21).containsKey("taken"))

        EmailWorker(notifications).run()
        // The second receiver also gets the mail about Boris's new client, so only subjects
        // mentioning task 21 are counted.
        val failures = inbox(Config.mail.receivers[1]).filter { it.contains("21") }
        assertEquals(listOf("Обработка задачи 21 завершилась ошибкой"), failures)
    }

    @Test
    fun `a panel error on the lookup or the top-up fails the task, with no second client and no close`() {
        stubs.panel.addClient("petr@example.com", "10")
        tariff(7, "VDS M", "vds", "setup" to "2")
        task(51, "VDS M", "petr@example.com", code = "vds")
        // With the lookup answering 500, the worker must not treat the client as missing and
        // create a new one.
        stubs.panel.failingRoutes += "clients/by"
        worker.run()

        stubs.panel.failingRoutes.clear()
        stubs.panel.failingRoutes += "clients/1/balance_increase"
        task(52, "VDS M", "petr@example.com", code = "vds")
        worker.run()

        assertEquals(listOf("10"), stubs.panel.clients.map { it.deposit })
        (51L..52L).forEach { assertFalse(billingTask(it).containsKey("closed"), "task $it") }
    }

    @Test
    fun `only tasks of a configured product code, of type postopen and with status 0 are processed`() {
        // Tasks 32, 33 and 34 each break exactly one of the three filters: product code, type and
        // status.
        tariff(4, "VPS S", "vps", "setup" to "1")
        task(31, "VPS S", "a@example.com")
        task(32, "VPS S", "b@example.com", code = "dedicated")
        task(33, "VPS S", "c@example.com", type = "open")
        task(34, "VPS S", "d@example.com", status = 1)

        worker.run()

        assertEquals(true, billingTask(31)["closed"])
        (32L..34L).forEach { assertFalse(billingTask(it).containsKey("taken"), "task $it") }
        assertEquals(listOf("a@example.com"), stubs.panel.clients.map { it.email })
    }

    @Test
    fun `the amount sums setup and lifetime prices, counts a bad price as zero and rounds half down`() {
        // setup 10.005 + lifetime 0.12 = 10.125, and the unparseable lifetime_extra counts as 0.
        tariff(5, "Tie", "vps", "setup" to "10.005", "lifetime" to "0.12", "lifetime_extra" to "n/a", "monthly" to "99")
        tariff(6, "Cent", "vps", "setup" to "0.01")
        task(41, "Tie", "a@example.com")
        task(42, "Cent", "b@example.com")

        worker.run()

        // 10.125 rounds to 10.12 before the exchange rate of 2.5; 0.01 x 2.5 = 0.025 rounds to 0.02
        assertEquals("25.30", deposit("a@example.com"))
        assertEquals("0.02", deposit("b@example.com"))
    }
}
