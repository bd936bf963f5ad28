/*
 * Exercises the lock plugin: how the Lock annotation resolves its key and refuses under CANCEL
 * through MockMvc, the Redis lock's reentrancy and owner checks, and the JVM lock's per-key
 * exclusion across threads.
 */
package com.zenlador.web

import com.zenlador.web.plugin.lock.LockApiJvmImpl
import com.zenlador.web.plugin.lock.LockApiRedisImpl
import java.time.Duration
import kotlin.concurrent.thread
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.boot.test.autoconfigure.actuate.observability.AutoConfigureObservability
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc
import org.springframework.boot.test.context.SpringBootTest
import org.springframework.data.redis.core.StringRedisTemplate
import org.springframework.test.web.servlet.MockMvc
import org.springframework.test.web.servlet.get

/**
 * Needs Redis on 127.0.0.1:6379, as .ci/run starts it.
 */
@SpringBootTest(classes = [Application::class])
@AutoConfigureMockMvc
@AutoConfigureObservability
class LockTest(
    @Autowired val mockMvc: MockMvc,
    @Autowired val redis: StringRedisTemplate,
    @Autowired val redisLock: LockApiRedisImpl,
    @Autowired val jvmLock: LockApiJvmImpl,
) {

    @Test
    fun `a CANCEL lock held by another owner answers 429 on the key that lockKey gives`() {
        val controller = TestController::class.java.name
        // Maps each endpoint to the Redis key its Lock should use: the id value, the literal, and
        // class plus method name for both the blank key and the expression that cannot be
        // evaluated.
        mapOf(
            "/t/lock/param?id=7" to "7",
            "/t/lock/literal" to "fixed",
            "/t/lock/blank" to "$controller.lockBlank",
            "/t/lock/bad" to "$controller.lockBad",
        ).forEach { (path, key) ->
            redis.opsForValue().set(key, "another-owner|1", Duration.ofSeconds(10))
            // The key seeded for another owner makes the CANCEL lock refuse at once with 429. The
            // 10-second expiry clears a leftover key if an assertion fails.
            mockMvc.get(path).andExpect {
                status { isTooManyRequests() }
                jsonPath("$.message") { value("繁忙") }
                jsonPath("$.data") { isEmpty() }
            }
            // A refused request must leave the other owner's value in place.
            assertEquals("another-owner|1", redis.opsForValue().get(key), path)
            redis.delete(key)
            mockMvc.get(path).andExpect { status { isOk() } }
            // The lock taken for the successful call is removed afterwards.
            assertNull(redis.opsForValue().get(key), path)
        }
    }

    @Test
    fun `the Redis lock is reentrant for its thread and only freed by its owner's last unlock`() {
        val key = "lock-test-reentrant"
        assertTrue(redisLock.tryLock(key))
        assertTrue(redisLock.tryLock(key))
        redisLock.unlock(key)
        // One unlock after two acquires leaves the key held.
        assertEquals(true, redis.hasKey(key))
        var otherGot = true
        // otherGot starts true, so false afterwards proves the thread ran. Unlocks from this other
        // thread must not free the key.
        thread { redisLock.unlock(key); redisLock.unlock(key); otherGot = redisLock.tryLock(key) }.join()
        assertFalse(otherGot)
        assertEquals(true, redis.hasKey(key))
        redisLock.unlock(key)
        // Only the owner's second unlock deletes the key.
        assertEquals(false, redis.hasKey(key))
    }

    @Test
    fun `the JVM lock blocks another thread on the same key only`() {
        jvmLock.lock("a")
        var sameKey = true
        var otherKey = false
        // The initial values are the opposite of the expected ones, so the asserts show the
        // thread's writes; join makes them visible here.
        thread { sameKey = jvmLock.tryLock("a"); otherKey = jvmLock.tryLock("b"); jvmLock.unlock("b") }.join()
        assertFalse(sameKey)
        assertTrue(otherKey)
        // Unlocking a key that was never locked must not throw.
        jvmLock.unlock("never-locked")
        jvmLock.unlock("a")
        thread { sameKey = jvmLock.tryLock("a"); jvmLock.unlock("a") }.join()
        assertTrue(sameKey)
    }
}
