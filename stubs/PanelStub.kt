// Small working replacement for the panel backend: the REST calls of client/PanelClient.kt under
// panel.url + "/" + panel.path, each checked against the Authorization header.
package stubs

import com.sun.net.httpserver.HttpExchange
import java.math.BigDecimal
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CopyOnWriteArraySet
import org.apache.http.client.utils.URLEncodedUtils
import ru.bratero.freelance.hetzner.client.ChunkResponse
import ru.bratero.freelance.hetzner.dto.panel.Client
import ru.bratero.freelance.hetzner.util.JacksonUtils

class PanelStub(private val token: String) {

    /** The panel's clients; a client's id is its place in this list plus one. Safe to read while served. */
    val clients: MutableList<Client> = CopyOnWriteArrayList()

    /** Routes, such as "clients/by", that answer 500 as a failing panel would; only a test's own call adds them. */
    val failingRoutes: MutableSet<String> = CopyOnWriteArraySet()

    @Synchronized
    fun addClient(email: String, deposit: String = "0"): Client =
        Client(clients.size + 1, email, deposit).also { clients.add(it) }

    @Synchronized
    fun answer(exchange: HttpExchange, basePath: String): Pair<Int, Any> {
        if (exchange.requestHeaders.getFirst("Authorization") != token) return 401 to mapOf("error" to "unauthorized")
        val route = exchange.requestURI.path.removePrefix(basePath).trim('/')
        if (route in failingRoutes) return 500 to mapOf("error" to "panel failure")
        val query = URLEncodedUtils.parse(exchange.requestURI, Charsets.UTF_8).associate { it.name to it.value }
        val balanceIncrease = "clients/(\\d+)/balance_increase".toRegex().matchEntire(route)
        return when {
            exchange.requestMethod == "GET" && route == "clients" -> {
                val offset = query["offset"]?.toInt() ?: 0
                200 to ChunkResponse(offset, clients.size, 100, clients.drop(offset).take(100))
            }
            exchange.requestMethod == "GET" && route == "clients/by" ->
                clients.find { it.email == query["email"] }?.let { 200 to it } ?: (404 to mapOf("error" to "no such client"))
            exchange.requestMethod == "POST" && route == "clients" -> 200 to addClient(readBody(exchange)["email"].toString())
            exchange.requestMethod == "POST" && balanceIncrease != null -> {
                val index = balanceIncrease.groupValues[1].toInt() - 1
                val client = clients.getOrNull(index) ?: return 404 to mapOf("error" to "no such client")
                val amount = BigDecimal(readBody(exchange)["amount"].toString())
                clients[index] = client.copy(deposit = (BigDecimal(client.deposit) + amount).toPlainString())
                200 to clients[index]
            }
            else -> 404 to mapOf("error" to "no route ${exchange.requestMethod} $route")
        }
    }

    private fun readBody(exchange: HttpExchange): Map<*, *> =
        JacksonUtils.mapper.readValue(exchange.requestBody, Map::class.java)
}
