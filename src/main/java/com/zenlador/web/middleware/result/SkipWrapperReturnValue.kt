package com.zenlador.web.middleware.result

/**
 * 标注的方法返回值不包装为 ResultEntity，原样写出
 */
@Target(AnnotationTarget.FUNCTION)
@Retention(AnnotationRetention.RUNTIME)
annotation class SkipWrapperReturnValue
