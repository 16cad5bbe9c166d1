package expo.modules.securemandatesigning

import android.content.Context
import android.os.Build
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.security.keystore.StrongBoxUnavailableException
import expo.modules.kotlin.exception.Exceptions
import expo.modules.kotlin.functions.Coroutine
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.PrivateKey
import java.security.Signature
import java.security.cert.Certificate
import java.security.spec.ECGenParameterSpec
import java.util.Base64

/**
 * Provider name used to reach the Android Keystore.
 */
private const val KEYSTORE_PROVIDER = "AndroidKeyStore"
private const val ALIAS_PREFIX = "com.oneset.ai.mandate-signing."

/**
 * Expo native module that exposes P-256 mandate signing via the AndroidKeyStore.
 *
 * Keys stay inside StrongBox/TEE when the device supports it, and sign()
 * goes through an authentication prompt before the signature is produced.
 *
 * Alias format: "com.oneset.ai.mandate-signing.<keyId>"
 */
class SecureMandateSigningModule : Module() {

  private val reactContext: Context
    get() = appContext.reactContext ?: throw Exceptions.ReactContextLost()

  /**
   * Created lazily, so the React context is only read on the first sign() call, not when the
   * module is constructed.
   */
  private val authHelper: SigningAuthenticationHelper by lazy {
    SigningAuthenticationHelper(reactContext, this)
  }

  override fun definition() = ModuleDefinition {
    Name("SecureMandateSigning")

    // ─── generateKey ────────────────────────────────────────────────────────
    AsyncFunction("generateKey") Coroutine { keyId: String ->
      generateKey(keyId)
    }

    // ─── getPublicKey ───────────────────────────────────────────────────────
    AsyncFunction("getPublicKey") Coroutine { keyId: String ->
      exportPublicKeyPem(keystoreAlias(keyId))
    }

    // ─── hasKey ─────────────────────────────────────────────────────────────
    AsyncFunction("hasKey") Coroutine { keyId: String ->
      loadKeyStore().containsAlias(keystoreAlias(keyId))
    }

    // ─── sign ───────────────────────────────────────────────────────────────
    AsyncFunction("sign") Coroutine { keyId: String, dataHex: String, promptMessage: String ->
      sign(keyId, dataHex, promptMessage)
    }

    // ─── deleteKey ──────────────────────────────────────────────────────────
    AsyncFunction("deleteKey") Coroutine { keyId: String ->
      loadKeyStore().deleteEntry(keystoreAlias(keyId))
    }
  }

  // ── Helpers ───────────────────────────────────────────────────────────────

  private fun keystoreAlias(keyId: String): String = "$ALIAS_PREFIX$keyId"

  private fun loadKeyStore(): KeyStore {
    return KeyStore.getInstance(KEYSTORE_PROVIDER).apply {
      load(null)
    }
  }

  private fun generateKey(keyId: String): Map<String, String> {
    val alias = keystoreAlias(keyId)
    val ks = loadKeyStore()

    // Idempotent: drop existing key with the same alias
    if (ks.containsAlias(alias)) {
      // Regenerating replaces the old key pair, so signatures from the new key will not verify
      // against a public key exported earlier.
      ks.deleteEntry(alias)
    }

    val baseSpec = KeyGenParameterSpec.Builder(alias, KeyProperties.PURPOSE_SIGN)
      .setDigests(KeyProperties.DIGEST_SHA256)
      .setAlgorithmParameterSpec(ECGenParameterSpec("secp256r1"))
      .setUserAuthenticationRequired(true)
      .setInvalidatedByBiometricEnrollment(true)
    // From API 30 the prompt also allows the device credential, so the key must accept it too.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
      baseSpec.setUserAuthenticationParameters(0, KeyProperties.AUTH_BIOMETRIC_STRONG or KeyProperties.AUTH_DEVICE_CREDENTIAL)
    }

    // Try StrongBox first. Fall back to TEE if the device doesn't have a
    // StrongBox element.
    try {
      generateWithSpec(baseSpec.setIsStrongBoxBacked(true).build())
    } catch (e: StrongBoxUnavailableException) {
      // The builder is reused, so this call overrides the StrongBox flag set above, and every
      // other setting is kept.
      generateWithSpec(baseSpec.setIsStrongBoxBacked(false).build())
    }

    val pem = exportPublicKeyPem(alias)
      ?: throw SigningFailedException("Key generation appeared to succeed but no public key was found")
    return mapOf("publicKeyPem" to pem, "keyId" to keyId)
  }

  private fun generateWithSpec(spec: KeyGenParameterSpec) {
    val kpg = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_EC, KEYSTORE_PROVIDER)
    kpg.initialize(spec)
    kpg.generateKeyPair()
  }

  /**
   * Export the public key for a Keystore alias as X.509-wrapped PEM.
   */
  private fun exportPublicKeyPem(alias: String): String? {
    val ks = loadKeyStore()
    // AndroidKeyStore stores the public key as a certificate; a missing alias yields null here.
    val cert: Certificate = ks.getCertificate(alias) ?: return null
    val der = cert.publicKey.encoded // X.509 SubjectPublicKeyInfo DER

    // P-256 SubjectPublicKeyInfo is 91 bytes, which gives 124 Base64 characters split into lines
    // of 64 and 60.
    val b64 = Base64.getMimeEncoder(64, "\n".toByteArray()).encodeToString(der)
    return "-----BEGIN PUBLIC KEY-----\n$b64\n-----END PUBLIC KEY-----\n"
  }

  private suspend fun sign(keyId: String, dataHex: String, promptMessage: String): String {
    val alias = keystoreAlias(keyId)
    val ks = loadKeyStore()
    if (!ks.containsAlias(alias)) throw KeyNotFoundException()

    // AndroidKeyStore keys take no password, hence null.
    val privateKey = (ks.getKey(alias, null) as? PrivateKey) ?: throw KeyNotFoundException()
    val signature = Signature.getInstance("SHA256withECDSA")
    // Initialization happens before the prompt. The validity duration is 0, so the key authorizes
    // each operation only through the authenticated Signature that the helper returns.
    signature.initSign(privateKey)

    val authSig = authHelper.authenticateSignature(signature, promptMessage)
    authSig.update(dataHex.toByteArray(Charsets.UTF_8))
    val sigBytes = authSig.sign()

    return Base64.getEncoder().encodeToString(sigBytes)
  }

  companion object {
    private const val ALIAS_PREFIX = "com.oneset.ai.mandate-signing."
  }
}
