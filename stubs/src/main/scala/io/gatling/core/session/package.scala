/** Stand-in for the engine's expression type. */
package io.gatling.core

import io.gatling.commons.validation.Validation

package object session {
  type Expression[T] = Session => Validation[T]
}
