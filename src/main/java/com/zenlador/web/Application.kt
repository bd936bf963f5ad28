package com.zenlador.web

import org.springframework.boot.autoconfigure.SpringBootApplication

/**
 * Marks the root package, so components under com.zenlador.web are scanned.
 */
@SpringBootApplication
class Application
