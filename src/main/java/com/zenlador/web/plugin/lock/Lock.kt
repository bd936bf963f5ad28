package com.zenlador.web.plugin.lock

/**
 * Serialises calls to the annotated method through [LockAop]; a blank lockKey locks on class name
 * plus method name, one starting with "#" is a SpEL expression over the method's parameters.
 */
@Target(AnnotationTarget.FUNCTION)
@Retention(AnnotationRetention.RUNTIME)
annotation class Lock(val lockKey: String = "", val lockType: LockType = LockType.WAIT)
