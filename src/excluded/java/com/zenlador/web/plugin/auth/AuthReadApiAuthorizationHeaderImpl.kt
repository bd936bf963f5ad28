/*
 * Uses the raw Authorization header as the user's auth info and also as the identifier. It grants
 * no permissions, so hasPermission is true only for a non-blank header with an empty
 * needPermissions array; any required permission fails.
 */
package com.zenlador.web.plugin.auth

import jakarta.servlet.http.HttpServletRequest
import org.springframework.stereotype.Component
import org.springframework.util.StringUtils

/**
 * [AuthReadApi]示例实现: 从http请求的header("Authorization")中获取用户信息
 *
 */
@Component
class AuthReadApiAuthorizationHeaderImpl : AuthReadApi {
    private val authHeader = "Authorization"

    override fun readAuthInfo(request: HttpServletRequest): String? {
        val authorizationHeader = request.getHeader(this.authHeader)
        if (authorizationHeader == null || authorizationHeader.isEmpty()) {
            // A missing or empty header throws instead of returning null; AuthTokenInterceptor
            // catches this and leaves the caller unauthenticated.
            throw RuntimeException()
        }
        return authorizationHeader
    }

    override fun getIdentifier(authInfo: String?) = authInfo

    override fun getPermissions(authInfo: String?) = listOf<String>()

    override fun hasPermission(authInfo: String?, needPermissions: Array<String>) =
        if (!StringUtils.hasText(authInfo)) {
            false
        } else HashSet(getPermissions(authInfo)).containsAll(listOf(*needPermissions))
}
