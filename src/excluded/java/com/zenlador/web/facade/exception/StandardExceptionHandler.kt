/*
 * Maps exceptions thrown from controllers to HTTP responses, with Spring picking the handler
 * declared for the closest matching exception type, so the Exception handler only gets what no
 * narrower one matches. A BizException keeps status 200 and carries its code in a
 * StandardReturnValue body. The one exception is the auth-failure code, which becomes a 401 with
 * no body. Argument and validation errors become 400 with a BAD_REQUEST body, missing resources
 * become 404, and anything else becomes 500.
 */
package com.zenlador.web.facade.exception

import com.zenlador.core.BizException
import com.zenlador.core.ReturnStatusEnum
import com.zenlador.core.StandardReturnValue
import com.zenlador.web.facade.config.log

import jakarta.validation.ConstraintViolationException

import org.springframework.http.HttpStatus
import org.springframework.http.ResponseEntity
import org.springframework.web.bind.MethodArgumentNotValidException
import org.springframework.web.bind.annotation.ExceptionHandler
import org.springframework.web.bind.annotation.ResponseStatus
import org.springframework.web.bind.annotation.RestControllerAdvice
import org.springframework.web.servlet.resource.NoResourceFoundException

/**
 * 全局异常捕获
 */
@RestControllerAdvice
open class StandardExceptionHandler {

    init {
        log.info(
            "FastWeb: ExceptionHandler初始化完成@{}",
            StandardExceptionHandler::class.java.simpleName
        )
    }

    @ExceptionHandler(BizException::class)
    open fun handler(e: BizException): Any {
        // Only an exact match on the AUTH_FAIL code drops the body, so clients read every other
        // business code from the body of a 200 response.
        return if (ReturnStatusEnum.AUTH_FAIL.code == e.code) {
            ResponseEntity(HttpStatus.UNAUTHORIZED)
        } else ResponseEntity(
            StandardReturnValue.newInstance<Any>(e), HttpStatus.OK
        )
    }

    /**
     * 参数不合法
     *
     */
    @ExceptionHandler(value = [IllegalArgumentException::class])
    @ResponseStatus(HttpStatus.BAD_REQUEST)
    open fun handler(e: IllegalArgumentException): StandardReturnValue<Any> {
        log.info("参数不合法: {}", e.message)
        return StandardReturnValue.newInstance(ReturnStatusEnum.BAD_REQUEST)
    }


    /**
     * 参数自定义校验失败
     *
     */
    @ExceptionHandler(value = [ConstraintViolationException::class])
    @ResponseStatus(HttpStatus.BAD_REQUEST)
    open fun handler(constraintViolationException: ConstraintViolationException): StandardReturnValue<Any> {
        log.info("自定义参数校验失败: ${constraintViolationException.message}")
        // The violation message is passed on as the response message alongside the BAD_REQUEST
        // code.
        return StandardReturnValue.newInstance(
            ReturnStatusEnum.BAD_REQUEST.code, constraintViolationException.message!!
        )
    }

    /**
     * [org.springframework.web.bind.annotation.RequestBody]、[org.springframework.web.bind.annotation.ModelAttribute]
     * 校验参数不合法时会抛出此类异常
     *
     * 此处演示在全局处理所有非法参数
     */
    @ExceptionHandler(value = [MethodArgumentNotValidException::class])
    @ResponseStatus(HttpStatus.BAD_REQUEST)
    open fun handler(exception: MethodArgumentNotValidException): StandardReturnValue<Any> {
        log.info("参数无效: ${exception.message}")
        val builder = StringBuilder()
        try {
            // The detail arguments are joined with no separator, and any failure while reading
            // them is swallowed, so the 400 still goes out with whatever had been appended,
            // possibly an empty string.
            exception.detailMessageArguments.forEach { builder.append(it.toString()) }
        } catch (ignored: Exception) {
        }
        return StandardReturnValue.newInstance(
            ReturnStatusEnum.BAD_REQUEST.code, builder.toString()
        )
    }
    @ExceptionHandler(value = [NoResourceFoundException::class])
    @ResponseStatus(HttpStatus.NOT_FOUND)
    open fun handler(e: NoResourceFoundException?): StandardReturnValue<Any> =
        StandardReturnValue.newInstance(ReturnStatusEnum.NOT_FOUND)

    /**
     * 内部具体错误
     */
    @ExceptionHandler(value = [Exception::class])
    @ResponseStatus(HttpStatus.INTERNAL_SERVER_ERROR)
    open fun handler(e: Exception): StandardReturnValue<Any> {
        // This catch-all is reached only for exception types that no narrower handler above
        // matches, and only the message is logged.
        log.error("未捕获的异常: ${e.message}")
        return StandardReturnValue.newInstance(ReturnStatusEnum.INTERNAL_ERROR)
    }

}
