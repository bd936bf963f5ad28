/*
 * Answers any HTTP method on the empty mapping path with a fixed liveness string.
 */
package com.zenlador.web

import org.springframework.web.bind.annotation.RequestMapping
import org.springframework.web.bind.annotation.RestController

@RestController
open class ServerStatus {
    @RequestMapping()
    open fun index(): Any {
        return "server is running";
    }
}
