/*
 * Builds the Protocol response envelope; the factories without a trace id take it from the current
 * OpenTelemetry span, and success fixes code 200.
 */
package com.zenlador.web.infra.core

import io.opentelemetry.api.trace.Span

data class ResultEntity<T>(
  override val traceId: String,
  override val code: String,
  override val message: String,
  override val data: T?,
) : Protocol<T> {
  companion object {
    fun <T> newInstance(traceId: String, code: String, message: String, data: T? = null) =
      ResultEntity(traceId, code, message, data)

    /**
     * Reads the span active on the calling thread; with none active, the id comes from an invalid
     * span context.
     */
    fun <T> newInstance(code: String, message: String, data: T? = null) =
      newInstance(Span.current().spanContext.traceId, code, message, data)

    fun <T> success(data: T? = null) = newInstance("200", "success", data)
  }
}
