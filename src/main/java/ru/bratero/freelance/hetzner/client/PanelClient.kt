/*
 * Talks to one panel backend over HTTP to list clients, look one up by email, create one, and
 * raise a balance. Each call builds a request against backendUrl and runs it through the shared
 * httpClient, which adds the authorization header and the timeouts. Responses are decoded through
 * the execute extension into ChunkResponse or Client. Listing walks offsets lazily, a 404 on
 * lookup becomes null, and a balance change checks only the status code.
 */
package ru.bratero.freelance.hetzner.client

import com.fasterxml.jackson.core.type.TypeReference
import java.io.IOException
import java.util.concurrent.TimeUnit
import org.apache.http.HttpHeaders
import org.apache.http.HttpStatus
import org.apache.http.client.config.RequestConfig
import org.apache.http.client.methods.HttpGet
import org.apache.http.client.methods.RequestBuilder

import org.apache.http.entity.ByteArrayEntity
import org.apache.http.entity.ContentType
import org.apache.http.impl.client.CloseableHttpClient
import org.apache.http.impl.client.HttpClients
import org.apache.http.message.BasicHeader
import org.slf4j.LoggerFactory
import ru.bratero.freelance.hetzner.Config
import ru.bratero.freelance.hetzner.dto.panel.Client
import ru.bratero.freelance.hetzner.util.JacksonUtils


class PanelClient(
    val backendUrl: String) {

    private val logger = LoggerFactory.getLogger(PanelClient::class.java)

    /**
     * One pooled client per backend; every request carries Config.panel.token as Authorization and
     * waits at most 60 s for a connection lease, the connect and each socket read.
     */
    private val httpClient: CloseableHttpClient = HttpClients.custom()
        .setDefaultHeaders(
            listOf(BasicHeader(HttpHeaders.AUTHORIZATION, Config.panel.token)))

        .setDefaultRequestConfig(RequestConfig.custom().apply {
            // 60 secs
            val networkTimeoutMs = TimeUnit.SECONDS.toMillis(60).toInt()
            setConnectionRequestTimeout(networkTimeoutMs)
            setConnectTimeout(networkTimeoutMs)
            setSocketTimeout(networkTimeoutMs)
        }.build())
        .build()

    private fun getClientsReq(offset: Int): HttpGet {
        return HttpGet("$backendUrl/clients?offset=$offset")
    }

    /**
     * Offsets step by a fixed 100 and ignore pageSize and total. Pages are fetched only as the
     * sequence is consumed, and iterating again starts over at offset 0. With 250 clients, offsets
     * 0, 100 and 200 give 100, 100 and 50 items, and offset 300 is empty, which ends the sequence.
     */
    fun getClients(): Sequence<Client> {
        return generateSequence(0) { it + 100 }
            .map { httpClient.execute(getClientsReq(it), object: TypeReference<ChunkResponse<Client>>(){}).items }
            .takeWhile { it.isNotEmpty() }
            .flatMap { it }
    }

    /**
     * Null when the panel answers 404, that is, it has no such client; any other failure, network
     * error or error status alike, is thrown.
     */
    fun findClient(email: String): Client? = try {
            httpClient.execute(
                RequestBuilder.get("$backendUrl/clients/by")
                    .addParameter("email", email).build(), object : TypeReference<Client>() {})
        } catch (e: CantParseJsonException) {
            // The status is read from the response kept on the parse exception.
            if (e.response.statusLine.statusCode != HttpStatus.SC_NOT_FOUND) throw e
            logger.error("Cannot retrieve client $email by email", e)
            null
    }

    /**
     * The execute extension wraps a body read failure in CantReadResponsePayload and a body that
     * is not a Client in CantParseJsonException.
     */
    fun createClient(email: String, password: String): Client = httpClient.execute(
        RequestBuilder.post("$backendUrl/clients")
            .setHeader(HttpHeaders.CONTENT_TYPE, ContentType.APPLICATION_JSON.mimeType)
            .setEntity(ByteArrayEntity(JacksonUtils.writeValueAsBytes(mapOf(
                "email" to email,
                "password" to password))))
            .build(), object : TypeReference<Client>() {})

    /**
     * The amount is sent as a JSON string, so 12.5 becomes "12.5".
     */
    fun increaseClientBalance(clientId: Int, increment: Number) {
        // The body is not parsed, only the response closed; a non-2xx status throws.
        httpClient.execute(
            RequestBuilder.post("$backendUrl/clients/$clientId/balance_increase")
                .setHeader(HttpHeaders.CONTENT_TYPE, ContentType.APPLICATION_JSON.mimeType)
                .setEntity(ByteArrayEntity(JacksonUtils.writeValueAsBytes(mapOf(
                    "amount" to "$increment",
                    "notify" to true
                    ))))
                .build()
        ).use {
            // Integer division groups statuses by hundreds: 204 / 100 = 2 passes, while 302 / 100
            // = 3 throws.
            if (it.statusLine.statusCode / 100 != 2) throw IOException("Cannot increase client (id = $clientId) balance (RC=${it.statusLine.statusCode})")
        }
    }

}
