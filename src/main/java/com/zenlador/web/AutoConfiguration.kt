package com.zenlador.web

import org.springframework.context.annotation.ComponentScan

/**
 * SpringMVC自动配置
 * 支持扫描包及其子包下所有类
 *
 */
@ComponentScan(basePackageClasses = [AutoConfiguration::class])
class AutoConfiguration
