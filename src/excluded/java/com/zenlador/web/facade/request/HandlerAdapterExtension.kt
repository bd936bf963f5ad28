/*
 * Replaces the handler adapter's creation of invocable handler methods so each request mapping
 * runs through HandlerMethodExtension, which logs the call.
 */
package com.zenlador.web.facade.request

import org.springframework.web.method.HandlerMethod
import org.springframework.web.servlet.mvc.method.annotation.RequestMappingHandlerAdapter
import org.springframework.web.servlet.mvc.method.annotation.ServletInvocableHandlerMethod

/**
 * 自定义ServletInvocableHandlerMethod，返回自定义拦截器自动记录日志信息
 */
internal class HandlerAdapterExtension : RequestMappingHandlerAdapter() {
    /**
     * Called once per handler method invocation, so every request is handled by the logging
     * wrapper.
     */
    override fun createInvocableHandlerMethod(handlerMethod: HandlerMethod): ServletInvocableHandlerMethod =
        HandlerMethodExtension(handlerMethod)
}
