/*
 * Contract for string-keyed locks: blocking acquire, single attempt and release.
 */
package com.zenlador.web.plugin.lock

interface LockApi {

    fun lock(lockKey: String)

    fun tryLock(lockKey: String): Boolean

    fun unlock(lockKey: String)
}
