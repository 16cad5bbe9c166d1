/*
 * Shows a BiometricPrompt bound to an initialized Signature, suspends until the user answers, and
 * returns the Signature the prompt unlocked. authenticateSignature first checks device support,
 * then finds the foreground FragmentActivity, and builds and shows the prompt on the main thread.
 * The prompt callbacks resume the suspended coroutine either with the result or with a coded
 * exception. An isAuthenticating flag, cleared in finally, turns away a call made while another is
 * still pending.
 */
package expo.modules.securemandatesigning

import android.app.Activity
import android.content.Context
import android.os.Build
import androidx.biometric.BiometricManager
import androidx.biometric.BiometricPrompt
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import expo.modules.kotlin.modules.Module
import java.security.Signature
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.coroutines.suspendCoroutine

class SigningAuthenticationHelper(private val context: Context, private val module: Module) {
  private var isAuthenticating = false

  suspend fun authenticateSignature(signature: Signature, promptMessage: String): Signature {
    if (isAuthenticating) {
      throw SigningFailedException("Authentication is already in progress")
    }
    // This check runs before the activity lookup, so missing enrollment or hardware gets its own
    // error code.
    assertBiometricsSupport()
    val activity = currentActivity() as? FragmentActivity
      ?: throw SigningFailedException("Cannot display biometric prompt when the app is not in the foreground")

    // The flag is set only after every early throw, so a rejected call never leaves it stuck on.
    isAuthenticating = true
    try {
      // The prompt is built and shown on the main thread, and immediate skips the redispatch when
      // the caller is already there.
      val result = withContext(Dispatchers.Main.immediate) {
        val executor = ContextCompat.getMainExecutor(context)
        val promptInfoBuilder = BiometricPrompt.PromptInfo
          .Builder()
          .setTitle(promptMessage)
        // From API 30 the device credential is allowed as well, matching the key parameters in
        // generateKey, and a negative button may not be set alongside it.
        val promptInfo = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
          promptInfoBuilder
            .setAllowedAuthenticators(
              BiometricManager.Authenticators.BIOMETRIC_STRONG or BiometricManager.Authenticators.DEVICE_CREDENTIAL,
            ).build()
        } else {
          // With biometrics only, a negative button text is required, and pressing it reports
          // ERROR_NEGATIVE_BUTTON.
          promptInfoBuilder.setNegativeButtonText(context.getString(android.R.string.cancel)).build()
        }

        // onAuthenticationFailed is not overridden, so a rejected biometric attempt leaves the
        // prompt open and the coroutine waiting.
        suspendCoroutine { continuation ->
          val biometricPrompt = BiometricPrompt(
            activity,
            executor,
            object : BiometricPrompt.AuthenticationCallback() {
              override fun onAuthenticationError(errorCode: Int, errString: CharSequence) {
                super.onAuthenticationError(errorCode, errString)
                // Only a cancel or a negative-button press maps to USER_CANCELLED, and every other
                // error code becomes BIOMETRIC_FAILED with the platform message.
                when (errorCode) {
                  BiometricPrompt.ERROR_USER_CANCELED,
                  BiometricPrompt.ERROR_NEGATIVE_BUTTON,
                  -> {
                    continuation.resumeWithException(UserCancelledSigningException())
                  }

                  else -> {
                    continuation.resumeWithException(BiometricFailedException(errString.toString()))
                  }
                }
              }

              override fun onAuthenticationSucceeded(authResult: BiometricPrompt.AuthenticationResult) {
                super.onAuthenticationSucceeded(authResult)
                continuation.resume(authResult)
              }
            },
          )
          // Wrapping the Signature in a CryptoObject is what lets the auth-bound key sign after
          // success.
          biometricPrompt.authenticate(promptInfo, BiometricPrompt.CryptoObject(signature))
        }
      }

      return result.cryptoObject?.signature
        ?: throw SigningFailedException("Couldn't get signature from authentication result")
    } finally {
      isAuthenticating = false
    }
  }

  private fun assertBiometricsSupport() {
    val biometricManager = BiometricManager.from(context)
    // The authenticators checked here match the ones the prompt requests on this API level.
    val result = biometricManager.canAuthenticate(
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
        BiometricManager.Authenticators.BIOMETRIC_STRONG or BiometricManager.Authenticators.DEVICE_CREDENTIAL
      } else {
        BiometricManager.Authenticators.BIOMETRIC_STRONG
      },
    )
    // Any other status falls through without an error, and the prompt is left to report it.
    when (result) {
      BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED -> throw BiometricNotEnrolledException()
      BiometricManager.BIOMETRIC_ERROR_NO_HARDWARE,
      BiometricManager.BIOMETRIC_ERROR_HW_UNAVAILABLE,
      -> throw HardwareUnavailableException()
    }
  }

  private fun currentActivity(): Activity? = module.appContext.currentActivity
}
