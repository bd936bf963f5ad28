package com.zenlador.web.plugin.auth

import jakarta.servlet.http.HttpServletRequest

/**
 * 鉴权token服务
 *
 */
interface AuthReadApi {

    /**
     * 从request中获取已登录用户的信息
     *
     * @return 用户信息
     */
    fun readAuthInfo(request: HttpServletRequest): String?

    /**
     * 从登录用户的信息中提取出标识(userId)
     *
     * @param authInfo 登录用户的信息
     */
    fun getIdentifier(authInfo: String?): String?

    /**
     * 获取已登陆用户拥有的权限列表
     *
     * @param authInfo 登录用户的信息
     * @return 拥有的权限列表
     */
    fun getPermissions(authInfo: String?): List<String>

    /**
     * 判断用户是否拥有 needPermissions 所需要的权限
     *
     * @param authInfo           用户信息
     * @param needPermissions 所需权限列表
     */
    fun hasPermission(authInfo: String?, needPermissions: Array<String>): Boolean
}
