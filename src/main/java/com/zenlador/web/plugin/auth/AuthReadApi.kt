package com.zenlador.web.plugin.auth

import jakarta.servlet.http.HttpServletRequest

/**
 * Implementations turn a request into an auth string and answer permission checks from it.
 */
interface AuthReadApi {

    /**
     * 从 request 中读取完整的鉴权标识，提供给后续接口使用
     */
    fun readAuthInfo(request: HttpServletRequest): String

    /**
     * 从 authInfo 中提取唯一标识符，可用来打印日志，必须重写
     */
    fun getIdentifier(authInfo: String): String
    /**
     * 从 authInfo 中提取所持有的权限列表，如果不需要鉴权可以直接返回空白列表
     */
    fun getPermissions(authInfo: String): List<String>

    /**
     * 判断 authInfo 是否拥有全部需要的权限
     */
    fun hasPermission(authInfo: String, needPermissions: Array<String>): Boolean

}
