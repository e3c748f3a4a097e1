/*
 * Turns eligible billing tasks into panel balance changes. Each run fetches the billing tasks and
 * keeps those not in the ignore list, whose product code is configured, whose type is "postopen"
 * and whose status is 0. For each one it prices the tariff and looks the client up by email in the
 * panel. A missing client is created with a random password and credited, while an existing one is
 * only credited. Around the panel change the task is taken, given its parameters and closed in
 * billing, then Notifications is told. A failing task is remembered in ignoredTaskIds and ends the
 * run.
 */
package ru.bratero.freelance.hetzner.worker

import com.fasterxml.jackson.core.JsonParseException
import java.math.BigDecimal
import java.math.RoundingMode
import java.security.SecureRandom
import org.apache.commons.lang.RandomStringUtils
import org.slf4j.LoggerFactory
import ru.bratero.freelance.hetzner.Config
import ru.bratero.freelance.hetzner.client.BillingClient
import ru.bratero.freelance.hetzner.client.MultiPanelClient
import ru.bratero.freelance.hetzner.client.PanelClient
import ru.bratero.freelance.hetzner.dto.billmgr.ReplenishmentParams
import ru.bratero.freelance.hetzner.dto.billmgr.Tariff
import ru.bratero.freelance.hetzner.dto.billmgr.Task
import ru.bratero.freelance.hetzner.dto.panel.Client
import ru.bratero.freelance.hetzner.exception.CantProcessTaskException
import ru.bratero.freelance.hetzner.service.Notifications
import ru.bratero.freelance.hetzner.util.debug

class BalanceTasksWorker(
        private val notifications: Notifications
) : Runnable {

    private val log = LoggerFactory.getLogger(BalanceTasksWorker::class.java)
    private val billingClient = BillingClient()
    private val panelClient = MultiPanelClient(PanelClient(Config.panel.fullUrl()), emptyList())
    /**
     * Ids of tasks that threw during processing, kept in memory for this instance, so every later
     * run skips them.
     */
    private val ignoredTaskIds = mutableSetOf<Long>()

    private fun createClient(task: Task, params: ReplenishmentParams, tariff: Tariff) {
        // Twelve random letters and digits drawn from SecureRandom; handed to billing with the
        // task parameters once the panel account exists.
        val password = RandomStringUtils.random(12, 0, 0, true, true, null, SecureRandom())

        // The task is taken before the panel is touched; if a panel call throws, the task stays
        // taken but not closed, and the exception reaches performRun.
        billingClient.takeTask(task.id, params, tariff.isVps())

        val client = panelClient.createClient(params.email, password)
        panelClient.increaseClientBalance(client.id, params.roubleAmount)

        billingClient.setTaskParams(task.id, params, password, tariff.isVps())
        billingClient.closeTask(task.id, tariff.isVps())

        notifications.clientCreated(client, params.roubleAmount)
        log.info("Client added: ${client.identity()}; Initial balance: ${params.roubleAmount}")
    }

    private fun increaseBalance(task: Task, params: ReplenishmentParams, client: Client, tariff: Tariff) {
        billingClient.takeTask(task.id, params, tariff.isVps())

        panelClient.increaseClientBalance(client.id, params.roubleAmount)

        // Null password because an existing client keeps the one it already has.
        billingClient.setTaskParams(task.id, params, null, tariff.isVps())
        billingClient.closeTask(task.id, tariff.isVps())

        notifications.balanceIncreased(client, params.roubleAmount)
        log.info("Balance of the client ${client.identity()} had been increased by ${params.roubleAmount}")
    }

    // Sum of the tariff's "setup*" and "lifetime*" prices; unparsable values count as zero
    private fun getTariffAmount(tariff: Tariff): BigDecimal {
        val details = billingClient.getTariffDetails(tariff)
        val sum = details.asSequence()
                .filter { (k, _) ->
                    val key = k?.toString() ?: return@filter false
                    key.startsWith("setup") || key.startsWith("lifetime")
                }
                .map { (_, v) -> v?.toString()?.toBigDecimalOrNull() ?: BigDecimal.ZERO }
                .fold(BigDecimal.ZERO) { a, b -> a + b }
        // Example: setup 10.005 plus lifetime 5 gives 15.005, which HALF_DOWN rounds to 15.00; a
        // tariff with no such keys yields 0.00.
        return sum.setScale(2, RoundingMode.HALF_DOWN)
    }

    private fun processTask(task: Task) {
        log.info("Processing of task $task just started")
        // Throws if no tariff has the task's name; performRun handles that like any other failure.
        val tariff = billingClient.getTariffs().find { it.name == task.tariffName }!!
        log.debug { "[TASK${task.id}] Selected tariff: $tariff" }
        val serviceCost = getTariffAmount(tariff)
        // The amount credited to the client is the tariff's setup and lifetime cost, not a figure
        // taken from the task.
        val specParams = ReplenishmentParams(task.extractEmail(), serviceCost)
        log.debug { "[TASK${task.id}] Replenishment parameters: $specParams" }
        val client = panelClient.findClient(specParams.email)
        if (client == null) {
            log.debug { "[TASK${task.id}] Can't find client ${specParams.email}. Creating new." }
            createClient(task, specParams, tariff)
        } else {
            log.debug { "[TASK${task.id}] Client has been found $client. Let's increase his balance by ${specParams.roubleAmount}." }
            increaseBalance(task, specParams, client, tariff)
        }
        log.info("Task ${task.id} was processed succesfully")
    }

    private fun performRun() {
        // getTasks is called once; the lazy filters then run per task as the loop pulls them, so a
        // skipped task is logged at debug level on every run that sees it.
        val tasks = billingClient.getTasks().asSequence()
                .filter { !ignoredTaskIds.contains(it.id) }
                .filter {
                    // A task passes only if its tariff code is one of the configured product
                    // codes; an empty list skips every task.
                    if (Config.replenishment.productCodes.contains(it.tariffCode)) {
                        true
                    } else {
                        log.debug { "Task skipped: $it. Product code ${it.tariffCode} does not match any from config (${Config.replenishment.productCodes})" }
                        false
                    }
                }
                .filter {
                    if (it.type == "postopen") {
                        true
                    } else {
                        log.debug { "Task skipped: $it. State of the task ${it.type} is not 'postopen'" }
                        false
                    }
                }
                .filter {
                    if (it.status == 0) {
                        true
                    } else {
                        log.debug { "Task skipped: $it. Its status ${it.status} != 0." }
                        false
                    }
                }
        for (task in tasks) {
            try {
                processTask(task)
            } catch (e: Exception) {
                // A failed task is not retried until restart
                ignoredTaskIds.add(task.id)
                notifications.taskProcessingFailed(task.id, e)
                // Rethrowing ends the loop, so tasks after the failed one wait for the next run;
                // run() logs the wrapped error.
                throw CantProcessTaskException(task.id, e)
            }
        }
    }

    override fun run() {
        try {
            performRun()
        } catch (e: Exception) {
            // A JSON parse error from billing is logged as a warning with its message only; any
            // other exception is logged with its stack trace, and neither escapes run().
            if (e is JsonParseException) {
                log.warn("Cannot process balance tasks from billing. {}", e.message)
            } else {
                log.error("Cannot process balance tasks", e)
            }
        }
    }

}
