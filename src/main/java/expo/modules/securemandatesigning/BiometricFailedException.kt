/*
 * Error with code BIOMETRIC_FAILED that carries the prompt's error text.
 */
package expo.modules.securemandatesigning

import expo.modules.kotlin.exception.CodedException

class BiometricFailedException(message: String) : CodedException("BIOMETRIC_FAILED", message, null)
