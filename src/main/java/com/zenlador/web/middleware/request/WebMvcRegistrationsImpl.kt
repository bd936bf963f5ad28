/*
 * Hands Spring Boot's MVC setup a HandlerAdapterExtension to use as its
 * RequestMappingHandlerAdapter, which is how the per-call logging gets installed.
 */
package com.zenlador.web.middleware.request

import org.springframework.boot.autoconfigure.AutoConfigureBefore
import org.springframework.boot.autoconfigure.web.servlet.WebMvcRegistrations
import org.springframework.boot.autoconfigure.web.servlet.error.ErrorMvcAutoConfiguration
import org.springframework.context.annotation.Configuration
import org.springframework.web.servlet.mvc.method.annotation.RequestMappingHandlerAdapter

/**
 * SpringMvc 中的扩展配置：注册自定义的 RequestMappingHandlerAdapter
 */
@Configuration
@AutoConfigureBefore(ErrorMvcAutoConfiguration::class)
class WebMvcRegistrationsImpl : WebMvcRegistrations {
    /**
     * Only a fresh instance is supplied here; Spring's MVC configuration then fills in its
     * converters and other handlers.
     */
    override fun getRequestMappingHandlerAdapter(): RequestMappingHandlerAdapter {
        return HandlerAdapterExtension()
    }
}
