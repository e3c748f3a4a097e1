/*
 * Holds a panel client's id, email and deposit text, and can reduce it to id and email.
 */
package ru.bratero.freelance.hetzner.dto.panel

data class Client(
        val id: Int,
        val email: String,
        val deposit: String
) {
    fun identity(): ClientIdentity = ClientIdentity(id, email)

    data class ClientIdentity(
            val id: Int,
            val email: String
    )
}
