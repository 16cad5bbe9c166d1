// Stand-in for the biometric sensor (a device): a Robolectric shadow of the framework's BiometricPrompt
// that keeps the open authentication, the caller's CryptoObject included, until the user's side answers.
// Registered in src/test/resources/robolectric.properties.
package stubs

import android.hardware.biometrics.BiometricPrompt
import android.os.CancellationSignal
import java.util.concurrent.Executor
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.annotation.Resetter

@Implements(BiometricPrompt::class)
class ShadowSensorBiometricPrompt {
  @RealObject
  lateinit var realPrompt: BiometricPrompt

  class Session(
    val prompt: BiometricPrompt,
    val crypto: BiometricPrompt.CryptoObject,
    val executor: Executor,
    val callback: BiometricPrompt.AuthenticationCallback,
  )

  @Implementation
  protected fun authenticate(
    crypto: BiometricPrompt.CryptoObject,
    cancel: CancellationSignal,
    executor: Executor,
    callback: BiometricPrompt.AuthenticationCallback,
  ) {
    open = Session(realPrompt, crypto, executor, callback)
  }

  companion object {
    /** The authentication awaiting the user, or null when no prompt is open. */
    @Volatile
    var open: Session? = null
      private set

    /**
     * The user authenticates, by default with a biometric: the keystore learns how (the result types
     * equal KeyProperties' AUTH_* values), and the result carries the caller's CryptoObject.
     */
    fun succeed(type: Int = BiometricPrompt.AUTHENTICATION_RESULT_TYPE_BIOMETRIC) = answer {
      AndroidKeyStoreStandIn.authenticatedWith = type
      callback.onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult(crypto, type))
    }

    /** The prompt ends with an error, e.g. BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED (10). */
    fun fail(code: Int, text: String) = answer { callback.onAuthenticationError(code, text) }

    private fun answer(block: Session.() -> Unit) {
      val session = open!!
      open = null
      session.executor.execute { session.block() }
    }

    @Resetter
    @JvmStatic
    fun reset() {
      open = null
    }
  }
}
