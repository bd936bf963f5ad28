/*
 * Launches the Spring Boot application with the process's command-line arguments.
 */
package com.zenlador.web

import org.springframework.boot.SpringApplication

fun main(args: Array<String>) {
    // The spread operator passes each argument separately as varargs.
    SpringApplication.run(Application::class.java, *args)
}
