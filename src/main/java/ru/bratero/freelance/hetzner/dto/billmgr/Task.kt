/*
 * Maps a task record from JSON and extracts the client's email address from its client field.
 */
package ru.bratero.freelance.hetzner.dto.billmgr

import com.fasterxml.jackson.annotation.JsonProperty

data class Task(
        val id: Long,
        val department: String,
        val type: String,
        @JsonProperty("pricelist")
        val tariffName: String,
        @JsonProperty("itemtype_intname")
        val tariffCode: String,
        val client: String,
        val status: Int
) {

    companion object {
        private val EMAIL_RE = "^(?:[^(]*?\\((.+)\\)|([^(]+))".toRegex()
    }

    fun extractEmail(): String {
        // Throws when no branch matches at the start, for example when client is empty or is "(x".
        val result = EMAIL_RE.find(client)!!
        // Group 0 is the whole match; the only other non-null group holds the address
        return result.groups.filterNotNull()[1].value
    }

}
