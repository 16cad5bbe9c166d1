package expo.modules.securemandatesigning

import android.hardware.biometrics.BiometricManager
import android.hardware.biometrics.BiometricPrompt
import expo.modules.kotlin.exception.CodedException
import java.security.KeyFactory
import java.security.Signature
import java.security.interfaces.ECPublicKey
import java.security.spec.X509EncodedKeySpec
import java.util.Base64
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBiometricManager
import stubs.ShadowSensorBiometricPrompt

@RunWith(RobolectricTestRunner::class)
class SecureMandateSigningModuleTest {
  /**
   * Host.module also installs the keystore provider and gives the module an activity that has been
   * set up.
   */
  private val module = Host.module()

  /**
   * args[0] is the function name and the rest are its arguments; every prompt that opens is
   * approved with a biometric.
   */
  private fun call(vararg args: String) = Host.call(module, args[0], args.drop(1)) { ShadowSensorBiometricPrompt.succeed() }

  /**
   * If the block returns, fail throws an AssertionError, which is not a CodedException and so
   * escapes; the empty string only satisfies the return type.
   */
  private fun failure(block: () -> Unit): String = try {
    block()
    fail("no CodedException")
    ""
  } catch (e: CodedException) {
    "${e.code}: ${e.message}"
  }

  @Suppress("UNCHECKED_CAST")
  private fun generate(keyId: String) = (call("generateKey", keyId) as Map<String, String>).getValue("publicKeyPem")

  /**
   * Drops the "-----" armour lines and MIME-decodes the Base64 body as an X.509
   * SubjectPublicKeyInfo.
   */
  private fun publicKey(pem: String) = KeyFactory.getInstance("EC").generatePublic(
    X509EncodedKeySpec(Base64.getMimeDecoder().decode(pem.lines().filterNot { it.startsWith("-----") }.joinToString(""))),
  ) as ECPublicKey

  /**
   * The data goes in as UTF-8 text, so "48656c6c6f" is verified as its ten characters. The check
   * passes only if the module signs the string's own bytes rather than hex-decoded bytes.
   */
  private fun verifies(pem: String, data: String, signature: Any?) = Signature.getInstance("SHA256withECDSA").run {
    initVerify(publicKey(pem))
    update(data.toByteArray(Charsets.UTF_8))
    verify(Base64.getDecoder().decode(signature as String))
  }

  @Test
  fun generateKeyGivesKeyIdAndP256Pem() {
    val result = call("generateKey", "gen") as Map<*, *>
    assertEquals("gen", result["keyId"])
    // A 256-bit field size is how the P-256 curve is checked.
    assertEquals(256, publicKey(result["publicKeyPem"] as String).params.curve.field.fieldSize)
  }

  @Test
  fun getPublicKeyGivesGeneratedPemOrNull() {
    val pem = generate("export")
    assertEquals(pem, call("getPublicKey", "export"))
    assertNull(call("getPublicKey", "nobody"))
  }

  @Test
  fun hasKeyAsksTheKeystore() {
    generate("present")
    assertEquals(true, call("hasKey", "present"))
    assertEquals(false, call("hasKey", "absent"))
  }

  @Test
  fun signVerifiesAfterPromptTitledWithPromptMessage() {
    val pem = generate("signer")
    var title: CharSequence? = null
    val signature = Host.call(module, "sign", listOf("signer", "48656c6c6f", "Approve the mandate")) {
      title = ShadowSensorBiometricPrompt.open!!.prompt.title
      ShadowSensorBiometricPrompt.succeed()
    }
    assertEquals("Approve the mandate", title)
    assertTrue(verifies(pem, "48656c6c6f", signature))
    // The device credential, which the prompt allows, unlocks the key too.
    val pinSignature = Host.call(module, "sign", listOf("signer", "00", "Sign")) {
      // This result type equals the keystore's device-credential authenticator, so signing
      // succeeds only if the key accepts that authenticator.
      ShadowSensorBiometricPrompt.succeed(BiometricPrompt.AUTHENTICATION_RESULT_TYPE_DEVICE_CREDENTIAL)
    }
    assertTrue(verifies(pem, "00", pinSignature))
  }

  @Test
  fun deleteKeyRemovesKey() {
    generate("gone")
    call("deleteKey", "gone")
    assertEquals(false, call("hasKey", "gone"))
  }

  @Test
  fun generateKeyAgainReplacesKey() {
    val old = generate("again")
    val new = generate("again")
    assertNotEquals(old, new)
    val signature = call("sign", "again", "00", "Sign")
    assertTrue(verifies(new, "00", signature))
    // Regenerating under the same id overwrote the stored pair, so the old public key no longer
    // matches.
    assertFalse(verifies(old, "00", signature))
  }

  @Test
  fun signFailsBeforePrompt() {
    generate("checked")
    assertTrue(failure { call("sign", "unknown", "00", "Sign") }.startsWith("KEY_NOT_FOUND: "))
    val biometrics = Shadow.extract<ShadowBiometricManager>(
      RuntimeEnvironment.getApplication().getSystemService(BiometricManager::class.java),
    )
    // Each state of the shadowed BiometricManager must turn into its own code before any prompt
    // opens; 0 restores success.
    biometrics.setAuthenticatorType(BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED)
    assertTrue(failure { call("sign", "checked", "00", "Sign") }.startsWith("BIOMETRIC_NOT_ENROLLED: "))
    biometrics.setAuthenticatorType(BiometricManager.BIOMETRIC_ERROR_NO_HARDWARE)
    assertTrue(failure { call("sign", "checked", "00", "Sign") }.startsWith("HARDWARE_UNAVAILABLE: "))
    biometrics.setAuthenticatorType(0)
    // This call has no answer lambda, so a prompt that opened would never be answered and the call
    // would hit Host.await's 10 s deadline.
    val background = Host.module(activity = null)
    assertTrue(failure { Host.call(background, "sign", listOf("checked", "00", "Sign")) }.startsWith("UNKNOWN: "))
    assertNull(ShadowSensorBiometricPrompt.open)
  }

  @Test
  fun signAtPrompt() {
    val pem = generate("prompted")
    val args = listOf("prompted", "00", "Sign")
    assertTrue(
      failure {
        Host.call(module, "sign", args) { ShadowSensorBiometricPrompt.fail(BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED, "") }
      }.startsWith("USER_CANCELLED: "),
    )
    assertEquals(
      "BIOMETRIC_FAILED: Sensor timed out",
      failure { Host.call(module, "sign", args) { ShadowSensorBiometricPrompt.fail(BiometricPrompt.BIOMETRIC_ERROR_TIMEOUT, "Sensor timed out") } },
    )
    var second = ""
    // While the first prompt is open, a second sign on the same module must fail at once; only
    // then is the first one approved.
    Host.call(module, "sign", args) {
      second = failure { Host.call(module, "sign", args) }
      ShadowSensorBiometricPrompt.succeed()
    }
    assertEquals("UNKNOWN: Authentication is already in progress", second)
    // After the cancellation, the timeout and the refused second call, a normal sign still works.
    assertTrue(verifies(pem, "00", call("sign", *args.toTypedArray())))
  }
}
