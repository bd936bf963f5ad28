/*
 * An unchecked exception that carries a string status code, a message and an optional payload, and
 * can turn itself into a ResultEntity so error responses take the same shape as successful ones.
 */
package com.zenlador.web.infra.core

class CustomException(
    val code: String,
    override val message: String,
    val data: Any? = null
) : RuntimeException(message) {

    override fun toString(): String = "CustomException(code=$code, message=$message, data=$data)"

    /**
     * The trace id is read from the span current when toResult is called, not when the exception
     * was created.
     */
    fun toResult() = ResultEntity.newInstance(code, message, data)

    companion object {
        fun newInstance(code: String, message: String, data: Any? = null) = CustomException(code, message, data)

        fun badRequest(message: String, data: Any? = null) = newInstance("400", message, data)

        fun unauthorized(message: String = "unauthorized", data: Any? = null) = newInstance("401", message, data)

        // Uses code -401, distinct from the 401 that unauthorized uses.
        fun needLogin(message: String = "needLogin", data: Any? = null) = newInstance("-401", message, data)

        fun unknownError(message: String = "unknownError", data: Any? = null) = newInstance("500", message, data)

    }
}
