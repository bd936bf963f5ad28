/*
 * Wraps each controller method call so that, once it finishes, the request URI, the resolved
 * arguments and the return value are logged with credential-like fields masked. A successful call
 * logs at info level. A thrown error logs at error level with its stack trace and is rethrown
 * unchanged.
 */
package com.zenlador.web.middleware.request

import com.zenlador.web.infra.log.log
import jakarta.servlet.http.HttpServletRequest
import org.springframework.web.context.request.NativeWebRequest
import org.springframework.web.method.HandlerMethod
import org.springframework.web.method.support.ModelAndViewContainer
import org.springframework.web.servlet.mvc.method.annotation.ServletInvocableHandlerMethod

class HandlerMethodExtension(handlerMethod: HandlerMethod): ServletInvocableHandlerMethod(handlerMethod) {
    override fun invokeForRequest(req: NativeWebRequest, mc: ModelAndViewContainer?, vararg args: Any?): Any? {
        val uri = req.getNativeRequest(HttpServletRequest::class.java)?.requestURI
        // These are declared outside the try block so that finally can read them. If argument
        // resolution fails, arg stays null and is logged as "null".
        var arg: Array<Any?>? = null
        var result: Any? = null
        var throwable: Throwable? = null
        try {
            arg = getMethodArgumentValues(req, mc, *args)
            result = doInvoke(*arg)
            return result
        } catch (t: Throwable) {
            throwable = t
            // The logging in finally does not swallow the error, so Spring's exception handlers
            // still receive it.
            throw t
        } finally {
            val safeArg = sanitize(arg?.contentToString())
            val safeResult = sanitize(result)
            if (throwable == null) {
                log.info("\nURI: {} \nArguments: {} \nResult: {} \n", uri, safeArg, safeResult)
            } else {
                log.error("\nURI: {} \nArguments: {} \nResult: {} \n", uri, safeArg, safeResult, throwable)
            }
        }
    }

    /**
     * Masks values in key=value form, case-insensitively, where the value ends at a comma,
     * whitespace or ")". For example, "password=abc, x=1" becomes "password=***, x=1".
     */
    private fun sanitize(value: Any?): String {
        if (value == null) {
            return "null"
        }
        var s = value.toString()
        s = s.replace(Regex("(?i)(password=)([^,\\s)]+)"), "$1***")
        s = s.replace(Regex("(?i)(verifyCode=)([^,\\s)]+)"), "$1***")
        s = s.replace(Regex("(?i)(token=)([^,\\s)]+)"), "$1***")
        s = s.replace(Regex("(?i)(Authorization=)([^,\\s)]+)"), "$1***")
        // For JSON-style "key": "value" pairs, the quotes are kept and only the text between them
        // is replaced.
        s = s.replace(Regex("(?i)(\"password\"\\s*:\\s*\")([^\"]*)(\")"), "$1***$3")
        s = s.replace(Regex("(?i)(\"verifyCode\"\\s*:\\s*\")([^\"]*)(\")"), "$1***$3")
        s = s.replace(Regex("(?i)(\"token\"\\s*:\\s*\")([^\"]*)(\")"), "$1***$3")
        return s.replace(Regex("(?i)(\"Authorization\"\\s*:\\s*\")([^\"]*)(\")"), "$1***$3")
    }
}
