/*
 * Implements LockApi with one ReentrantLock shared by every lockKey, so different keys still
 * exclude each other and the key is only logged. The same thread may lock repeatedly, and unlock
 * errors are logged and swallowed.
 */
package com.zenlador.web.plugin.lock

import com.zenlador.web.facade.config.log
import java.util.concurrent.locks.ReentrantLock
import org.springframework.stereotype.Component

/**
 * 基于JVM的简单锁, 仅支持单进程
 *
 * 可重入锁
 *
 */
@Component
class LockApiJvmImpl : LockApi {

    var lock: ReentrantLock

    init {
        this.lock = ReentrantLock()
    }

    override fun lock(lockKey: String) {
        log.info("开始获取锁[lock]: $lockKey")
        lock.lock()
    }

    override fun tryLock(lockKey: String): Boolean {
        log.info("开始获取锁[tryLock]: $lockKey")
        return lock.tryLock()
    }

    override fun unlock(lockKey: String) {
        try {
            log.info("开始释放锁: $lockKey")
            this.lock.unlock()
        } catch (ignored: Throwable) {
            log.warn("释放锁失败")
        }
    }

}
