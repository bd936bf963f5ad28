/*
 * Turns exceptions thrown during request handling into HTTP responses with a ResultEntity body,
 * and logs each one with the request method, the URI and the current auth identifier. Spring uses
 * the most specific handler that matches. A CustomException gets an HTTP status derived from its
 * code. A NoResourceFoundException gets 404. Any other Exception gets 500 with a fixed generic
 * body.
 */
package com.zenlador.web.middleware.exception

import com.zenlador.web.infra.core.CustomException
import com.zenlador.web.infra.core.ResultEntity
import com.zenlador.web.infra.log.log
import com.zenlador.web.plugin.auth.AuthContext
import jakarta.servlet.http.HttpServletRequest
import org.springframework.http.HttpStatus
import org.springframework.http.ResponseEntity
import org.springframework.web.bind.annotation.ExceptionHandler
import org.springframework.web.bind.annotation.RestControllerAdvice
import org.springframework.web.servlet.resource.NoResourceFoundException

@RestControllerAdvice
open class ExceptionMiddleware {

    /**
     * This is the catch-all for exceptions that have no more specific handler. The full stack
     * trace goes to the log, but the client only sees a fixed code and message, never the
     * exception text.
     */
    @ExceptionHandler(Exception::class)
    fun handler(e: Exception, request: HttpServletRequest): ResponseEntity<ResultEntity<Any>> {
        log.error(buildExceptionLog("unknown", request), e)
        return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR).body(ResultEntity.newInstance("500", "unknownError"))
    }

    @ExceptionHandler(CustomException::class)
    fun handler(e: CustomException, request: HttpServletRequest): ResponseEntity<ResultEntity<Any>> {
        val status = resolveHttpStatus(e.code)
        val message = buildExceptionLog("custom(code=${e.code})", request)
        // Only codes that resolve to a 5xx status are logged at error level with a stack trace.
        // All others are treated as client errors and logged at warn level with just the result
        // body.
        if (status.is5xxServerError) {
            log.error(message, e)
        } else {
            log.warn("CustomException: {} | exception={}", message, e.toResult())
        }
        // The response body carries the exception's own result, so its code is e.code unchanged,
        // while the HTTP status comes from resolveHttpStatus.
        return ResponseEntity.status(status).body(e.toResult())
    }

    @ExceptionHandler(NoResourceFoundException::class)
    fun handler(e: NoResourceFoundException, request: HttpServletRequest): ResponseEntity<ResultEntity<Any>> {
        // 捕获没有处理器的请求，返回 404
        log.warn(
            "NoResourceFoundException: {} | exception={}",
            buildExceptionLog("no-resource", request),
            e.message
        )
        return ResponseEntity.status(HttpStatus.NOT_FOUND).body(ResultEntity.newInstance("400", "禁止访问"))
    }

    private fun buildExceptionLog(type: String, request: HttpServletRequest): String {
        // Uses "-" when there is no auth context or its identifier is blank, so anonymous requests
        // still log a value.
        val authId = AuthContext.getOrNull()?.identifier?.takeIf { it.isNotBlank() } ?: "-"
        return "捕获异常: type=$type, authId=$authId, method=${request.method}, uri=${request.requestURI}"
    }

    private fun resolveHttpStatus(code: String): HttpStatus {
        // A non-numeric code gives null and falls to else. For example, "abc" and "418" both
        // become 400, while both "401" and "-401" become 401.
        return when (code.toIntOrNull()) {
            400 -> HttpStatus.BAD_REQUEST
            401, -401 -> HttpStatus.UNAUTHORIZED
            403 -> HttpStatus.FORBIDDEN
            404 -> HttpStatus.NOT_FOUND
            409 -> HttpStatus.CONFLICT
            429 -> HttpStatus.TOO_MANY_REQUESTS
            500 -> HttpStatus.INTERNAL_SERVER_ERROR
            else -> HttpStatus.BAD_REQUEST
        }
    }

}
