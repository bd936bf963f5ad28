package com.zenlador.web.plugin.lock

import com.zenlador.web.infra.log.log
import org.springframework.stereotype.Component
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.locks.ReentrantLock

@Component
class LockApiJvmImpl : LockApi {
    /**
     * One ReentrantLock per key, created on demand and dropped once nobody holds or waits for it.
     */
    private val lockMap: ConcurrentHashMap<String, ReentrantLock> = ConcurrentHashMap()

    override fun lock(lockKey: String) {
        log.debug("开始获取锁[lock]: $lockKey")
        getLock(lockKey).lock()
    }

    override fun tryLock(lockKey: String): Boolean {
        log.debug("开始获取锁[tryLock]: $lockKey")
        return getLock(lockKey).tryLock()
    }

    override fun unlock(lockKey: String) {
        runCatching {
            log.debug("开始释放锁: $lockKey")
            // Unknown key means nothing to release; returns without creating a lock.
            val reentrantLock = lockMap[lockKey] ?: return

            reentrantLock.unlock()
                // Removal uses the two-argument remove so a lock replaced meanwhile is not
                // deleted; a thread arriving between this check and removal may still lock an
                // orphaned instance.
                if (!reentrantLock.isLocked && !reentrantLock.hasQueuedThreads()) {
                lockMap.remove(lockKey, reentrantLock)
            }
        }.onFailure {
            log.error("释放锁失败")
        }
    }

    private fun getLock(lockKey: String): ReentrantLock {
        return lockMap.computeIfAbsent(lockKey) { ReentrantLock() }
    }
}
