package expo.modules.securemandatesigning

/**
 * Provider name used to reach the Android Keystore.
 */
private const val KEYSTORE_PROVIDER = "AndroidKeyStore"
private const val ALIAS_PREFIX = "com.oneset.ai.mandate-signing."
