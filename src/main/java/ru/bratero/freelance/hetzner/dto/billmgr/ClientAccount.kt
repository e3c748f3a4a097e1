/*
 * Holds a client account name and derives an email address from it.
 */
package ru.bratero.freelance.hetzner.dto.billmgr

data class ClientAccount(
        val name: String
) {

    private val parseRegex: Regex = "^.*?\\((\\S+)\\)".toRegex()

    fun extractEmail(): String {
        return parseRegex
                .find(name)
                ?.groups
                ?.get(1)
                ?.value
                ?: name
    }

}
