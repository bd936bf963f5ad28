/*
 * Wraps controller response bodies in a standard return value before the base processor serializes
 * them. Methods marked SkipWrapperReturnValue are declined, so a later handler in the list writes
 * their raw value.
 */
package com.zenlador.web.facade.response

import com.zenlador.core.ReturnStatus
import com.zenlador.core.StandardReturnValue
import org.springframework.core.MethodParameter
import org.springframework.http.converter.HttpMessageConverter
import org.springframework.web.context.request.NativeWebRequest
import org.springframework.web.method.support.ModelAndViewContainer
import org.springframework.web.servlet.mvc.method.annotation.RequestResponseBodyMethodProcessor

/**
 * 自定义 ResponseBody 工具类，满足快速构建需求。
 */
class ResponseBodyMethodProcessor(converters: List<HttpMessageConverter<*>>) : RequestResponseBodyMethodProcessor(converters) {
    /**
     * Returning false for annotated methods lets the next matching handler in the adapter's list
     * take the return value.
     */
    override fun supportsReturnType(returnType: MethodParameter) =
        super.supportsReturnType(returnType) && !returnType.hasMethodAnnotation(SkipWrapperReturnValue::class.java)

    /**
     * Only the value is replaced; the return type, container and request go to the base processor
     * as given.
     */
    override fun handleReturnValue(
        returnValue: Any?,
        returnType: MethodParameter,
        mavContainer: ModelAndViewContainer,
        webRequest: NativeWebRequest,
    ) {
        // For example, a returned "abc" becomes StandardReturnValue.success("abc"), while a
        // ReturnStatus instance is written as is.
        val rv = when (returnValue) {
            // A null return, including a Unit-like empty body, becomes a success value with no
            // payload.
            null -> StandardReturnValue.success()
            is ReturnStatus -> returnValue
            else -> StandardReturnValue.success(returnValue)
        }

        // Serialization and content negotiation use the base processor's message converters.
        super.handleReturnValue(rv, returnType, mavContainer, webRequest)
    }
}
