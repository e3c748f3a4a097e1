/*
 * Defines the layout of config.yml. Impl is the Jackson target, and the interface lets the Config
 * object delegate to it.
 */
package ru.bratero.freelance.hetzner

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import java.math.BigDecimal

interface AppConfig {
  val billing: Billing
  val panel: Panel
  val mail: Mail
  val replenishment: Replenishment
  val registration: Registration

  /**
   * Unknown top-level keys are ignored. The nested classes carry no such annotation.
   */
  @JsonIgnoreProperties(ignoreUnknown = true)
  data class Impl(
      override val billing: Billing,
      override val panel: Panel,
      override val mail: Mail,
      override val replenishment: Replenishment,
      override val registration: Registration
  ) : AppConfig

  data class Billing(
      val url: String,
      val login: String,
      val password: String,
      val exchangeRate: BigDecimal
  )

  data class Panel(
      val url: String,
      val path: String = "backend",
      val token: String
  ) {
    fun fullUrl(): String = url.removeSuffix("/") + (if (Config.panel.path.isBlank()) "" else "/" + Config.panel.path)
  }

  /**
   * When from is omitted, it defaults to login.
   */
  data class Mail(
      val host: String,
      val port: Int,
      val login: String,
      val from: String = login,
      val password: String,
      val receivers: List<String>,
  )

  data class Replenishment(
      val enabled: Boolean,
      val interval: Long,
      val productCodes: Set<String>
  )

  data class Registration(
      val enabled: Boolean,
      val interval: Long
  )
}
