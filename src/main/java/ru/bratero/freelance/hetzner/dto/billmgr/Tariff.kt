/*
 * Maps a tariff record, taking its code from itemtype_name in JSON.
 */
package ru.bratero.freelance.hetzner.dto.billmgr

import com.fasterxml.jackson.annotation.JsonAlias

data class Tariff(
        val id: Long,
        val name: String,

        @JsonAlias("itemtype_name")
        val code: String
) {

    fun isVps(): Boolean {
        // Ignores case, so "VPS" and "Vps" both count.
        return code.toLowerCase() == "vps"
    }

}
