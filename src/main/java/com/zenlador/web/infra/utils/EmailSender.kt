/*
 * Holds one process-wide SMTP sender: init configures it once with STARTTLS, after which send and
 * self2self deliver plain-text mail from the configured address.
 */
package com.zenlador.web.infra.utils

import java.util.Properties

import org.springframework.mail.SimpleMailMessage
import org.springframework.mail.javamail.JavaMailSenderImpl

object EmailSender {
  private lateinit var mailSender: JavaMailSenderImpl
  private lateinit var from: String

  /**
   * 先初始化
   * @param email 发送人用qq邮箱
   * @param authCode qq邮箱获得的授权码
   * @param host 邮件主机
   */
  fun init(email: String, authCode: String, host: String = "smtp.qq.com") {
    // Only the first call takes effect, so later credentials are ignored; from is assigned after
    // mailSender, so a set from means both are ready.
    if (!::from.isInitialized) {
      mailSender = JavaMailSenderImpl().apply {
        this.host = host
        username = email
        password = authCode
        val properties = Properties()
        properties.setProperty("mail.smtp.starttls.enable", "true")
        javaMailProperties = properties
      }
      from = email
    }
  }

  /**
   * 发送邮件
   * @param toEmail 收件人
   * @param title 邮件标题
   * @param content 邮件内容
   */
  fun send(toEmail: String, title: String, content: String) {
    // Fails with a readable message before mailSender is touched when init has not run.
    if (!::from.isInitialized) throw RuntimeException("请调用 EmailSender.init(...)初始化后再使用")
    val smm = SimpleMailMessage()
    smm.from = from
    smm.setTo(toEmail)
    smm.subject = title
    smm.text = content
    mailSender.send(smm)
  }

  /**
   * 发送邮件给发送人自己
   */
  fun self2self(title: String, content: String) {
    // Before init, reading from throws UninitializedPropertyAccessException here rather than the
    // message in send.
    send(from, title, content)
  }
}
