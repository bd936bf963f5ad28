package com.zenlador.web.plugin.auth

/**
 * 标注在接口上, 要求请求携带鉴权信息并拥有全部 needPermissions
 */
@Target(AnnotationTarget.FUNCTION)
@Retention(AnnotationRetention.RUNTIME)
annotation class Auth(val needPermissions: Array<String> = [])
