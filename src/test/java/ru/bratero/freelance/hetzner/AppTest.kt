package ru.bratero.freelance.hetzner

import com.fasterxml.jackson.dataformat.yaml.YAMLMapper
import java.io.File
import java.nio.file.Files
import java.util.concurrent.TimeUnit
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import ru.bratero.freelance.hetzner.StandIns.stubs

/** Starts main() as its users do: in its own JVM, in a folder that holds a config.yml. */
class AppTest {

    private fun start(edit: (MutableMap<String, MutableMap<String, Any?>>) -> Unit): Pair<Process, File> {
        val yaml = YAMLMapper()
        // Jackson parses the YAML into plain maps, and the code assumes every top-level value is
        // itself a map.
        @Suppress("UNCHECKED_CAST")
        val config = yaml.readValue(File("config.yml"), Map::class.java) as MutableMap<String, MutableMap<String, Any?>>
        edit(config)
        val folder = Files.createTempDirectory("app").toFile()
        yaml.writeValue(File(folder, "config.yml"), config)
        val output = File(folder, "output.txt")
        // The child uses this JVM's java binary and classpath, and its working folder holds only
        // the edited config.yml.
        val process = ProcessBuilder(File(System.getProperty("java.home"), "bin/java").path,
            "-cp", System.getProperty("java.class.path"), "ru.bratero.freelance.hetzner.AppKt")
            .directory(folder).redirectErrorStream(true).redirectOutput(output).start()
        return process to output
    }

    /**
     * Checks condition up to 600 times with 100 ms between tries, which is about one minute, then
     * fails with what.
     */
    private fun waitFor(what: String, condition: () -> Boolean) {
        repeat(600) {
            if (condition()) return
            Thread.sleep(100)
        }
        throw AssertionError("Not within a minute: $what")
    }

    @Test
    fun `the started program runs its watchers and the mail sender`() {
        // Seeds one VPS task that the balance worker must close, and one billing account that is
        // missing from the panel.
        StandIns.reset()
        StandIns.tariff(1, "VPS S", "vps", "setup" to "1")
        StandIns.task(1, "VPS S", "ivan@example.com")
        stubs.billing.accounts.add(mapOf("name" to "olga@example.com"))

        val (process, output) = start { }
        try {
            waitFor("watchers started") { output.readText().contains("Watchers started") }
            waitFor("task closed") { stubs.billing.tasks.single()["closed"] == true }
            waitFor("account created") { stubs.panel.clients.any { it.email == "olga@example.com" } }
            // The "Watchers started" line alone does not show the mail sender works, so this waits
            // for real mail in the first receiver's inbox.
            waitFor("mail sent") { StandIns.inbox(Config.mail.receivers[0]).isNotEmpty() }
            assertTrue(process.isAlive)
        } finally {
            // destroy runs even when a wait fails, so no child JVM outlives the test.
            process.destroy()
        }
    }

    @Test
    fun `a config without a required key fails the start with Jackson's message`() {
        // Removing billing.login must stop startup before the watchers begin, with a nonzero exit
        // code.
        val (process, output) = start { it.getValue("billing").remove("login") }

        assertTrue(process.waitFor(1, TimeUnit.MINUTES))
        assertNotEquals(0, process.exitValue())
        val text = output.readText()
        assertTrue(text.contains("JSON property login due to missing"), text)
        assertEquals(false, text.contains("Watchers started"))
    }
}
