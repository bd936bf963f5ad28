/*
 * Implements a reentrant lock in Redis where each key holds "owner-count", and owner is this
 * instance's id plus the thread id. tryLock creates the key atomically with a 10-second TTL and
 * starts a WatchTask thread that keeps extending it, or raises the count when the current thread
 * already owns the key. unlock counts down and, at the last release, stops the watcher and deletes
 * the key. The template, the watcher map and the instance id live in the companion so WatchTask
 * can reach them.
 */
package com.zenlador.web.plugin.lock

import com.zenlador.web.facade.config.log
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass
import org.springframework.context.annotation.Primary
import org.springframework.data.redis.core.RedisTemplate
import org.springframework.stereotype.Component

/**
 * 基于Redis实现锁
 *
 * 支持锁重入，功能参数 [timeout], [lockMap]
 *
 */
@Component
@Primary
@ConditionalOnClass(RedisTemplate::class)
open class LockApiRedisImpl @Autowired constructor(redisTemplate: RedisTemplate<String, String>?) : LockApi {

    init {
        Companion.redisTemplate = redisTemplate
    }

    override fun lock(lockKey: String) {
        // Sleeps one second before each of three tryLock attempts, so a contended lock blocks
        // about three seconds and then throws.
        for (i in 0..2) {
            try {
                Thread.sleep(1000L)
            } catch (ignored: Exception) {
            }
            // 每秒重试一次, 最多3次
            if (tryLock(lockKey)) {
                return
            }
        }
        throw RuntimeException("获取锁失败")
    }

    override fun tryLock(lockKey: String): Boolean {
        try {
            // 获取实例id+线程id，根据分布式锁内容区分锁归属
            val currentId = currentOwner()
            val lockDataList = getLockData(lockKey)
            if (lockDataList == null) {
                try {
                    // 仅在key不存在时写入, 同时加锁只有一方成功
                    if (redisTemplate!!.opsForValue().setIfAbsent(lockKey, "$currentId-1", timeout.toLong(), TimeUnit.SECONDS) != true) return false
                    // 开启续约线程
                    val watchThread = Thread(WatchTask(lockKey))
                    // The thread runs until unlock interrupts it or the key disappears; lockMap
                    // keeps its reference for that interrupt.
                    watchThread.start()
                    // 首次加锁, 在本地存储线程 用于锁续约
                    lockMap[lockKey] = watchThread
                    return true
                } catch (e: Exception) {
                    log.error("初次加锁失败: {}", e.message)
                    return false
                }
            } else {
                try {
                    // 锁重入
                    // 判断是否是同一个线程
                    if (currentId != lockDataList[0]) {
                        log.error("锁重入失败: 线程id不一致[{},{}]", currentId, lockDataList[0])
                        return false
                    }
                    // 次数累加
                    val count = lockDataList[1].toLong()
                    // Rewriting the value also resets the TTL to 10 seconds, e.g. "id:57-1"
                    // becomes "id:57-2".
                    setLockData(lockKey, currentId, count + 1L)
                    return true
                } catch (e: Exception) {
                    log.error("锁重入失败: {}", e.message)
                    return false
                }
            }
        } catch (e: Exception) {
            log.error("tryLock失败: {}", e.message)
            return false
        }
    }

    override fun unlock(lockKey: String) {
        // 获取线程id，根据分布式锁内容区分锁归属
        val lockDataList = getLockData(lockKey)
        if (lockDataList != null) {
            val currentId = currentOwner()
            // A caller that does not own the key, including one whose tryLock failed, leaves the
            // lock untouched.
            if (lockDataList[0] == currentId) {
                // 获取计数, 判断是否就一次, 若是则删除锁, 若大于一次则-1继续等待锁释放
                val count = lockDataList[1].toLong()
                if (count <= 1) { // 等式或小于防止意外情况
                    // 删除锁
                    lockMap[lockKey]!!.interrupt()
                    lockMap.remove(lockKey)
                    redisTemplate!!.delete(lockKey)
                } else {
                    // Only the count drops; the key and its watcher stay until the outermost
                    // release.
                    setLockData(lockKey, currentId, count - 1)
                }
            }
        }
    }

    /**
     * 锁归属: 实例id:线程id
     */
    private fun currentOwner() = "$instanceId:${Thread.currentThread().threadId()}"

    /**
     * 将锁数据写入ttl redis
     *
     * @param lockKey 锁key
     * @param tid     锁持有者(实例id:线程id)
     * @param count   锁重入次数
     */
    private fun setLockData(lockKey: String, tid: String, count: Long) {
        redisTemplate!!.opsForValue().set(
                lockKey, String.format("%s-%d", tid, count), timeout.toLong(),
                TimeUnit.SECONDS
        )
    }

    /**
     * 查询当前redis锁数据
     *
     * @param lockKey 锁数据key
     * @return lockKey不存在时, 返回null
     */
    private fun getLockData(lockKey: String): List<String>? {
        // A missing key means unlocked. Splitting on "-" yields exactly owner and count because
        // instanceId has its hyphens removed and the thread id is a number.
        val lockData = redisTemplate!!.opsForValue()[lockKey] ?: return null
        val split = lockData.split("-")
        return listOf(
                split[0], split[1]
        )
    }

    /**
     * Renewal loop, one thread per held key: every 5 seconds it checks that the key still exists
     * and resets its TTL to 10 seconds, so the lock outlives the TTL while its holder keeps
     * running.
     */
    class WatchTask(private val key: String) : Runnable {

        private val redisTemplate: RedisTemplate<String, String>?

        /**
         * 每5s续约
         */
        override fun run() {
            try {
                while (!Thread.currentThread().isInterrupted) {
                    // 1.获取锁对象, 判断当前的锁是否还存在
                    val exists = redisTemplate!!.hasKey(key)
                    // A vanished key, e.g. one whose TTL ran out, ends the loop through this
                    // exception, which is logged as a renewal failure.
                    if (!exists) {
                        // 发生了意外，抛出异常
                        throw RuntimeException("当前lockKey已经失效")
                    }

                    // 2.当还属于持有锁状态, 重置过期时间
                    redisTemplate.expire(key, timeout.toLong(), TimeUnit.SECONDS) // 相当于同步给redis
                    Thread.sleep(5000)
                }
            } catch (e: InterruptedException) {
                // 解锁时中断续约线程, 正常结束
            } catch (e: Exception) {
                // 中断落在Redis命令中时同样是解锁, 不记为续约失败
                if (!Thread.currentThread().isInterrupted) log.error("续约失败: {}", e.message)
            }
        }

        init {
            this.redisTemplate = Companion.redisTemplate
        }
    }

    companion object {
        /**
         * JVM 线程存储池
         */
        private val lockMap =
                ConcurrentHashMap<String, Thread>()

        /**
         * 锁默认超时时间(单位: 秒)
         */
        private const val timeout = 10

        /**
         * Static so that WatchTask instances, which are created outside Spring, can read the
         * template stored by the bean's init.
         */
        private var redisTemplate: RedisTemplate<String, String>? = null

        /**
         * 本实例id, 与线程id一起区分锁归属, 不含分隔符"-"
         */
        private val instanceId = UUID.randomUUID().toString().replace("-", "")
    }
}
