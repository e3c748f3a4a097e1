/*
 * Wraps an exception raised while handling a task, naming that task's id.
 */
package ru.bratero.freelance.hetzner.exception

class CantProcessTaskException(taskId: Long, cause: Exception) : Exception("Can't process task with id $taskId.", cause)
