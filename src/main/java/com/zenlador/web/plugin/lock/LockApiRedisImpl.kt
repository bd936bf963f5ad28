/*
 * Implements LockApi over Redis so that locks exclude callers across processes; each key stores
 * "owner|count", where owner is this bean's random id plus the thread id. Lua scripts make each
 * read-check-write on that value atomic: lockScript creates or increments the count for the same
 * owner, unlockScript decrements or deletes it, and renewScript resets the TTL. A key expires
 * after TIMEOUT_SECONDS unless the watch thread, started on acquire and stopped on final release,
 * renews it. The bean is Primary, so it is preferred over the JVM implementation, and it is
 * registered only when StringRedisTemplate is on the classpath.
 */
package com.zenlador.web.plugin.lock

import com.zenlador.web.infra.log.log
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass
import org.springframework.context.annotation.Primary
import org.springframework.data.redis.core.StringRedisTemplate
import org.springframework.data.redis.core.script.DefaultRedisScript
import org.springframework.stereotype.Component
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

@Primary
@Component
@ConditionalOnClass(StringRedisTemplate::class)
class LockApiRedisImpl @Autowired constructor(
    private val stringRedisTemplate: StringRedisTemplate
) : LockApi {

    companion object {
        /**
         * TTL of each key in seconds; if the holder stops renewing, the key frees itself within
         * this time.
         */
        private const val TIMEOUT_SECONDS = 10L
        /**
         * lock makes 3 attempts, each followed by a 1-second sleep, so it waits about 3 seconds
         * before throwing.
         */
        private const val RETRY_TIMES = 3
        private const val RETRY_INTERVAL_MS = 1000L
        /**
         * Returns 1 when the key is absent (it is written with count 1) or already held by the
         * same owner (the count goes up and the TTL resets, e.g. "id:42|2" becomes "id:42|3").
         * Returns 0 for another owner or a malformed value.
         */
        private val lockScript = buildScript(
            """
            local key = KEYS[1]
            local owner = ARGV[1]
            local ttl = tonumber(ARGV[2])
            local current = redis.call('GET', key)
            if not current then
                redis.call('SET', key, owner .. '|1', 'EX', ttl)
                return 1
            end
            local sep = string.find(current, '|', 1, true)
            if not sep then
                return 0
            end
            local currentOwner = string.sub(current, 1, sep - 1)
            local count = tonumber(string.sub(current, sep + 1))
            if not count then
                return 0
            end
            if currentOwner == owner then
                redis.call('SET', key, owner .. '|' .. (count + 1), 'EX', ttl)
                return 1
            end
            return 0
            """.trimIndent()
        )
        /**
         * Returns 0 when the key is absent or malformed (a malformed key is deleted), -1 for a
         * foreign owner, 1 when the last hold deletes the key, and 2 when the count drops but
         * stays positive, with the TTL refreshed.
         */
        private val unlockScript = buildScript(
            """
            local key = KEYS[1]
            local owner = ARGV[1]
            local ttl = tonumber(ARGV[2])
            local current = redis.call('GET', key)
            if not current then
                return 0
            end
            local sep = string.find(current, '|', 1, true)
            if not sep then
                redis.call('DEL', key)
                return 0
            end
            local currentOwner = string.sub(current, 1, sep - 1)
            local count = tonumber(string.sub(current, sep + 1))
            if not count then
                redis.call('DEL', key)
                return 0
            end
            if currentOwner ~= owner then
                return -1
            end
            if count <= 1 then
                redis.call('DEL', key)
                return 1
            end
            redis.call('SET', key, owner .. '|' .. (count - 1), 'EX', ttl)
            return 2
            """.trimIndent()
        )
        /**
         * Extends the TTL only for the matching owner: 1 means renewed, 0 means the key is gone or
         * malformed, -1 means another owner holds it.
         */
        private val renewScript = buildScript(
            """
            local key = KEYS[1]
            local owner = ARGV[1]
            local ttl = tonumber(ARGV[2])
            local current = redis.call('GET', key)
            if not current then
                return 0
            end
            local sep = string.find(current, '|', 1, true)
            if not sep then
                return 0
            end
            local currentOwner = string.sub(current, 1, sep - 1)
            if currentOwner ~= owner then
                return -1
            end
            redis.call('EXPIRE', key, ttl)
            return 1
            """.trimIndent()
        )

        private fun buildScript(scriptText: String): DefaultRedisScript<Long> {
            val script = DefaultRedisScript<Long>()
            script.setScriptText(scriptText)
            // A primitive long result type makes Redis integer replies come back as Long.
            script.resultType = Long::class.javaPrimitiveType
            return script
        }
    }

    /**
     * Random per bean instance, so equal thread ids in different processes yield different owners.
     */
    private val instanceId: String = UUID.randomUUID().toString()
    /**
     * At most one watch thread per key within this instance.
     */
    private val watchMap = ConcurrentHashMap<String, WatchHolder>()

    override fun lock(lockKey: String) {
        repeat(RETRY_TIMES) {
            if (tryLock(lockKey)) {
                return
            }
            Thread.sleep(RETRY_INTERVAL_MS)
        }
        throw RuntimeException("获取锁失败，重试${RETRY_TIMES}次后仍未成功")
    }

    override fun tryLock(lockKey: String): Boolean {
        return runCatching {
            val owner = currentOwner()
            val result = executeScript(lockScript, lockKey, owner)
            // Both a first acquire and a reentrant one return 1, so ensureWatchThread must
            // tolerate an existing live watcher.
            if (result == 1L) {
                ensureWatchThread(lockKey, owner)
                true
            } else {
                false
            }
        }.onFailure {
            log.error("tryLock失败: {}", it.message)
        }.getOrDefault(false)
    }

    override fun unlock(lockKey: String) {
        runCatching {
            val owner = currentOwner()
            when (executeScript(unlockScript, lockKey, owner)) {
                // Only the final release (1) stops renewal; 2 means holds remain and the watcher
                // must keep running.
                1L -> stopWatchThread(lockKey, owner)
                2L -> Unit
                -1L -> log.warn("解锁失败: owner 不匹配, lockKey={}", lockKey)
                else -> Unit
            }
        }.onFailure {
            log.error("unlock失败: {}", it.message)
        }
    }

    private fun currentOwner(): String {
        // The owner is per thread, so reentry succeeds only from the thread that took the lock.
        return "$instanceId:${Thread.currentThread().threadId()}"
    }

    private fun ensureWatchThread(lockKey: String, owner: String) {
        val current = watchMap[lockKey]
        if (current != null && current.owner == owner && current.thread.isAlive) {
            return
        }

        val watchThread = Thread(WatchTask(lockKey, owner), "lock-watch-${lockKey.hashCode()}")
        val newHolder = WatchHolder(owner = owner, thread = watchThread)
        // put replaces any previous holder; a watcher for a different owner is interrupted, while
        // a dead one for the same owner is simply dropped.
        val oldHolder = watchMap.put(lockKey, newHolder)
        if (oldHolder != null && oldHolder.owner != owner) {
            oldHolder.thread.interrupt()
        }
        watchThread.start()
    }

    private fun stopWatchThread(lockKey: String, owner: String) {
        val holder = watchMap[lockKey] ?: return
        if (holder.owner != owner) return
        // remove(key, holder) succeeds only if the entry is still this holder, so a newer watcher
        // registered concurrently is kept.
        if (watchMap.remove(lockKey, holder)) {
            holder.thread.interrupt()
        }
    }

    private fun executeScript(script: DefaultRedisScript<Long>, lockKey: String, owner: String): Long {
        // KEYS[1] is the lock key, ARGV[1] the owner and ARGV[2] the TTL; a null reply is read as
        // 0.
        return stringRedisTemplate.execute(script, listOf(lockKey), owner, TIMEOUT_SECONDS.toString()) ?: 0L
    }

    private data class WatchHolder(
        val owner: String,
        val thread: Thread,
    )

    private inner class WatchTask(
        private val lockKey: String,
        private val owner: String,
    ) : Runnable {
        override fun run() {
            while (!Thread.currentThread().isInterrupted) {
                try {
                    // 10 * 1000 / 3 = 3333 ms, so renewal happens about three times per TTL
                    // window.
                    Thread.sleep(TIMEOUT_SECONDS * 1000 / 3)
                } catch (ex: InterruptedException) {
                    // Restores the interrupt flag and stops, since an interrupt means
                    // stopWatchThread or a replacement asked this watcher to end.
                    Thread.currentThread().interrupt()
                    break
                }

                val result = executeScript(renewScript, lockKey, owner)
                // The key is gone or belongs to someone else, so renewing further is pointless.
                if (result != 1L) {
                    log.debug("续约结束, lockKey={}, result={}", lockKey, result)
                    break
                }
                log.debug("续约成功: {}", lockKey)
            }

            // Drops the entry only if it still points at this very thread, so a replacement
            // watcher's entry survives.
            watchMap.compute(lockKey) { _, holder ->
                if (holder == null || holder.owner != owner || holder.thread !== Thread.currentThread()) {
                    holder
                } else {
                    null
                }
            }
        }
    }
}
