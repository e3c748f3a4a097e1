/*
 * Builds HTML emails about client top-ups, new clients and failed tasks, and puts them in a
 * thread-safe queue. The public notify methods only enqueue, so nothing leaves until sendAll
 * drains the queue. Sending goes through one SMTP mailer built from Config.mail. Sender and
 * receivers are read from config each time a mail is built.
 */
package ru.bratero.freelance.hetzner.service

import java.math.BigDecimal
import java.util.Queue
import java.util.concurrent.ConcurrentLinkedDeque

import org.apache.commons.lang.exception.ExceptionUtils
import org.simplejavamail.email.Email
import org.simplejavamail.email.EmailBuilder
import org.simplejavamail.mailer.Mailer
import org.simplejavamail.mailer.MailerBuilder

import ru.bratero.freelance.hetzner.Config
import ru.bratero.freelance.hetzner.dto.panel.Client

class Notifications {

    private val mailQueue: Queue<Email> = ConcurrentLinkedDeque()
    /**
     * Built once per Notifications instance, so changes to the SMTP settings after construction
     * are not picked up.
     */
    private val mailer: Mailer = with(Config.mail) {
        MailerBuilder
                .withSMTPServer(
                        host,
                        port,
                        login,
                        password
                )
                .buildMailer()
    }

    private fun addMail(mail: Email) {
        mailQueue.add(mail)
    }

    /**
     * Returns null when the queue is empty, which is how sendAll knows to stop.
     */
    private fun takeMail(): Email? {
        return mailQueue.poll()
    }

    private fun enqueueEmail(title: String, htmlContent: String) {
        val mail = EmailBuilder.startingBlank()
                .from(Config.mail.from)
                .withSubject(title)
                .withHTMLText(htmlContent)
        // Each configured receiver becomes a To address; an empty list leaves the mail with no
        // recipients.
        Config.mail.receivers.forEach { mail.to(it) }
        addMail(mail.buildEmail())
    }

    private fun send(email: Email) {
        mailer.sendMail(email)
    }

    /**
     * A mail taken from the queue is not put back if sending throws; the exception ends the loop
     * and later mails stay queued.
     */
    fun sendAll() {
        while (true) {
            send(takeMail() ?: break)
        }
    }

    fun balanceIncreased(client: Client, amount: BigDecimal) {
        enqueueEmail(
                "Баланс ${client.email} пополнен на ${amount}р.",
                """Баланс клиента <a href="${Config.panel.url.removeSuffix("/")}/clients/${client.id}" target="_blank">
                    |${client.email}</a> пополнен на ${amount}р.""".trimMargin()
        )
    }

    fun clientCreated(client: Client, startAmount: BigDecimal) {
        enqueueEmail(
                "Клиент ${client.email} добавлен в панель",
                """Клиент <a href="${Config.panel.url.removeSuffix("/")}/clients/${client.id}" target="_blank">
                    |${client.email}</a> добавлен в панель с балансом ${startAmount}р.""".trimMargin()
        )
    }

    fun taskProcessingFailed(taskId: Long, e: Exception) {
        // The full stack trace is placed into the HTML body as it is, after a line break tag.
        enqueueEmail(
                "Обработка задачи $taskId завершилась ошибкой",
                """<a href="${Config.billing.url}?startpage=task&startform=task.edit&elid=$taskId" target="_blank">
                    |Задача</a> не была обработана, в связи с возникшей ошибкой:<br />${ExceptionUtils.getStackTrace(e)}""".trimMargin()
        )
    }
}
