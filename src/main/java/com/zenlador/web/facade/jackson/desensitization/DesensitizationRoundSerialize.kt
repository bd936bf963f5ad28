/*
 * Masks a String field by replacing the middle characters with '*', keeping the counts from its
 * DesensitizationRound annotation visible at each end. createContextual copies those counts into
 * this instance before serialize uses them.
 */
package com.zenlador.web.facade.jackson.desensitization

import com.fasterxml.jackson.core.JsonGenerator
import com.fasterxml.jackson.databind.BeanProperty
import com.fasterxml.jackson.databind.JsonSerializer
import com.fasterxml.jackson.databind.SerializerProvider
import com.fasterxml.jackson.databind.ser.ContextualSerializer
import org.springframework.util.Assert

/**
 * 动态脱敏处理
 */
class DesensitizationRoundSerialize : JsonSerializer<String>(), ContextualSerializer {
    /**
     * 向左侧保留字符数
     */
    private var showLeft = 0

    /**
     * 向右侧保留字符数
     */
    private var showRight = 0

    /**
     * The output always has the same length as the input.
     */
    override fun serialize(str: String, jsonGenerator: JsonGenerator, serializerProvider: SerializerProvider) {
        /* 验证 Assert */
        Assert.notNull(str, "字符串不能为null.")

        /* 根据参数应用脱敏 */
        val c = str.toCharArray()
        // Masking works on a char copy, so the input String is not modified.
        val cLen = c.size

        for (i in 0..<cLen) {
            // With "abcdef", showLeft 1 and showRight 2, indices 0, 4 and 5 are kept, giving
            // "a***ef".
            if (i < showLeft || i >= cLen - showRight) {
                continue
            }

            // If showLeft plus showRight reaches the length, no index is masked and the string is
            // written unchanged.
            c[i] = '*'
        }

        jsonGenerator.writeString(String(c))
    }

    /**
     * 从字段注解中读取左右两侧保留的字符数。
     */
    override fun createContextual(serializerProvider: SerializerProvider, beanProperty: BeanProperty): JsonSerializer<*> {
        // Copies the annotation's counts into this instance's fields, which default to 0, so the
        // whole string is masked if they are never set.
        beanProperty.getAnnotation(DesensitizationRound::class.java).run {
            this@DesensitizationRoundSerialize.showLeft = this.showLeft
            this@DesensitizationRoundSerialize.showRight = this.showRight
        }

        // The configured instance itself serves the annotated property.
        return this
    }
}
