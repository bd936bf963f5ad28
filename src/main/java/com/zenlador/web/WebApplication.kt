package com.zenlador.web

import org.springframework.boot.autoconfigure.SpringBootApplication

/**
 * 基于SpringBoot构建的 SpringMVC应用
 */
@SpringBootApplication
open class WebApplication
