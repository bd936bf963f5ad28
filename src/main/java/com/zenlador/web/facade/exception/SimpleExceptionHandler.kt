/*
 * Writes the exception message as raw text to the response and returns an empty ModelAndView,
 * which DispatcherServlet treats as handled, so no later resolver runs. Order(Int.MIN_VALUE) gives
 * it the highest precedence among ordered resolvers.
 */
package com.zenlador.web.facade.exception

import com.zenlador.web.facade.config.log

import jakarta.servlet.http.HttpServletRequest
import jakarta.servlet.http.HttpServletResponse

import org.springframework.core.annotation.Order
import org.springframework.lang.NonNull
import org.springframework.web.servlet.HandlerExceptionResolver
import org.springframework.web.servlet.ModelAndView

/**
 * 自定义异常处理器
 */
@Deprecated(message = "示例demo")
@Order(Int.MIN_VALUE)
class SimpleExceptionHandler : HandlerExceptionResolver {
    override fun resolveException(@NonNull request: HttpServletRequest, response: HttpServletResponse, handler: Any?, ex: Exception): ModelAndView {
        log.error("自定义异常处理")
        response.writer.write("exception resolver demo:${ex.message}")
        return ModelAndView()
    }

}
