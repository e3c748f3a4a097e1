/*
 * Loads config.yml from the working directory once and exposes it through the Config object by
 * delegation.
 */
package ru.bratero.freelance.hetzner

import com.fasterxml.jackson.dataformat.yaml.YAMLMapper
import com.fasterxml.jackson.module.kotlin.registerKotlinModule
import java.io.File

/**
 * A missing or malformed file throws during initialization.
 */
internal val conf: AppConfig = YAMLMapper()
    .apply { registerKotlinModule() }
    .readValue(File("config.yml"), AppConfig.Impl::class.java)

object Config : AppConfig by conf
