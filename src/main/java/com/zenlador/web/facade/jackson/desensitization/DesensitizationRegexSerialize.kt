/*
 * Serializes a String field by applying the regex replacement from its DesensitizationRegex
 * annotation. Jackson calls createContextual for the annotated property first; that call stores
 * the pattern and replacement in this instance, which serialize then uses.
 */
package com.zenlador.web.facade.jackson.desensitization

import com.fasterxml.jackson.core.JsonGenerator
import com.fasterxml.jackson.databind.BeanProperty
import com.fasterxml.jackson.databind.JsonSerializer
import com.fasterxml.jackson.databind.SerializerProvider
import com.fasterxml.jackson.databind.ser.ContextualSerializer

/**
 * 动态脱敏处理
 */
class DesensitizationRegexSerialize : JsonSerializer<String>(), ContextualSerializer {
    /**
     * 匹配的正则表达式字符串
     */
    private lateinit var regex: String

    /**
     * 替换的值
     */
    private lateinit var replacement: String

    /**
     * 序列化实现
     */
    override fun serialize(str: String, jsonGenerator: JsonGenerator, serializerProvider: SerializerProvider) {
        // A Regex is built from the stored pattern on every call; replacement may use group
        // references such as $1.
        jsonGenerator.writeString(Regex(regex).replace(str, replacement))
    }

    /**
     * 从字段注解中读取正则表达式与替换值。
     */
    override fun createContextual(serializerProvider: SerializerProvider, beanProperty: BeanProperty): JsonSerializer<*> {
        // Both fields are lateinit, so serialize depends on this call having run first.
        beanProperty.getAnnotation(DesensitizationRegex::class.java).run {
            this@DesensitizationRegexSerialize.regex = regex
            this@DesensitizationRegexSerialize.replacement = replacement
        }

        // The same instance is returned, carrying the values just read.
        return this
    }
}
