/*
 * Pairs a project identifier with its access token as one immutable value.
 */
package ru.bratero.freelance.hetzner.dto

data class HetznerToken(
        val projectId: String,
        val token: String
)
