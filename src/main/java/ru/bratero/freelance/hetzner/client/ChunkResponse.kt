/*
 * Holds one page of a paged listing: its position, the total count and the page's items.
 */
package ru.bratero.freelance.hetzner.client

data class ChunkResponse<T>(
    val offset: Int,
    val total: Int,
    val pageSize: Int,
    val items: List<T>
)
