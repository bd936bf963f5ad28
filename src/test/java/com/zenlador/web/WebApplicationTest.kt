/*
 * Runs the whole application through MockMvc to check the web layer end to end. It covers the
 * success envelope and trace id, the wrapping rules, request and error logging, the mapping from
 * exception to status, Auth, and the shared ObjectMapper's number, date and masking rules.
 */
package com.zenlador.web

import com.fasterxml.jackson.databind.ObjectMapper
import com.zenlador.web.facade.exception.SimpleExceptionHandler
import com.zenlador.web.facade.jackson.desensitization.DesensitizationRegex
import com.zenlador.web.facade.jackson.desensitization.DesensitizationRound
import com.zenlador.web.plugin.auth.AuthContext
import java.time.LocalDate
import java.time.LocalDateTime
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.extension.ExtendWith
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.boot.test.autoconfigure.actuate.observability.AutoConfigureObservability
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc
import org.springframework.boot.test.context.SpringBootTest
import org.springframework.boot.test.system.CapturedOutput
import org.springframework.boot.test.system.OutputCaptureExtension
import org.springframework.http.MediaType
import org.springframework.mock.web.MockHttpServletRequest
import org.springframework.mock.web.MockHttpServletResponse
import org.springframework.test.web.servlet.MockMvc
import org.springframework.test.web.servlet.get
import org.springframework.test.web.servlet.post

/**
 * AutoConfigureObservability turns tracing on in tests, so replies carry a real trace id.
 * OutputCaptureExtension supplies the CapturedOutput parameters.
 */
@SpringBootTest(classes = [Application::class])
@AutoConfigureMockMvc
@AutoConfigureObservability
@ExtendWith(OutputCaptureExtension::class)
class WebApplicationTest(@Autowired val mockMvc: MockMvc, @Autowired val objectMapper: ObjectMapper) {

    /**
     * One field per JSON rule: a primitive and a nullable Long, both date types, and both masking
     * annotations.
     */
    data class Sample(
        val primitive: Long,
        val boxed: Long?,
        val at: LocalDateTime,
        val day: LocalDate,
        @DesensitizationRound(3, 4) val phone: String,
        @DesensitizationRegex("(\\w)\\w*@(\\w+)", "\$1***@\$2") val email: String,
    )

    @Test
    fun `the app starts and GET root answers success with the request's trace id`() {
        mockMvc.get("/").andExpect {
            status { isOk() }
            jsonPath("$.code") { value("200") }
            jsonPath("$.message") { value("success") }
            jsonPath("$.data") { value("server is running") }
            // 32 lowercase hex digits, with the lookahead rejecting an id of only zeros.
            jsonPath("$.traceId") { value(org.hamcrest.Matchers.matchesPattern("(?!0{32})[0-9a-f]{32}")) }
        }
    }

    @Test
    fun `results are wrapped in the envelope unless already one or skipped`() {
        // The Long 42 arrives as the string "42".
        mockMvc.get("/t/value").andExpect { jsonPath("$.code") { value("200") }; jsonPath("$.data") { value("42") } }
        // An existing ResultEntity is not wrapped again.
        mockMvc.get("/t/entity").andExpect { jsonPath("$.traceId") { value("own-trace") }; jsonPath("$.code") { value("201") } }
        mockMvc.get("/t/raw").andExpect { content { string("raw") } }
    }

    @Test
    fun `each handler call is logged with secrets masked, a failing one at error`(output: CapturedOutput) {
        // name, password and token fill Login from the query; the JSON body binds to the String
        // parameter.
        mockMvc.post("/t/log?name=u&password=pw1&token=tk1") {
            contentType = MediaType.APPLICATION_JSON
            content = """{"verifyCode":"vc1","Authorization":"au1"}"""
        }.andExpect { status { isOk() } }
        val logged = output.out
        assertTrue(logged.contains("URI: /t/log"))
        assertTrue(logged.contains("Login(name=u, password=***, token=***)"))
        assertTrue(logged.contains("""{"verifyCode":"***","Authorization":"***"}"""))
        // No secret value may appear anywhere in the output.
        listOf("pw1", "tk1", "vc1", "au1").forEach { assertTrue(!logged.contains(it), it) }

        mockMvc.get("/t/boom")
        // The failing call logs at ERROR from HandlerMethodExtension, and its entry continues on
        // the next line with the URI.
        assertTrue(Regex("ERROR[^\\n]*HandlerMethodExtension\\s*:\\s*\\RURI: /t/boom").containsMatchIn(output.out))
    }

