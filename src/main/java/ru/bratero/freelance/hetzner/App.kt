/*
 * Starts the background watchers. It shares one Notifications instance among them and runs them on
 * one scheduled pool. Balance and new-client workers run only when enabled in config.yml, and the
 * email worker runs every second.
 */
package ru.bratero.freelance.hetzner

import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import org.slf4j.LoggerFactory
import ru.bratero.freelance.hetzner.service.Notifications
import ru.bratero.freelance.hetzner.worker.BalanceTasksWorker
import ru.bratero.freelance.hetzner.worker.EmailWorker
import ru.bratero.freelance.hetzner.worker.NewClientsWorker

private val logger by lazy { LoggerFactory.getLogger("main") }

fun main() {
  // App configuration
  System.setProperty("org.slf4j.simpleLogger.showDateTime", "true")
  // The logger above is lazy, so main itself first creates it at the final log call, after these
  // properties are set.
  System.setProperty("org.slf4j.simpleLogger.dateTimeFormat", "yyyy-MM-dd HH:mm:ssZ")

  // Service objects
  val notifications = Notifications()

  // Three threads cover the three possible workers. They are non-daemon threads, so the process
  // keeps running after main returns.
  val executor = Executors.newScheduledThreadPool(3)

  // Run watchers
  if (Config.replenishment.enabled) {
    executor.scheduleAtFixedRate(BalanceTasksWorker(notifications), 0, Config.replenishment.interval, TimeUnit.SECONDS)
  }

  if (Config.registration.enabled) {
    // The interval is in seconds, and the first run waits 5 seconds.
    executor.scheduleAtFixedRate(NewClientsWorker(notifications), 5, Config.registration.interval, TimeUnit.SECONDS)
  }

  executor.scheduleAtFixedRate(EmailWorker(notifications), 0, 1, TimeUnit.SECONDS)

  logger.info("Watchers started")
}
