/*
 * Catch-all error reported under code UNKNOWN, with an optional cause.
 */
package expo.modules.securemandatesigning

import expo.modules.kotlin.exception.CodedException

class SigningFailedException(message: String, cause: Throwable? = null) : CodedException("UNKNOWN", message, cause)
