/*
 * Wraps every method annotated with Lock in a lock whose key comes from the annotation's lockKey,
 * evaluated against the call's arguments. aroundAdvice resolves the key through parseSpel, makes
 * one non-blocking attempt, and on contention either rejects the call with a 429 CustomException
 * (CANCEL) or blocks in LockApi.lock (WAIT) before running the method. Release happens in finally
 * whether the method returns or throws, and release failures are only logged, so they never
 * replace the method's own result or exception.
 */
package com.zenlador.web.plugin.lock

import com.zenlador.web.infra.core.CustomException
import com.zenlador.web.infra.log.log
import org.aspectj.lang.ProceedingJoinPoint
import org.aspectj.lang.annotation.Around
import org.aspectj.lang.annotation.Aspect
import org.aspectj.lang.annotation.Pointcut
import org.aspectj.lang.reflect.MethodSignature
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.expression.spel.standard.SpelExpressionParser
import org.springframework.expression.spel.support.StandardEvaluationContext
import org.springframework.stereotype.Component

@Aspect
@Component
class LockAop @Autowired constructor(
    private val lockApi: LockApi
) {

    @Pointcut("@annotation(com.zenlador.web.plugin.lock.Lock)")
    fun point() {
    }

    @Around("point()")
    fun aroundAdvice(pjp: ProceedingJoinPoint): Any? {
        val signature = pjp.signature as MethodSignature
        val method = signature.method
        val lock = method.getAnnotation(Lock::class.java)
        // The key is resolved before the try so that finally always has a value to unlock.
        val lockKey = parseSpel(lock.lockKey, pjp)
        try {
            if (!lockApi.tryLock(lockKey)) {
                if (lock.lockType == LockType.CANCEL) {
                    throw CustomException("429", "繁忙")
                }
                // WAIT path: an exception thrown here still passes through finally.
                lockApi.lock(lockKey)
            }
            return pjp.proceed()
        } finally {
            runCatching {
                lockApi.unlock(lockKey)
            }.onFailure {
                log.error("释放锁失败: {}", it.message)
            }
        }
    }

    /**
     * Resolution order: a blank key gives "ClassName.methodName", a key without a leading "#" is
     * used literally, and anything else is SpEL with each parameter bound as a variable under its
     * name. For example, "#orderId" on pay(orderId) called with "A1" gives "A1". Any parse or
     * evaluation error falls back to the default key.
     */
    fun parseSpel(spel: String, pjp: ProceedingJoinPoint): String {
        val signature = pjp.signature as MethodSignature
        val method = signature.method
        val defaultKey = method.declaringClass.name + "." + method.name
        try {
            // 如果lockKey未定义就使用类名+方法名
            if (spel.isBlank()) {
                return defaultKey
            }
            // 不是spel表达式直接返回lockKey
            // A literal key that does not start with "#" is shared by every method using it.
            if (!spel.startsWith("#")) {
                return spel
            }
            val params = pjp.args
            val parser = SpelExpressionParser() //用于解析器

            val exp = parser.parseExpression(spel) //表达式
            val context = StandardEvaluationContext()
            // Reflection only reports real parameter names when they are kept in the bytecode;
            // otherwise they read arg0, arg1 and so on, and "#orderId" would not resolve.
            repeat(params.size) { index ->
                context.setVariable(method.parameters[index].name, params[index])
            }
            // A null result is thrown so that the catch below substitutes the default key.
            return exp.getValue(context, String::class.java) ?: throw RuntimeException()
        } catch (e: Exception) {
            log.error("解析参数异常: {} \n使用key = [{}]加锁", e.message, defaultKey)
            return defaultKey
        }
    }
}
