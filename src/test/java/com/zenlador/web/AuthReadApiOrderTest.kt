/*
 * Checks that an AuthReadApi bean supplied by the application replaces the default one. With
 * TokenAuthReadApi imported, the X-Token header decides identity and permissions instead of
 * Authorization.
 */
package com.zenlador.web

import com.zenlador.web.plugin.auth.AuthReadApi
import jakarta.servlet.http.HttpServletRequest
import org.junit.jupiter.api.Test
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc
import org.springframework.boot.test.context.SpringBootTest
import org.springframework.context.annotation.Import
import org.springframework.core.annotation.Order
import org.springframework.test.web.servlet.MockMvc
import org.springframework.test.web.servlet.get

/**
 * A caller's own AuthReadApi: reads X-Token and grants "admin".
 */
@Order(0)
class TokenAuthReadApi : AuthReadApi {
    override fun readAuthInfo(request: HttpServletRequest): String = request.getHeader("X-Token")
    override fun getIdentifier(authInfo: String) = "token:$authInfo"
    override fun getPermissions(authInfo: String) = listOf("admin")
    /**
     * Passes when every needed permission is granted, so an empty needPermissions array always
     * passes.
     */
    override fun hasPermission(authInfo: String, needPermissions: Array<String>) =
        getPermissions(authInfo).containsAll(needPermissions.toList())
}

/**
 * The extra import gives this class its own Spring context, apart from the other tests.
 */
@SpringBootTest(classes = [Application::class])
@AutoConfigureMockMvc
@Import(TokenAuthReadApi::class)
class AuthReadApiOrderTest(@Autowired val mockMvc: MockMvc) {

    @Test
    fun `an AuthReadApi of higher order replaces the simple one`() {
        // The data is getIdentifier's result for t1, which shows TokenAuthReadApi answered.
        mockMvc.get("/t/me") { header("X-Token", "t1") }.andExpect { jsonPath("$.data") { value("token:t1") } }
        // Granted only because TokenAuthReadApi lists "admin"; WebApplicationTest gets 401 on this
        // path without it.
        mockMvc.get("/t/admin") { header("X-Token", "t1") }.andExpect { status { isOk() } }
    }
}
