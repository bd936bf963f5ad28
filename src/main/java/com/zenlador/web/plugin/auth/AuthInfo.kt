/*
 * Holds one request's raw auth value, identifier and permission list.
 */
package com.zenlador.web.plugin.auth

/**
 * 当前请求的身份信息, 由[AuthTokenInterceptor]填充到[AuthContext]
 */
class AuthInfo {
    var authInfo: String? = null
    var identifier: String? = null
    var permissions: List<String> = listOf()
}
