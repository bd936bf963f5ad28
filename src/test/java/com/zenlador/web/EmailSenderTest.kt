/*
 * Drives both EmailSender variants against a local GreenMail SMTP server. Each must refuse to send
 * before init, keep its first init credentials when init is called again, and deliver both
 * addressed and self2self mail.
 */
package com.zenlador.web

import com.icegreen.greenmail.configuration.GreenMailConfiguration
import com.icegreen.greenmail.junit5.GreenMailExtension
import com.icegreen.greenmail.util.ServerSetup
import com.zenlador.web.base.EmailSender as BaseEmailSender
import com.zenlador.web.infra.utils.EmailSender
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.extension.RegisterExtension

/**
 * GreenMail listens on 127.0.0.1:25, the port EmailSender uses as it sets none.
 */
class EmailSenderTest {

    companion object {
        /**
         * JvmField exposes the companion value as a static field of the test class, where JUnit
         * looks for RegisterExtension fields.
         */
        @JvmField
        @RegisterExtension
        val greenMail: GreenMailExtension = GreenMailExtension(ServerSetup(25, "127.0.0.1", ServerSetup.PROTOCOL_SMTP))
            .withConfiguration(GreenMailConfiguration.aConfig().withUser("me@test.local", "me@test.local", "code"))

        /**
         * The message both senders throw before init.
         */
        private const val NOT_INIT = "请调用 EmailSender.init(...)初始化后再使用"
    }

    @Test
    fun `senders need init, then deliver over SMTP and keep the first credentials`() {
        // Must run before any init below, since init changes what send does.
        assertEquals(NOT_INIT, assertThrows<RuntimeException> { EmailSender.send("you@test.local", "t", "c") }.message)
        assertEquals(NOT_INIT, assertThrows<RuntimeException> { BaseEmailSender.send("you@test.local", "t", "c") }.message)

        EmailSender.init("me@test.local", "code", host = "127.0.0.1")
        // A second init with wrong credentials and an unresolvable host; delivery below still
        // succeeds, so the first init is kept.
        EmailSender.init("other@test.local", "wrong", host = "nowhere.invalid")
        EmailSender.send("you@test.local", "infra", "to you")
        EmailSender.self2self("infra-self", "to me")
        BaseEmailSender.init("me@test.local", "code", host = "127.0.0.1")
        BaseEmailSender.init("other@test.local", "wrong", host = "nowhere.invalid")
        BaseEmailSender.send("you@test.local", "base", "to you")
        BaseEmailSender.self2self("base-self", "to me")

        // Maps subject to sender>recipient. single() fails on more than one address, and the
        // subjects are distinct, so associate drops none.
        val received = greenMail.receivedMessages.associate { it.subject to "${it.from.single()}>${it.allRecipients.single()}" }
        assertEquals(
            mapOf(
                "infra" to "me@test.local>you@test.local", "infra-self" to "me@test.local>me@test.local",
                "base" to "me@test.local>you@test.local", "base-self" to "me@test.local>me@test.local",
            ),
            received
        )
    }
}