    @Test
    fun `exceptions become coded error replies and the log names the caller`(output: CapturedOutput) {
        // Code string to expected status: -401 maps to 401 and a non-numeric code to 400, while
        // the body keeps the code as thrown.
        mapOf("400" to 400, "401" to 401, "-401" to 401, "403" to 403, "404" to 404, "409" to 409, "429" to 429, "500" to 500, "abc" to 400)
            .forEach { (code, status) ->
                mockMvc.get("/t/fail?code=$code").andExpect {
                    status { isEqualTo(status) }
                    jsonPath("$.code") { value(code) }
                    jsonPath("$.message") { value("m$code") }
                }
            }
        mockMvc.get("/t/boom").andExpect { status { isInternalServerError() }; jsonPath("$.message") { value("unknownError") } }
        // An unknown path gets status 404 but code 400 in the body.
        mockMvc.get("/no/such/path").andExpect { status { isNotFound() }; jsonPath("$.code") { value("400") } }

        // The Authorization value is logged as authId; the earlier calls without it log a dash.
        mockMvc.get("/t/fail?code=400") { header("Authorization", "alice") }
        assertTrue(output.out.contains("authId=alice, method=GET, uri=/t/fail"))
        assertTrue(output.out.contains("authId=-, method=GET, uri=/t/fail"))
    }

    @Test
    fun `the error page answers code 404`() {
        mockMvc.get("/error").andExpect { jsonPath("$.code") { value("404") } }
    }

    @Test
    fun `Auth needs the Authorization header and the permissions, and the context is cleared`() {
        mockMvc.get("/t/me").andExpect { status { isUnauthorized() } }
        // The default auth uses the Authorization value itself as the identifier.
        mockMvc.get("/t/me") { header("Authorization", "alice") }
            .andExpect { status { isOk() }; jsonPath("$.data") { value("alice") } }
        // MockMvc runs the request on this thread, so null here shows the context was cleared
        // after the call.
        assertNull(AuthContext.getOrNull())
        // The default permissions lack admin, and a missing permission answers 401, not 403.
        mockMvc.get("/t/admin") { header("Authorization", "alice") }.andExpect { status { isUnauthorized() } }
    }

    @Test
    fun `JSON writes longs as strings, dates in one pattern and masks marked fields`() {
        val at = LocalDateTime.of(2026, 12, 12, 8, 5, 9)
        val json = objectMapper.writeValueAsString(Sample(1L, 2L, at, at.toLocalDate(), "13812345678", "alice@example.com"))
        // Longs, boxed or not, are written as strings. The phone keeps 3 leading and 4 trailing
        // characters, so 11 digits become 138****5678. The email keeps the first character of the
        // local part and the first domain word.
        assertEquals(
            """{"primitive":"1","boxed":"2","at":"2026-12-12 08:05:09","day":"2026-12-12","phone":"138****5678","email":"a***@example.com"}""",
            json
        )
        // An empty phone stays empty instead of failing the masking.
        assertTrue(objectMapper.writeValueAsString(Sample(1L, null, at, at.toLocalDate(), "", "")).contains("\"phone\":\"\""))
        // Reading uses the same date-time pattern as writing.
        assertEquals(at, objectMapper.readValue("\"2026-12-12 08:05:09\"", LocalDateTime::class.java))
    }

    @Test
    @Suppress("DEPRECATION")
    fun `the demo exception resolver writes the message`() {
        val response = MockHttpServletResponse()
        // With a null handler, the resolver writes its demo prefix plus the exception message.
        SimpleExceptionHandler().resolveException(MockHttpServletRequest(), response, null, RuntimeException("oops"))
        assertEquals("exception resolver demo:oops", response.contentAsString)
    }
}
