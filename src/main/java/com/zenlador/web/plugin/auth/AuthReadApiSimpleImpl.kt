/*
 * Default AuthReadApi that uses the raw Authorization header as both the auth info and the
 * identifier, and grants no permissions.
 */
package com.zenlador.web.plugin.auth

import jakarta.servlet.http.HttpServletRequest

import org.springframework.core.annotation.Order
import org.springframework.stereotype.Component

/**
 * Int.MAX_VALUE is the lowest order precedence, so this bean sorts after any other ordered
 * AuthReadApi beans.
 */
@Component
@Order(Int.MAX_VALUE)
class AuthReadApiSimpleImpl: AuthReadApi {

    private val authHeader = "Authorization"

    override fun readAuthInfo(request: HttpServletRequest): String {
        return request.getHeader(authHeader)
    }

    override fun getIdentifier(authInfo: String): String {
        return authInfo
    }

    override fun getPermissions(authInfo: String):List<String> {
        return listOf()
    }

    /**
     * getPermissions returns an empty list, so this returns true only when needPermissions is
     * empty; for example, ["admin"] yields false.
     */
    override fun hasPermission(authInfo: String, needPermissions: Array<String>): Boolean {
        val holdPermissions = getPermissions(authInfo)
        // 这里可以读取一些特殊的权限，比如 模拟身份、管理员等
        return HashSet(holdPermissions).containsAll(listOf(*needPermissions))
    }

}
