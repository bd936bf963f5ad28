/*
 * Extension helpers that return an SLF4J logger named after the receiver's runtime class.
 */
package com.zenlador.web.facade.config

import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * 快速定义Logger.log
 */

val Any.log: Logger get() = LoggerFactory.getLogger(javaClass)

fun <T : Any> T.logger(): Logger = LoggerFactory.getLogger(javaClass)
