/*
 * Wraps each method annotated with Lock in a lock taken through the injected LockApi, keyed by
 * evaluating the annotation's lockKey as SpEL over the method's arguments. aroundAdvice first
 * tries a non-blocking lock. If that fails, lockType decides whether to give up with a
 * BizException or to wait on the blocking lock. parseSpel falls back to a class-and-method key
 * when evaluation fails, and unlock runs in finally on every path.
 */
package com.zenlador.web.plugin.lock

import com.zenlador.core.BizException
import com.zenlador.web.facade.config.log
import org.aspectj.lang.ProceedingJoinPoint
import org.aspectj.lang.annotation.Around
import org.aspectj.lang.annotation.Aspect
import org.aspectj.lang.annotation.Pointcut
import org.aspectj.lang.reflect.MethodSignature
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.expression.EvaluationContext
import org.springframework.expression.ExpressionParser
import org.springframework.expression.spel.standard.SpelExpressionParser
import org.springframework.expression.spel.support.StandardEvaluationContext
import org.springframework.stereotype.Component

/**
 * 控制API并发访问限制
 *
 */
@Aspect
@Component
class LockAop @Autowired constructor(private val lockApi: LockApi) {
    init {
        log.info("FastWeb: Lock插件初始化完成@{}", lockApi.javaClass.simpleName)
    }

    @Pointcut(value = "@annotation(com.zenlador.web.plugin.lock.Lock)")
    fun point() {
    }

    @Around("point()")
    fun aroundAdvice(pjp: ProceedingJoinPoint): Any? {
        // 需要获取方法上的 @Lock注解
        val method = (pjp.signature as MethodSignature).method
        val lock = method.getAnnotation(
            Lock::class.java)
        // 解析spel表达式
        val lockKey = parseSpel(lock.lockKey, pjp)
        // Becomes true only after tryLock or lock returns, so an exception from the lock calls
        // themselves leaves it false and is turned into a BizException.
        var locked = false
        try {
            // 发起尝试加锁
            locked = lockApi.tryLock(lockKey)
            if (locked) { // 加锁成功, 执行
                return pjp.proceed()
            }
            // 加锁失败走谁的逻辑
            if (lock.lockType == LockType.CANCEL) { // 放弃
                throw BizException.newException("未获取到资源锁,放弃执行")
            } else { // 阻塞重试
                // How long this blocks depends on the LockApi. The Redis one retries three times
                // and then throws, which the catch turns into the same BizException as CANCEL.
                lockApi.lock(lockKey)
                locked = true
                return pjp.proceed()
            }
        } catch (e: Throwable) {
            // 已加锁时是业务方法自身的异常, 原样抛出
            if (locked) throw e
            log.error("获取锁异常: {}", e.message)
            throw BizException.newException("未获取到资源锁,放弃执行")
        } finally {
            // 兜底,执行释放锁
            try {
                // This also runs after a failed tryLock. The JVM implementation logs and swallows
                // the release error, and the Redis one leaves keys owned by another thread
                // untouched.
                lockApi.unlock(lockKey)
            } catch (ee: Exception) {
                log.error("释放锁失败: {}", ee.message)
            }
        }
    }

    /**
     * 解析获取到最后使用的 lockKey
     *
     * @param spel 表达式
     * @return 最终使用的key
     */
    fun parseSpel(spel: String, pjp: ProceedingJoinPoint): String {
        val method = (pjp.signature as MethodSignature).method
        try {
            // Only expressions starting with # are evaluated; anything else goes to the fallback
            // key.
            if (!spel.startsWith("#")) {
                throw RuntimeException()
            }
            val arguments = pjp.args
            val parser: ExpressionParser = SpelExpressionParser()
            val expression =
                parser.parseExpression(spel)
            val context: EvaluationContext =
                StandardEvaluationContext()
            for (i in arguments.indices) {
                // Each argument becomes a SpEL variable under its reflected parameter name, so
                // lockKey "#orderId" with argument orderId = "42" gives key "42".
                context.setVariable(method.parameters[i].name, arguments[i])
            }
            return expression.getValue(context, String::class.java)
                ?: throw RuntimeException()
        } catch (e: Exception) {
            log.error("解析参数异常, 使用默认的className + methodName方式加锁: {}", e.message)
            val className = method.declaringClass.name
            val methodName = method.name
            // The names are joined with no separator, e.g. com.example.OrderService and create
            // give "com.example.OrderServicecreate", so every call of that method shares one key.
            return className + methodName
        }
    }
}
