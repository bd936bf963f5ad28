package com.zenlador.web.facade.jackson.desensitization

import com.fasterxml.jackson.annotation.JacksonAnnotationsInside
import com.fasterxml.jackson.databind.annotation.JsonSerialize

/**
 * 脱敏控制器 Round
 */
@Target(AnnotationTarget.FIELD)
@Retention(AnnotationRetention.RUNTIME)
@JacksonAnnotationsInside
@JsonSerialize(using = DesensitizationRoundSerialize::class)
annotation class DesensitizationRound(val showLeft: Int, val showRight: Int)
