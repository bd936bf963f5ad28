package com.zenlador.web.facade.jackson.desensitization

import com.fasterxml.jackson.annotation.JacksonAnnotationsInside
import com.fasterxml.jackson.databind.annotation.JsonSerialize

/**
 * 脱敏控制器 Regex
 */
@Target(AnnotationTarget.FIELD)
@Retention(AnnotationRetention.RUNTIME)
@JacksonAnnotationsInside
@JsonSerialize(using = DesensitizationRegexSerialize::class)
annotation class DesensitizationRegex(val regex: String, val replacement: String)
