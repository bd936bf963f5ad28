/*
 * Provides in-process reentrant locks, one ReentrantLock per key in a ConcurrentHashMap that grows
 * on demand and shrinks on final release. lock and tryLock fetch or create the entry, lock it,
 * then check it is still the map's current instance, retrying if an unlock removed it in between.
 * The locks only exclude threads in the same JVM.
 */
package com.zenlador.web.plugin.lock

import com.zenlador.web.infra.log.log
import org.springframework.stereotype.Component
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.locks.ReentrantLock

@Component
class LockApiJvmImpl : LockApi {
    private val lockMap: ConcurrentHashMap<String, ReentrantLock> = ConcurrentHashMap()

    override fun lock(lockKey: String) {
        log.debug("开始获取锁[lock]: $lockKey")
        val reentrantLock = getLock(lockKey)
        reentrantLock.lock()
        // 拿到的是已被释放者移除的实例时, 放开它并改用map中的当前实例
        if (lockMap[lockKey] !== reentrantLock) { reentrantLock.unlock(); lock(lockKey) }
    }

    override fun tryLock(lockKey: String): Boolean {
        log.debug("开始获取锁[tryLock]: $lockKey")
        val reentrantLock = getLock(lockKey)
        // tryLock never waits; false means another thread holds this key.
        if (!reentrantLock.tryLock()) return false
        if (lockMap[lockKey] === reentrantLock) return true
        reentrantLock.unlock()
        // The instance was stale, so try again against whatever the map now holds.
        return tryLock(lockKey)
    }

    override fun unlock(lockKey: String) {
        runCatching {
            log.debug("开始释放锁: $lockKey")
            // An unknown key has nothing to release; this return leaves unlock itself.
            val reentrantLock = lockMap[lockKey] ?: return

                // The last hold removes the lock before releasing it, so a thread that fetched
                // this instance and locks it afterwards sees it gone and retries on the map's one.
                if (reentrantLock.holdCount == 1 && !reentrantLock.hasQueuedThreads()) {
                lockMap.remove(lockKey, reentrantLock)
            }
            // Unlocking from a thread that does not hold the lock throws
            // IllegalMonitorStateException, which is caught and logged below.
            reentrantLock.unlock()
        }.onFailure {
            log.error("释放锁失败")
        }
    }

    private fun getLock(lockKey: String): ReentrantLock {
        // computeIfAbsent is atomic, so concurrent callers on a new key share one instance.
        return lockMap.computeIfAbsent(lockKey) { ReentrantLock() }
    }
}
