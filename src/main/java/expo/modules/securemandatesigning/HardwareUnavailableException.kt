/*
 * Error coded HARDWARE_UNAVAILABLE; the helper throws it when canAuthenticate reports missing or
 * unavailable hardware.
 */
package expo.modules.securemandatesigning

import expo.modules.kotlin.exception.CodedException

class HardwareUnavailableException(cause: Throwable? = null) :
  CodedException(
    "HARDWARE_UNAVAILABLE",
    "Hardware-backed key storage is not available on this device",
    cause,
  )
