// Stand-in for the Android Keystore (hardware-backed key storage on a phone, a device): a JCA provider
// named "AndroidKeyStore" whose KeyStore and EC KeyPairGenerator do real P-256 work through the JDK.
// Install it with Security.addProvider(AndroidKeyStoreStandIn()), as the platform does at app start.
package stubs

import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.StrongBoxUnavailableException
import java.io.InputStream
import java.io.OutputStream
import java.security.Key
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.KeyPairGeneratorSpi
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.PublicKey
import java.security.SecureRandom
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.util.Date
import java.util.Enumeration
import java.util.concurrent.ConcurrentHashMap

class AndroidKeyStoreStandIn : Provider("AndroidKeyStore", "1.0", "Stand-in for the Android Keystore") {
  init {
    put("KeyStore.AndroidKeyStore", Store::class.java.name)
    put("KeyPairGenerator.EC", Generator::class.java.name)
  }

  companion object {
    /** The key pairs by alias, seen from every KeyStore instance. */
    val entries = ConcurrentHashMap<String, KeyPair>()

    /** Whether the stand-in device has a StrongBox element; by default it has none. */
    @Volatile var hasStrongBox = false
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
      entries[spec.keystoreAlias] = pair
      return pair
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

  /** Carries only the public key, as the module reads nothing else from the keystore's certificate. */
  class KeyCertificate(private val key: PublicKey) : Certificate("X.509") {
    override fun getPublicKey() = key
    override fun getEncoded(): ByteArray = throw UnsupportedOperationException()
    override fun verify(key: PublicKey) = throw UnsupportedOperationException()
    override fun verify(key: PublicKey, sigProvider: String) = throw UnsupportedOperationException()
    override fun toString() = "Certificate of $key"
  }
}
