// Plain stand-in for the billing server, not a billing service: it answers the calls of
// client/BillingClient.kt at the path of billing.url from the tasks, accounts and tariffs that a
// data file or a test gives it, and it starts with none.
package stubs

import org.slf4j.LoggerFactory

class BillingStub(private val authinfo: String) {

    private val log = LoggerFactory.getLogger(BillingStub::class.java)

    /** Tasks as billing lists them; task.edit calls add taken, closed, itemnote and the p_* fields. */
    val tasks: MutableList<MutableMap<String, Any?>> = mutableListOf()
    val accounts: MutableList<Map<String, Any?>> = mutableListOf()
    /** Each tariff with its price fields (setup..., lifetime..., monthly...). */
    val tariffs: MutableList<Map<String, Any?>> = mutableListOf()

    @Synchronized
    fun answer(params: Map<String, String>): Any {
        if (params["authinfo"] != authinfo) return mapOf("error" to "wrong authinfo")
        return when (params["func"]) {
            "task" -> tasks.filter { it["closed"] != true }
            "account" -> accounts
            "pricelist" -> tariffs
            "pricelist.edit" -> tariffs.find { "${it["id"]}" == params["elid"] } ?: mapOf("error" to "no such tariff")
            "task.edit" -> editTask(params)
            else -> mapOf("error" to "unknown func ${params["func"]}")
        }
    }

    private fun editTask(params: Map<String, String>): Any {
        val task = tasks.find { "${it["id"]}" == params["elid"] } ?: return mapOf("error" to "no such task")
        when (params["clicked_button"]) {
            "take" -> task["taken"] = true
            "close" -> task["closed"] = true
        }
        task.putAll(params.filterKeys { it.startsWith("p_") || it == "itemnote" })
        log.info("Task {} is now {}", params["elid"], task)
        return mapOf("doc" to task)
    }
}
