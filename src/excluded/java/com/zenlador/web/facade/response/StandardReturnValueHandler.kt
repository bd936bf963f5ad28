/*
 * Runs after bean construction to rebuild the adapter's return value handler list so a wrapping
 * ResponseBodyMethodProcessor sits directly before each RequestResponseBodyMethodProcessor.
 * Handlers are tried in list order, so the wrapper handles response bodies first and the original
 * remains as a fallback for methods it declines.
 */
package com.zenlador.web.facade.response

import com.zenlador.web.facade.config.log
import org.springframework.beans.factory.InitializingBean
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.stereotype.Component
import org.springframework.util.CollectionUtils
import org.springframework.web.method.support.HandlerMethodReturnValueHandler
import org.springframework.web.servlet.mvc.method.annotation.RequestMappingHandlerAdapter
import org.springframework.web.servlet.mvc.method.annotation.RequestResponseBodyMethodProcessor

/**
 * 返回值处理器实现类
 */
@Component
open class StandardReturnValueHandler
/**
 * The adapter must already be built, since its handler list and converters are read in
 * afterPropertiesSet.
 */
@Autowired constructor(
    /**
     * 参数处理入口类
     */
    private val requestMappingHandlerAdapter: RequestMappingHandlerAdapter
) : InitializingBean {
    // An empty or null handler list leaves the adapter untouched.
    override fun afterPropertiesSet() {
        /* 构造参数处理列表 */
        val copyReturnValueHandlers = mutableListOf<HandlerMethodReturnValueHandler>()

        /* 构造原始返回值处理列表 */
        val sourceReturnValueHandlers = requestMappingHandlerAdapter.returnValueHandlers

        /* 构造Http消息转换器List */
        val messageConverters = requestMappingHandlerAdapter.messageConverters

        /* 如果不存在返回值处理器，则返回 */
        if (CollectionUtils.isEmpty(sourceReturnValueHandlers)) return

        /* 遍历处理器列表，在原处理器之前插入自定义处理器 */
        sourceReturnValueHandlers?.forEach {
            // For example, [A, RequestResponseBodyMethodProcessor, B] becomes [A,
            // ResponseBodyMethodProcessor, RequestResponseBodyMethodProcessor, B]; the inserted
            // one reuses the adapter's message converters.
            when (it) {
                is RequestResponseBodyMethodProcessor -> ResponseBodyMethodProcessor(messageConverters)
                else -> null
            }?.let(copyReturnValueHandlers::add)

            // Every original handler is kept, in its original order, after any inserted wrapper.
            copyReturnValueHandlers.add(it)
        }

        /* 重置处理器列表 */
        requestMappingHandlerAdapter.returnValueHandlers = copyReturnValueHandlers
    }

    // Logs once when this component is constructed.
    init {
        /* 输出初始化完成log */
        log.info("FastWeb: Response包装器初始化完成@{}", StandardReturnValueHandler::class.java.simpleName)
    }
}
