// The start. Expo's host cannot run here, so this does its part under Robolectric: it installs the
// keystore stand-in, gives the module an app context with a FragmentActivity, and calls the module's
// functions by name, off the main thread while the main looper runs, as the host does.
//   mvn -q test -Dtest=SecureMandateSigningExample -Dcalls="generateKey(alice); sign(alice, 48656c6c6f, Approve)" -Dprompt=approve
package expo.modules.securemandatesigning

import android.app.Activity
import android.hardware.biometrics.BiometricPrompt
import android.os.Looper
import androidx.fragment.app.FragmentActivity
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.exception.CodedException
import expo.modules.kotlin.modules.Module
import java.security.Security
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.AndroidKeyStoreStandIn
import stubs.ShadowSensorBiometricPrompt

@RunWith(RobolectricTestRunner::class)
class SecureMandateSigningExample {
  @Test
  fun run() {
    val module = Host.module()
    println(module.definition().name)
    val approve = System.getProperty("prompt", "approve") == "approve"
    for (call in System.getProperty("calls", "").split(';').map(String::trim).filter(String::isNotEmpty)) {
      val name = call.substringBefore('(').trim()
      val args = call.substringAfter('(', "").substringBeforeLast(')').split(',').map(String::trim).filter(String::isNotEmpty)
      val result = try {
        Host.call(module, name, args) {
          if (approve) ShadowSensorBiometricPrompt.succeed()
          else ShadowSensorBiometricPrompt.fail(BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED, "Cancelled by the user")
        }
      } catch (e: CodedException) {
        "${e.code}: ${e.message}"
      }
      println("$name(${args.joinToString(", ")}) -> $result")
    }
  }
}

/** The host's part: the module's set-up and its calls. */
object Host {
  fun module(activity: Activity? = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()) =
    SecureMandateSigningModule().apply {
      Security.addProvider(AndroidKeyStoreStandIn())
      appContext = AppContext(RuntimeEnvironment.getApplication(), activity)
    }

  fun start(module: Module, name: String, args: List<Any?>): Deferred<Any?> =
    CoroutineScope(Dispatchers.Default).async { module.definition().asyncFunctions.getValue(name)(args) }

  /** Idles the main looper until the call completes, running answer whenever a prompt is open. */
  fun await(call: Deferred<Any?>, answer: () -> Unit = {}): Any? {
    val deadline = System.currentTimeMillis() + 10_000
    while (!call.isCompleted) {
      check(System.currentTimeMillis() < deadline) { "The call did not complete within 10 s" }
      shadowOf(Looper.getMainLooper()).idle()
      if (ShadowSensorBiometricPrompt.open != null) answer()
      Thread.sleep(1)
    }
    return runBlocking { call.await() }
  }

  fun call(module: Module, name: String, args: List<Any?>, answer: () -> Unit = {}) = await(start(module, name, args), answer)
}
