package ru.bratero.freelance.hetzner.util

import javax.net.ssl.SSLContext

import org.apache.http.ssl.SSLContextBuilder

object SslUtils {
    // Validates server certificates against the platform's default trust store
    val skipValidationContext: SSLContext =
        SSLContextBuilder().build()
}
