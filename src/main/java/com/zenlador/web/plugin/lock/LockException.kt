package com.zenlador.web.plugin.lock

/**
 * lock 工具异常
 */
class LockException(private val msg:String) : RuntimeException(msg)
