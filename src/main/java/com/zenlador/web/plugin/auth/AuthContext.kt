/*
 * Holds the current request's AuthInfo per thread; getAuthInfo fails when nothing is set, while
 * getOrNull returns null.
 */
package com.zenlador.web.plugin.auth

/**
 * 身份信息上下文
 *
 */
object AuthContext {

    private val threadLocal = ThreadLocal<AuthInfo>()

    fun putAuthInfo(auth: AuthInfo) = threadLocal.set(auth)

    fun getAuthInfo(): AuthInfo = threadLocal.get()

    fun getOrNull(): AuthInfo? = threadLocal.get()

    fun removeAuthInfo() = threadLocal.remove()
}
