/*
 * Endpoints under /t, each exercising one plugin: result wrapping, request logging, exception
 * mapping, Auth checks and Lock key resolution.
 */
package com.zenlador.web

import com.zenlador.web.infra.core.CustomException
import com.zenlador.web.infra.core.ResultEntity
import com.zenlador.web.middleware.result.SkipWrapperReturnValue
import com.zenlador.web.plugin.auth.Auth
import com.zenlador.web.plugin.auth.AuthContext
import com.zenlador.web.plugin.lock.Lock
import com.zenlador.web.plugin.lock.LockType
import org.springframework.web.bind.annotation.GetMapping
import org.springframework.web.bind.annotation.PostMapping
import org.springframework.web.bind.annotation.RequestBody
import org.springframework.web.bind.annotation.RequestMapping
import org.springframework.web.bind.annotation.RequestParam
import org.springframework.web.bind.annotation.RestController

/**
 * A caller's controller under com.zenlador.web, using the annotations the tests drive.
 */
@RestController
@RequestMapping("/t")
class TestController {

    /**
     * Filled from the query parameters of /t/log, separately from the JSON body.
     */
    data class Login(val name: String, val password: String, val token: String)

    /**
     * A bare Long, which the envelope writes as the string "42".
     */
    @GetMapping("/value")
    fun value(): Any = 42L

    /**
     * Already a ResultEntity, so its own trace id and code reach the client unchanged.
     */
    @GetMapping("/entity")
    fun entity() = ResultEntity.newInstance("own-trace", "201", "made", "d")

    @SkipWrapperReturnValue
    @GetMapping("/raw")
    fun raw() = "raw"

    @PostMapping("/log")
    fun log(form: Login, @RequestBody body: String) = body

    /**
     * Throws with the given code and message "m" plus code; the tests map each code to an HTTP
     * status.
     */
    @GetMapping("/fail")
    fun fail(@RequestParam code: String): Any = throw CustomException(code, "m$code")

    /**
     * An exception other than CustomException, answered as 500 unknownError.
     */
    @GetMapping("/boom")
    fun boom(): Any = throw IllegalStateException("boom")

    /**
     * Returns the identifier the auth plugin stored, or null when none is set.
     */
    @Auth
    @GetMapping("/me")
    fun me() = AuthContext.getOrNull()?.identifier

    @Auth(needPermissions = ["admin"])
    @GetMapping("/admin")
    fun admin() = "admin"

    @Lock(lockKey = "#id", lockType = LockType.CANCEL)
    @GetMapping("/lock/param")
    fun lockParam(@RequestParam id: String) = id

    @Lock(lockKey = "fixed", lockType = LockType.CANCEL)
    @GetMapping("/lock/literal")
    fun lockLiteral() = "ok"

    @Lock(lockType = LockType.CANCEL)
    @GetMapping("/lock/blank")
    fun lockBlank() = "ok"

    /**
     * Refers to a parameter the method lacks; the test expects the key to fall back to class and
     * method name.
     */
    @Lock(lockKey = "#missing.length()", lockType = LockType.CANCEL)
    @GetMapping("/lock/bad")
    fun lockBad() = "ok"
}
