/*
 * Coded error thrown by the helper when canAuthenticate reports nothing enrolled for its
 * authenticators.
 */
package expo.modules.securemandatesigning

import expo.modules.kotlin.exception.CodedException

class BiometricNotEnrolledException :
  CodedException(
    "BIOMETRIC_NOT_ENROLLED",
    "No biometric or device credential authentication is enrolled on this device",
    null,
  )
