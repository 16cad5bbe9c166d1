/*
 * Error coded KEY_NOT_FOUND, thrown by sign when the alias holds no private key.
 */
package expo.modules.securemandatesigning

import expo.modules.kotlin.exception.CodedException

class KeyNotFoundException : CodedException("KEY_NOT_FOUND", "No signing key found for this alias", null)
