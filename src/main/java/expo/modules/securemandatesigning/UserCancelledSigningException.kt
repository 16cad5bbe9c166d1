/*
 * Error coded USER_CANCELLED, raised on a prompt cancel or negative button.
 */
package expo.modules.securemandatesigning

import expo.modules.kotlin.exception.CodedException

class UserCancelledSigningException :
  CodedException("USER_CANCELLED", "The user cancelled authentication", null)
