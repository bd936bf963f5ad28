/*
 * Customizes Spring Boot's auto-configured Jackson ObjectMapper builder. Longs are written as JSON
 * strings, and LocalDateTime uses one fixed pattern for both reading and writing. Both rules live
 * in a module added next to the auto-detected ones. The customizer bean runs when Spring Boot
 * builds ObjectMappers from that builder, so every mapper made that way carries these settings.
 */
package com.zenlador.web.facade.jackson

import com.fasterxml.jackson.databind.module.SimpleModule
import com.fasterxml.jackson.databind.ser.std.ToStringSerializer
import com.fasterxml.jackson.datatype.jsr310.deser.LocalDateTimeDeserializer
import com.fasterxml.jackson.datatype.jsr310.ser.LocalDateTimeSerializer
import com.zenlador.web.facade.config.log

import java.time.LocalDateTime
import java.time.format.DateTimeFormatter

import org.springframework.boot.autoconfigure.jackson.Jackson2ObjectMapperBuilderCustomizer
import org.springframework.context.annotation.Bean
import org.springframework.stereotype.Component

/**
 * Jackson相关配置
 */
@Component
class JacksonConfig {

    init {
        log.info("FastWeb: ObjectMapper配置完成@{}", JacksonConfig::class.java.simpleName)
    }

    @Bean
    fun customJackson(): Jackson2ObjectMapperBuilderCustomizer {
        val format = "yyyy-MM-dd HH:mm:ss"
        val dateTimeFormatter = DateTimeFormatter.ofPattern(format)
        return Jackson2ObjectMapperBuilderCustomizer {
            val simpleModule = SimpleModule().also {
                // The primitive and boxed Long classes are registered separately because Jackson
                // looks them up separately. For example, 9007199254740993 becomes
                // "9007199254740993", which avoids precision loss in JavaScript numbers.
                it.addSerializer(Long::class.java, ToStringSerializer.instance)
                it.addSerializer(Long::class.javaObjectType, ToStringSerializer.instance)
                it.addSerializer(
                    LocalDateTime::class.java, LocalDateTimeSerializer(dateTimeFormatter)
                )
                it.addDeserializer(
                    LocalDateTime::class.java,
                    LocalDateTimeDeserializer(dateTimeFormatter)
                )
            }
            // The same pattern is applied to java.util.Date values through SimpleDateFormat.
            it.simpleDateFormat(format)
            // modulesToInstall adds to the builder's module list and keeps the auto-detected
            // modules (java.time, Jdk8) instead of replacing them.
            it.modulesToInstall { modules -> modules.add(simpleModule) }
        }
    }
}
