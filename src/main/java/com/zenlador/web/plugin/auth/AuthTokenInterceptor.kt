/*
 * Registers a Spring MVC interceptor that, for controller methods, resolves the caller through the
 * first AuthReadApi and stores the result in AuthContext. It then enforces the Auth annotation's
 * needPermissions. Reading failures are swallowed, so unannotated endpoints stay open and
 * annotated ones reject with an unauthorized CustomException. The thread-local context is cleared
 * after each request completes.
 */
package com.zenlador.web.plugin.auth

import com.zenlador.web.infra.core.CustomException
import com.zenlador.web.facade.config.log
import jakarta.servlet.http.HttpServletRequest
import jakarta.servlet.http.HttpServletResponse
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.context.annotation.Configuration
import org.springframework.web.method.HandlerMethod
import org.springframework.web.servlet.HandlerInterceptor
import org.springframework.web.servlet.config.annotation.InterceptorRegistry
import org.springframework.web.servlet.config.annotation.WebMvcConfigurer

/**
 * 鉴权拦截器.
 * 读取到用户信息填充到AuthContext中,读取到用户拥有的权限列表一并写入AuthContext
 * 可通过@Auth注解标注在接口上, 校验用户是否拥有API对应的权限
 *
 */
@Configuration
class AuthTokenInterceptor @Autowired constructor(authReadApis: List<AuthReadApi>) :
    WebMvcConfigurer {
    // 按@Order排序后的第一个, 使用方自己的实现优先于AuthReadApiSimpleImpl
    private val authReadApi = authReadApis.first()

    init {
        log.info("FastWeb: Auth拦截器初始化完成@{}", authReadApi.javaClass.simpleName)
    }

    override fun addInterceptors(registry: InterceptorRegistry) {
        registry.addInterceptor(handlerInterceptor())
    }

    fun handlerInterceptor(): HandlerInterceptor {
        return object : HandlerInterceptor {
            override fun preHandle(
                request: HttpServletRequest,
                response: HttpServletResponse,
                handler: Any
            ): Boolean {
                // Non-controller handlers pass without any context being set.
                if (handler is HandlerMethod) {
                    var authInfo: String? = null
                    try {
                        // 1.读取authInfo, 并填充到上下文
                        val newAuthInfo = AuthInfo()
                        AuthContext.putAuthInfo(newAuthInfo)
                        authInfo = authReadApi.readAuthInfo(request)
                        newAuthInfo.authInfo = authInfo
                        newAuthInfo.identifier = authReadApi.getIdentifier(authInfo)
                        // 2.读取用户权限, 写入上下文
                        newAuthInfo.permissions = authReadApi.getPermissions(authInfo)
                    } catch (e: Exception) {
                        // 读取失败时忽略, 由后续权限校验决定是否放行
                    }
                    // 3.校验 @Auth注解权限是否满足userId
                    val auth = handler.getMethodAnnotation(
                        Auth::class.java) ?: return true
                    try {
                        // With the header implementation, a present header with needPermissions
                        // ["admin"] fails because the permission list is empty, while an empty
                        // needPermissions passes.
                        if (authInfo == null || !authReadApi.hasPermission(authInfo, auth.needPermissions)) {
                            throw CustomException.unauthorized()
                        }
                    } catch (e: Exception) {
                        // Errors from hasPermission, and the unauthorized exception thrown just
                        // above, are all rethrown as a new unauthorized exception.
                        throw CustomException.unauthorized()
                    }
                }
                return true
            }

            override fun afterCompletion(
                req: HttpServletRequest,
                resp: HttpServletResponse,
                h: Any,
                e: Exception?
            ) {
                // Clears the thread-local so that a pooled thread does not carry this user into
                // its next request.
                AuthContext.removeAuthInfo()
            }
        }
    }
}
