/*
 * Holds one process-wide SMTP mail sender. init sets the host, the credentials and STARTTLS, and
 * records the sender address. send and self2self then build plain-text messages from that address,
 * so init must be called before either of them.
 */
package com.zenlador.web.base

import java.util.Properties

import org.springframework.mail.SimpleMailMessage
import org.springframework.mail.javamail.JavaMailSenderImpl

object EmailSender {

    private var init = false
    private lateinit var from: String
    private lateinit var mailSender: JavaMailSenderImpl

    fun init(email: String, authCode: String, host: String = "smtp.qq.com") {
        // from is assigned last, so this check skips every init call after the first one that
        // succeeds, and repeated calls keep the first settings.
        if (!::from.isInitialized) {
            mailSender = JavaMailSenderImpl()
            mailSender.host = host
            mailSender.username = email
            mailSender.password = authCode

            val properties = Properties()
            properties.setProperty("mail.smtp.starttls.enable", "true")
            mailSender.javaMailProperties = properties
            from = email
        }
    }

    fun send(to: String, subject: String, content: String) {
        if (!::from.isInitialized) {
            // Fails before any message is built if init has not completed.
            throw RuntimeException("请调用 EmailSender.init(...)初始化后再使用")
        }
        val smm = SimpleMailMessage()
        smm.from = from
        smm.setTo(to)
        smm.subject = subject
        smm.text = content
        mailSender.send(smm)
    }

    /**
     * Sends the message to the configured sender address itself.
     */
    fun self2self(subject: String, content: String) {
        send(from, subject, content)
    }

}
