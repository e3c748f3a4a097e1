/*
 * Talks to a billing panel over HTTP, sending the configured login and password as the authinfo
 * query parameter on every request and asking for JSONdata output. The three list reads reuse
 * requests built once per instance, while tariff details and the task edits build a fresh request
 * on each call. A read executes the request, reads the body as a string and maps it with the
 * shared Jackson mapper. A failed read or parse becomes one of the two exception types declared
 * alongside. The POST methods edit one task by id and accept the reply only if it holds a doc key.
 */
package ru.bratero.freelance.hetzner.client

import com.fasterxml.jackson.core.type.TypeReference
import java.io.IOException
import java.nio.ByteBuffer
import java.util.concurrent.atomic.AtomicInteger
import org.apache.http.client.methods.CloseableHttpResponse
import org.apache.http.client.methods.RequestBuilder

import org.apache.http.entity.ContentType
import org.apache.http.impl.client.BasicCookieStore
import org.apache.http.impl.client.HttpClients
import org.apache.http.impl.cookie.BasicClientCookie
import ru.bratero.freelance.hetzner.Config
import ru.bratero.freelance.hetzner.dto.billmgr.ClientAccount
import ru.bratero.freelance.hetzner.dto.billmgr.ReplenishmentParams
import ru.bratero.freelance.hetzner.dto.billmgr.Tariff
import ru.bratero.freelance.hetzner.dto.billmgr.Task
import ru.bratero.freelance.hetzner.util.JacksonUtils

class BillingClient {
    /**
     * Built once at construction, so the Config values read here stay fixed for the life of the
     * instance, and the same request object is executed on every getTasks call.
     */
    private val getTasksReq = RequestBuilder.get(Config.billing.url).apply {
        addParameter("authinfo", "${Config.billing.login}:${Config.billing.password}")
        addParameter("func", "task")
        addParameter("out", "JSONdata")
    }.build()

    private val getClientsReq = RequestBuilder.get(Config.billing.url).apply {
        addParameter("authinfo", "${Config.billing.login}:${Config.billing.password}")
        addParameter("func", "account")
        addParameter("out", "JSONdata")
    }.build()

    private val getTariffsReq = RequestBuilder.get(Config.billing.url).apply {
        addParameter("authinfo", "${Config.billing.login}:${Config.billing.password}")
        addParameter("func", "pricelist")
        addParameter("out", "JSONdata")
    }.build()

    /**
     * Every request from this client carries the billmgrlang5 cookie set below; its domain comes
     * from the billing URL host so the store matches it there, and path / covers every path on
     * that host.
     */
    internal val client = HttpClients.custom().apply {
        setDefaultCookieStore(BasicCookieStore().apply {
            val cookie = BasicClientCookie("billmgrlang5", "orion:en").apply {
                domain = getClientsReq.uri.host
                path = "/"
            }
            addCookie(cookie)
        })
    }.build()

    /**
     * An IOException from execute itself propagates unwrapped; only the body read and the JSON
     * mapping are wrapped, and the parse exception keeps the raw body for diagnosis.
     */
    fun getTasks(): List<Task> {
        val response = client.execute(getTasksReq)

        val body = try {
            response.readAsString()
        } catch (e: IOException) {
            throw CantReadResponsePayload(getTasksReq, response, e)
        }

        return try {
            JacksonUtils.mapper.readValue(body, object : TypeReference<List<Task>>() {})
        } catch (e: Exception) {
            throw CantParseJsonException(getTasksReq, response, body, e)
        }
    }

    fun getClients(): List<ClientAccount> {
        val response = client.execute(getClientsReq)

        val body = try {
            response.readAsString()
        } catch (e: IOException) {
            throw CantReadResponsePayload(getClientsReq, response, e)
        }

        return try {
            JacksonUtils.mapper.readValue(body, object : TypeReference<List<ClientAccount>>() {})
        } catch (e: Exception) {
            throw CantParseJsonException(getClientsReq, response, body, e)
        }
    }

    fun getTariffs(): List<Tariff> {
        val response = client.execute(getTariffsReq)

        val body = try {
            response.readAsString()
        } catch (e: IOException) {
            throw CantReadResponsePayload(getTariffsReq, response, e)
        }

        return try {
            JacksonUtils.mapper.readValue(body, object : TypeReference<List<Tariff>>() {})
        } catch (e: Exception) {
            throw CantParseJsonException(getTariffsReq, response, body, e)
        }
    }

