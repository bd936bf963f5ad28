/*
 * At startup, rebuilds the adapter's return value handler list so that a
 * ResponseBodyMethodProcessor sits just before each RequestResponseBodyMethodProcessor, sharing
 * the adapter's message converters. Spring uses the first handler in order that supports a return
 * type, so body-returning methods get wrapped and skipped methods fall through to the original
 * processor.
 */
package com.zenlador.web.middleware.result

import org.springframework.beans.factory.InitializingBean
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.context.annotation.Configuration
import org.springframework.web.method.support.HandlerMethodReturnValueHandler
import org.springframework.web.servlet.mvc.method.annotation.RequestMappingHandlerAdapter
import org.springframework.web.servlet.mvc.method.annotation.RequestResponseBodyMethodProcessor

/**
 * 标准返回值处理器
 */
@Configuration
class StandardReturnValueHandler @Autowired constructor(
    private val requestMappingHandlerAdapter: RequestMappingHandlerAdapter
): InitializingBean {
    /**
     * 处理 RequestResponseBodyMethodProcessor
     * 在它之前插入 ResponseBodyMethodProcessor，使返回值统一规范化
     */
    override fun afterPropertiesSet() {
        val newReturnValueHandlers = mutableListOf<HandlerMethodReturnValueHandler>()
        // Assumes the adapter has already set up its handlers; a null list fails at startup.
        val oldReturnValueHandlers = requestMappingHandlerAdapter.returnValueHandlers!!
        val messageConverters = requestMappingHandlerAdapter.messageConverters

        oldReturnValueHandlers.forEach {
            // For example, [A, RequestResponseBodyMethodProcessor, B] becomes [A,
            // ResponseBodyMethodProcessor, RequestResponseBodyMethodProcessor, B].
            if (it is RequestResponseBodyMethodProcessor) {
                newReturnValueHandlers += ResponseBodyMethodProcessor(messageConverters)
            }

            newReturnValueHandlers += it
        }

        // The rebuilt list replaces the adapter's handlers as a whole rather than editing the
        // returned list in place.
        requestMappingHandlerAdapter.returnValueHandlers = newReturnValueHandlers
    }
}
