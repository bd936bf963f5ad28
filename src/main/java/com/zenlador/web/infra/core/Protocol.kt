/*
 * Defines the response envelope: trace id, status code, message and nullable payload.
 */
package com.zenlador.web.infra.core

interface Protocol<T> {
  val traceId: String
  val code: String
  val message: String
  val data: T?
}
