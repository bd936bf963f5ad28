/*
 * Wraps a handler method so each request's URI, resolved arguments and return value are written at
 * info level after the call. Argument resolution and invocation are delegated to the base class
 * unchanged.
 */
package com.zenlador.web.facade.request

import com.zenlador.web.facade.config.log
import jakarta.servlet.http.HttpServletRequest
import org.springframework.web.context.request.NativeWebRequest
import org.springframework.web.method.HandlerMethod
import org.springframework.web.method.support.ModelAndViewContainer
import org.springframework.web.servlet.mvc.method.annotation.ServletInvocableHandlerMethod

/**
 * 自定义HandlerMethod，返回记录日志信息
 */
class HandlerMethodExtension(handlerMethod: HandlerMethod) : ServletInvocableHandlerMethod(handlerMethod) {
    override fun invokeForRequest(request: NativeWebRequest, mvc: ModelAndViewContainer?, vararg args: Any): Any? {
        // Declared outside the try so the finally block can log whatever was reached: it stays
        // null if argument resolution throws.
        var argument: Array<Any?>? = null
        // Stays null when invocation throws, so a failed call logs a null result.
        var result: Any? = null

        /* 获取请求URL */
        val uri = request.getNativeRequest(HttpServletRequest::class.java)?.requestURI

        try {
            /* 执行调用 */
            argument = getMethodArgumentValues(request, mvc, *args)
            // Resolved arguments are spread into the vararg invoke of the target method.
            result = doInvoke(*argument)

            // The finally block runs after this value is computed and before it is returned, and
            // it also runs when an exception propagates.
            return result
        } finally {
            /* 打印控制台，Level:Info */
            log.info("\nURI: {} \nArguments: {} \nResult: {}", uri, argument, result)
        }
    }
}
