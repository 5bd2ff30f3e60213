/*
 * Wraps a factory lambda that builds a SignatureVerifier. An IllegalStateException during creation
 * becomes a logged error and a null result, so signature verification is turned off instead of the
 * failure propagating.
 */
package app.snapshot

import app.logging.LoggerHolder

class SignatureVerifierFactory(
  val factory: () -> Any?,
  val kind: Int
) : () -> SignatureVerifier? {
  override fun invoke(): SignatureVerifier? {
    when (kind) {
      0 -> {
        val invoke = factory
        return try {
          // A null from the factory passes this nullable cast. A result of another type throws
          // ClassCastException, which the catch below does not handle.
          invoke.invoke() as SignatureVerifier?
        } catch (e: IllegalStateException) {
          LoggerHolder.logger.error(
            "Error creating signature verifier: " + e.message + ". Disabling signature verification.",
            null
          )
          null
        }
      }
      else -> {
        // no value can pass the expected cast, so only null gets through
        if (factory.invoke() != null) {
          throw ClassCastException()
        }
        return null
      }
    }
  }
}
