/*
 * Supplies Spring Boot with a custom request mapping handler adapter, so handler methods are
 * invoked through HandlerAdapterExtension. The class is ordered before the error MVC
 * auto-configuration.
 */
package com.zenlador.web.facade.request

import com.zenlador.web.facade.config.log
import org.springframework.boot.autoconfigure.AutoConfigureBefore
import org.springframework.boot.autoconfigure.web.servlet.WebMvcRegistrations
import org.springframework.boot.autoconfigure.web.servlet.error.ErrorMvcAutoConfiguration
import org.springframework.context.annotation.Configuration
import org.springframework.web.servlet.mvc.method.annotation.RequestMappingHandlerAdapter

/**
 * WebMvcRegistrations for Fast
 */
@Configuration
@AutoConfigureBefore(ErrorMvcAutoConfiguration::class)
open class WebMvcRegistrationsImpl : WebMvcRegistrations {
    /**
     * Logs once when the configuration instance is constructed.
     */
    init {
        /* 输出初始化完成log */
        log.info("FastWeb: Request拦截初始化完成@{}", WebMvcRegistrationsImpl::class.java.simpleName)
    }

    /**
     * 自定义实现请求信息获取
     */
    override fun getRequestMappingHandlerAdapter(): RequestMappingHandlerAdapter = HandlerAdapterExtension()
}
