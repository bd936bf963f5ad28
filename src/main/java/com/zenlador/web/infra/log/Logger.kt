/*
 * Gives any object an SLF4J logger named after its runtime class.
 */
package com.zenlador.web.infra.log

import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * Looks the logger up again on every access instead of keeping it.
 */
val Any.log: Logger
    get() {
        return LoggerFactory.getLogger(this::class.java)
    }

fun <T : Any> T.logger(): Logger {
    return LoggerFactory.getLogger(this::class.java)
}