    /**
     * Unlike the list reads, the request carries elid, the tariff id, so it is built on each call;
     * the reply comes back as an untyped map.
     */
    fun getTariffDetails(tariff: Tariff): Map<*, *> {
        val req = RequestBuilder.get(Config.billing.url).apply {
            addParameter("authinfo", "${Config.billing.login}:${Config.billing.password}")
            addParameter("func", "pricelist.edit")
            addParameter("elid", tariff.id.toString())
            addParameter("out", "JSONdata")
        }.build()
        val response = client.execute(req)

        val body = try {
            response.readAsString()
        } catch (e: IOException) {
            throw CantReadResponsePayload(req, response, e)
        }

        return try {
            JacksonUtils.mapper.readValue(body, object : TypeReference<Map<*, *>>() {})
        } catch (e: Exception) {
            throw CantParseJsonException(req, response, body, e)
        }
    }

    /**
     * Shared check for the three POST methods: the reply must parse as a JSON object containing a
     * doc key, otherwise an IOException carrying the whole body is thrown.
     */
    private fun checkPostResponse(response: CloseableHttpResponse) {
        val body = JacksonUtils.readHttpResponse(response, object : TypeReference<Map<String, *>>() {})
        if (!body.contains("doc")) throw IOException("Post response body has no expected fields: $body")
    }

    fun takeTask(id: Long, params: ReplenishmentParams, isVps: Boolean) =
        ClientUtils.logParseErrors("[POST] ${Config.billing.url} (func:task.edit, take)") {
            val req = RequestBuilder.post(Config.billing.url).apply {
                addParameter("authinfo", "${Config.billing.login}:${Config.billing.password}")
                addParameter("func", "task.edit")
                addParameter("elid", id.toString())
                addParameter("out", "JSONdata")
                addParameter("clicked_button", "take")
                addParameter("sok", "ok")
                // The note holds the current epoch millis and the toString of params, so the task
                // shows when the robot took it.
                addParameter("itemnote", "Request has been taken by robot (${System.currentTimeMillis()}) $params")

                // VPS tasks get a placeholder IP address
                if (isVps) {
                    addParameter("p_ip", "0.0.0.0")
                }
            }.apply {
                // RequestBuilder puts the parameters of a POST into a URL-encoded form body, and
                // this header names that form type explicitly.
                setHeader("Content-Type", ContentType.APPLICATION_FORM_URLENCODED.mimeType)
            }.build()

            val response = client.execute(req)
            checkPostResponse(response)
        }

    fun setTaskParams(
        id: Long,
        params: ReplenishmentParams,
        password: String? = null,
        isVps: Boolean
    ) = ClientUtils.logParseErrors("[POST] ${Config.billing.url} (func:task.edit, set params)") {
        val req = RequestBuilder.post(Config.billing.url).apply {
            addParameter("authinfo", "${Config.billing.login}:${Config.billing.password}")
            addParameter("func", "task.edit")
            addParameter("elid", id.toString())
            addParameter("out", "JSONdata")
            addParameter("itemnote", "Request had been processed by robot (${System.currentTimeMillis()}) $params")
            addParameter("sv_field", "postmessage")
            addParameter("p_panelid", params.email)
            addParameter("p_username", params.email)

            // VPS tasks get a placeholder IP address
            if (isVps) {
                addParameter("p_ip", "0.0.0.0")
            }

            // With a null password both password fields are left out, so only the other fields are
            // sent.
            password?.let {
                addParameter("p_password", it)
                addParameter("p_userpassword", it)
            }
        }.build()

        val response = client.execute(req)
        checkPostResponse(response)
    }

    /**
     * Seeded with the current epoch seconds cut to an Int; each VPS close takes the next value, so
     * calls on one instance get different values until the counter wraps.
     */
    internal val ipSeq = AtomicInteger((System.currentTimeMillis() / 1000).toInt())

    fun closeTask(id: Long, isVps: Boolean) =
        ClientUtils.logParseErrors("[POST] ${Config.billing.url} (func:task.edit, close)") {
            val req = RequestBuilder.post(Config.billing.url).apply {
                addParameter("authinfo", "${Config.billing.login}:${Config.billing.password}")
                addParameter("func", "task.edit")
                addParameter("elid", id.toString())
                addParameter("out", "JSONdata")
                addParameter("clicked_button", "close")
                addParameter("sok", "ok")

                // VPS tasks get a distinct IP-like value built from the running sequence
                if (isVps) {
                    addParameter("p_ip", ByteBuffer.allocate(4).putInt(ipSeq.getAndIncrement()).array()
                        .joinToString(".") { it.toInt().plus(128).toString() })
                }
            }.build()

            val response = client.execute(req)
            checkPostResponse(response)
        }
}
