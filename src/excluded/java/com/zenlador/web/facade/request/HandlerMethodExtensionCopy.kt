/*
 * Wraps a Spring MVC handler call so that each invocation logs the request URI, the resolved
 * arguments and the return value. Logging happens in a finally block, so it also runs when
 * argument resolution or the handler throws.
 */
package com.zenlador.web.facade.request

import com.zenlador.web.facade.config.log

import jakarta.servlet.http.HttpServletRequest

import org.springframework.web.context.request.NativeWebRequest
import org.springframework.web.method.HandlerMethod
import org.springframework.web.method.support.ModelAndViewContainer
import org.springframework.web.servlet.mvc.method.annotation.ServletInvocableHandlerMethod

/**
 * 调用 controller 方法并记录请求 URI、请求参数和返回值
 */
class HandlerMethodExtension(handlerMethod: HandlerMethod) : ServletInvocableHandlerMethod(handlerMethod) {

    override fun invokeForRequest(request: NativeWebRequest, mvc: ModelAndViewContainer?, vararg args: Any): Any? {
        val httpServletRequest = request.getNativeRequest(HttpServletRequest::class.java)
        // The URI is null when the native request is not an HttpServletRequest.
        val uri = httpServletRequest?.requestURI
        // 获取请求参数
        var arg: Array<Any?>? = null
        // 获取请求返回值
        var result: Any? = null
        try {
            arg = getMethodArgumentValues(request, mvc, *args)
            result = doInvoke(*arg)
            return result
        } finally {
            // If resolution fails, both arg and result are still null here; if the handler throws,
            // only result is null.
            log.info("\nURI: {} \nArguments: {} \nResult: {}", uri, arg, result)
        }
    }

}
