/*
 * Thrown when a client can't be created because no tokens remain.
 */
package ru.bratero.freelance.hetzner.exception

class NotEnoughTokensException : Exception("Can't create client. No more tokens left.")
