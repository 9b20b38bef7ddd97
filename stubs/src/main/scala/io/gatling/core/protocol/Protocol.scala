/** Stand-in for the engine's protocol marker. */
package io.gatling.core.protocol

trait Protocol
