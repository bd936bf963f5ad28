/*
 * Handles the container's error path, resolved from server.error.path, then error.path, and
 * otherwise /error.
 */
package com.zenlador.web.facade.error

import com.zenlador.web.infra.core.ResultEntity
import com.zenlador.web.facade.config.log

import org.springframework.boot.web.servlet.error.ErrorController
import org.springframework.web.bind.annotation.RequestMapping
import org.springframework.web.bind.annotation.RestController

/**
 * Spring自定义错误信息页
 */
@RestController
open class StandardErrorController : ErrorController {

    init {
        log.info(
            "FastWeb: ErrorPage初始化完成@{}",
            StandardErrorController::class.java.simpleName
        )
    }

    @RequestMapping("\${server.error.path:\${error.path:/error}}")
    open fun error(): ResultEntity<Any> {
        // Every forwarded error gets this same 404 notFound result, whatever its original status
        // or cause.
        return ResultEntity.newInstance("404", "notFound")
    }

}
