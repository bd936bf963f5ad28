/*
 * A body-writing return value handler that wraps each return value in ResultEntity.success before
 * it is serialized. It accepts the same return types as its parent, except for methods annotated
 * with SkipWrapperReturnValue, which are left for later handlers.
 */
package com.zenlador.web.middleware.result

import com.zenlador.web.infra.core.Protocol
import com.zenlador.web.infra.core.ResultEntity
import org.springframework.core.MethodParameter
import org.springframework.http.converter.HttpMessageConverter
import org.springframework.web.context.request.NativeWebRequest
import org.springframework.web.method.support.ModelAndViewContainer
import org.springframework.web.servlet.mvc.method.annotation.RequestResponseBodyMethodProcessor

class ResponseBodyMethodProcessor constructor(
    converters: List<HttpMessageConverter<*>>
): RequestResponseBodyMethodProcessor(converters) {

    // 判定方法是否有注解 [SkipWrapperReturnValue]
    override fun supportsReturnType(returnType: MethodParameter): Boolean =
        super.supportsReturnType(returnType) && !returnType.hasMethodAnnotation(SkipWrapperReturnValue::class.java)

    override fun handleReturnValue(
        returnValue: Any?,
        returnType: MethodParameter,
        mavContainer: ModelAndViewContainer,
        webRequest: NativeWebRequest
    ) {
        // A value that is already a Protocol is written unchanged, so it does not get a second
        // wrapper. Anything else, including null, is passed through ResultEntity.success.
        super.handleReturnValue(
            (returnValue as? Protocol<*>) ?: ResultEntity.success(returnValue),
            returnType,
            mavContainer,
            webRequest
        )
    }
}
