// Starts the stand-in for the billing server, the replacement for the panel backend and the real
// GreenMail as the SMTP server (with IMAP on mail.port + 118), on the ports and credentials of
// config.yml. A JSON data file, if given, seeds them: see README.md.
package stubs

import com.fasterxml.jackson.core.type.TypeReference
import com.icegreen.greenmail.util.GreenMail
import com.icegreen.greenmail.util.ServerSetup
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URI
import org.apache.http.client.utils.URLEncodedUtils
import org.slf4j.LoggerFactory
import ru.bratero.freelance.hetzner.Config
import ru.bratero.freelance.hetzner.util.JacksonUtils

class Stubs {

    val billing = BillingStub("${Config.billing.login}:${Config.billing.password}")
    val panel = PanelStub(Config.panel.token)
    val mail = GreenMail(arrayOf(
        ServerSetup(Config.mail.port, Config.mail.host, ServerSetup.PROTOCOL_SMTP),
        ServerSetup(Config.mail.port + 118, Config.mail.host, ServerSetup.PROTOCOL_IMAP)))

    init {
        serve(Config.billing.url) { exchange ->
            val body = exchange.requestBody.readBytes().toString(Charsets.UTF_8)
            val params = URLEncodedUtils.parse("${exchange.requestURI.rawQuery.orEmpty()}&$body", Charsets.UTF_8)
            200 to billing.answer(params.associate { it.name to it.value })
        }
        val panelPath = URI(Config.panel.fullUrl()).path
        serve(Config.panel.fullUrl()) { panel.answer(it, panelPath) }
        mail.setUser(Config.mail.login, Config.mail.login, Config.mail.password)
        mail.start()
    }

    /** Adds the tasks, accounts, tariffs and panel clients of a data file. */
    fun load(data: File) {
        val json = JacksonUtils.mapper.readValue(data, object : TypeReference<Map<String, List<MutableMap<String, Any?>>>>() {})
        billing.tasks.addAll(json["tasks"].orEmpty())
        billing.accounts.addAll(json["accounts"].orEmpty())
        billing.tariffs.addAll(json["tariffs"].orEmpty())
        json["clients"].orEmpty().forEach { panel.addClient("${it["email"]}", "${it["deposit"] ?: 0}") }
    }

    /** Answers every request under url's path with handle's status and JSON body. */
    private fun serve(url: String, handle: (HttpExchange) -> Pair<Int, Any>) {
        val uri = URI(url)
        HttpServer.create(InetSocketAddress(uri.host, uri.port), 0).apply {
            createContext(uri.path.ifEmpty { "/" }) { exchange ->
                val (status, body) = handle(exchange)
                val bytes = JacksonUtils.writeValueAsBytes(body)
                exchange.responseHeaders.add("Content-Type", "application/json")
                exchange.sendResponseHeaders(status, bytes.size.toLong())
                exchange.responseBody.use { it.write(bytes) }
            }
            start()
        }
    }
}

fun main(args: Array<String>) {
    val stubs = Stubs()
    args.firstOrNull()?.let { stubs.load(File(it)) }
    LoggerFactory.getLogger("stubs").info("Stand-ins started: billing {}, panel {}, SMTP {}:{}, IMAP port {}",
        Config.billing.url, Config.panel.fullUrl(), Config.mail.host, Config.mail.port, Config.mail.port + 118)
}
