// Stand-in for the Android Keystore (hardware-backed key storage on a phone, a device): a JCA provider
// named "AndroidKeyStore" whose KeyStore and EC KeyPairGenerator do real P-256 work through the JDK.
// Each use of a key needs a prompt approved with one of the key's authenticators.
// Install it with Security.addProvider(AndroidKeyStoreStandIn()), as the platform does at app start.
package stubs

import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.StrongBoxUnavailableException
import java.io.InputStream
import java.io.OutputStream
import java.security.InvalidKeyException
import java.security.Key
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.KeyPairGeneratorSpi
import java.security.KeyStoreSpi
import java.security.PrivateKey
import java.security.Provider
import java.security.PublicKey
import java.security.SecureRandom
import java.security.Signature
import java.security.SignatureException
import java.security.SignatureSpi
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.util.Date
import java.util.Enumeration
import java.util.concurrent.ConcurrentHashMap

class AndroidKeyStoreStandIn : Provider("AndroidKeyStore", "1.0", "Stand-in for the Android Keystore") {
  init {
    put("KeyStore.AndroidKeyStore", Store::class.java.name)
    put("KeyPairGenerator.EC", Generator::class.java.name)
    put("Signature.SHA256withECDSA", Signer::class.java.name)
  }

  companion object {
    /** The key pairs by alias, seen from every KeyStore instance. */
    val entries = ConcurrentHashMap<String, KeyPair>()

    /** Whether the stand-in device has a StrongBox element; by default it has none. */
    @Volatile var hasStrongBox = false

    /** The authenticator (KeyProperties.AUTH_*) of the last approved prompt; the next signature uses it up. */
    @Volatile var authenticatedWith = 0
  }

  class Generator : KeyPairGeneratorSpi() {
    private lateinit var spec: KeyGenParameterSpec

    override fun initialize(params: AlgorithmParameterSpec, random: SecureRandom?) {
      spec = params as KeyGenParameterSpec
    }

    override fun initialize(keysize: Int, random: SecureRandom?) = throw UnsupportedOperationException()

    override fun generateKeyPair(): KeyPair {
      if (spec.isStrongBoxBacked && !hasStrongBox) throw StrongBoxUnavailableException()
      val pair = KeyPairGenerator.getInstance("EC").apply { initialize(spec.algorithmParameterSpec) }.generateKeyPair()
      return KeyPair(pair.public, GuardedKey(pair.private, spec.userAuthenticationType)).also { entries[spec.keystoreAlias] = it }
    }
  }

  class Store : KeyStoreSpi() {
    override fun engineLoad(stream: InputStream?, password: CharArray?) = Unit
    override fun engineContainsAlias(alias: String) = entries.containsKey(alias)
    override fun engineDeleteEntry(alias: String) {
      entries.remove(alias)
    }
    override fun engineGetKey(alias: String, password: CharArray?): Key? = entries[alias]?.private
    override fun engineGetCertificate(alias: String): Certificate? = entries[alias]?.public?.let(::KeyCertificate)

    override fun engineGetCertificateChain(alias: String): Array<Certificate> = throw UnsupportedOperationException()
    override fun engineGetCreationDate(alias: String): Date = throw UnsupportedOperationException()
    override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<Certificate>?) =
      throw UnsupportedOperationException()
    override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<Certificate>?) =
      throw UnsupportedOperationException()
    override fun engineSetCertificateEntry(alias: String, cert: Certificate) = throw UnsupportedOperationException()
    override fun engineAliases(): Enumeration<String> = throw UnsupportedOperationException()
    override fun engineSize(): Int = throw UnsupportedOperationException()
    override fun engineIsKeyEntry(alias: String): Boolean = throw UnsupportedOperationException()
    override fun engineIsCertificateEntry(alias: String): Boolean = throw UnsupportedOperationException()
    override fun engineGetCertificateAlias(cert: Certificate): String = throw UnsupportedOperationException()
    override fun engineStore(stream: OutputStream, password: CharArray?) = throw UnsupportedOperationException()
  }

  /** A private key that signs only through Signer, after a prompt with one of its authenticators. */
  class GuardedKey(val key: PrivateKey, val authenticators: Int) : PrivateKey {
    override fun getAlgorithm() = "EC"
    override fun getFormat() = null
    override fun getEncoded() = null
  }

  class Signer : SignatureSpi() {
    private val inner = Signature.getInstance("SHA256withECDSA", "SunEC")
    private var authenticators = 0

    override fun engineInitSign(privateKey: PrivateKey) {
      val guarded = privateKey as? GuardedKey ?: throw InvalidKeyException()
      authenticators = guarded.authenticators
      inner.initSign(guarded.key)
    }

    override fun engineUpdate(b: Byte) = inner.update(b)
    override fun engineUpdate(b: ByteArray, off: Int, len: Int) = inner.update(b, off, len)

    override fun engineSign(): ByteArray {
      if (authenticatedWith.also { authenticatedWith = 0 } and authenticators == 0) {
        throw SignatureException("Key user not authenticated")
      }
      return inner.sign()
    }

    override fun engineInitVerify(publicKey: PublicKey) = throw InvalidKeyException()
    override fun engineVerify(sigBytes: ByteArray) = throw UnsupportedOperationException()
    override fun engineSetParameter(param: String, value: Any) = throw UnsupportedOperationException()
    override fun engineGetParameter(param: String) = throw UnsupportedOperationException()
  }

  /** Carries only the public key, as the module reads nothing else from the keystore's certificate. */
  class KeyCertificate(private val key: PublicKey) : Certificate("X.509") {
    override fun getPublicKey() = key
    override fun getEncoded(): ByteArray = throw UnsupportedOperationException()
    override fun verify(key: PublicKey) = throw UnsupportedOperationException()
    override fun verify(key: PublicKey, sigProvider: String) = throw UnsupportedOperationException()
    override fun toString() = "Certificate of $key"
  }
}
