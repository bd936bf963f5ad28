/*
 * Makes every controller method this adapter invokes run through HandlerMethodExtension, which
 * adds logging of arguments and results.
 */
package com.zenlador.web.middleware.request

import org.springframework.web.method.HandlerMethod
import org.springframework.web.servlet.mvc.method.annotation.RequestMappingHandlerAdapter
import org.springframework.web.servlet.mvc.method.annotation.ServletInvocableHandlerMethod

class HandlerAdapterExtension: RequestMappingHandlerAdapter() {
    override fun createInvocableHandlerMethod(handlerMethod: HandlerMethod): ServletInvocableHandlerMethod {
        return HandlerMethodExtension(handlerMethod)
    }
}
