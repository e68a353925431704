/*
 * Keeps a 256-bit database key encrypted under an AES-GCM master key held in the Android Keystore,
 * and stores the encrypted form Base64-encoded in private SharedPreferences. initialize creates
 * the master key under a fixed alias if it is absent, and generateAndWrapKey encrypts fresh random
 * bytes with it. storeWrappedKey, getStoredWrappedKey, hasStoredKey and removeStoredKey all use
 * the same preference entry, and unwrapKey reverses the wrapping. Each Keystore access reloads the
 * AndroidKeyStore instance, so no key object is cached between calls. destroyAll removes both the
 * master key and the stored entry.
 */
package org.torravik.data.storage

import android.content.Context
import android.security.keystore.KeyGenParameterSpec
import android.util.Base64
import android.util.Log
import java.security.KeyStore
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * 安全密钥管理器
 *
 * 使用 Android Keystore System 生成和存储主密钥。
 * 主密钥用于加密 SQLCipher 数据库的加密密钥。
 *
 * 工作流: Android Keystore AES-256 → 解密出 SQLCipher 密码 → 打开加密数据库
 */
class SecureKeyStoreManager(private val context: Context) {

    companion object {
        private const val TAG = "SecureKeyStoreManager"

        // Android Keystore
        private const val KEY_STORE_NAME = "AndroidKeyStore"
        private const val KEY_ALIAS_DB = "torravik_db_encryption_key"

        // 密钥配置
        private const val KEY_ALGORITHM = "AES"
        private const val KEY_SIZE = 256
        /**
         * Combined with or into the builder's purpose flags, these let the master key both encrypt
         * and decrypt.
         */
        private const val PURPOSE_ENCRYPT = 1
        private const val PURPOSE_DECRYPT = 2

        // Cipher 配置
        private const val CIPHER_ALGORITHM = "$KEY_ALGORITHM/GCM/NoPadding"
        private const val ENCRYPTION_PADDING = "NoPadding"
        private const val BLOCK_MODE = "GCM"
        /**
         * The tag length is in bits, so 128 bits adds 16 bytes to each ciphertext. unwrapKey
         * treats the first GCM_IV_LENGTH bytes of the stored blob as the IV.
         */
        private const val GCM_TAG_LENGTH = 128
        private const val GCM_IV_LENGTH = 12

        // 存储首选项
        private const val PREFS_NAME = "torravik_secure_prefs"
        /**
         * The biometric flag lives in the same preference file as the wrapped key.
         */
        private const val KEY_BIOMETRIC_REQUIRED = "biometric_required"
    }

    /**
     * 初始化 Keystore 并生成数据库加密密钥（如果不存在）
     *
     * @param requireBiometric 是否要求生物识别认证后使用密钥
     */
    fun initialize(requireBiometric: Boolean = false): Boolean {
        return try {
            // KeyStore needs load before any lookup; AndroidKeyStore takes no stream or password.
            val keyStore = KeyStore.getInstance(KEY_STORE_NAME).apply { load(null) }

            // An existing master key is reused as it is, so requireBiometric only affects a key
            // created on the branch below.
            if (keyStore.containsAlias(KEY_ALIAS_DB)) {
                Log.d(TAG, "[initialize] Key already exists in Keystore")
                true
            } else {
                val keyGenerator = KeyGenerator.getInstance(
                    KEY_ALGORITHM,
                    KEY_STORE_NAME
                )

                val builder = KeyGenParameterSpec.Builder(
                    KEY_ALIAS_DB,
                    PURPOSE_ENCRYPT or PURPOSE_DECRYPT
                )
                    .setBlockModes(BLOCK_MODE)
                    .setEncryptionPaddings(ENCRYPTION_PADDING)
                    .setKeySize(KEY_SIZE)
                    .setUserAuthenticationRequired(requireBiometric)
                    .setInvalidatedByBiometricEnrollment(true)

                keyGenerator.init(builder.build())
                keyGenerator.generateKey()

                Log.d(TAG, "[initialize] New Keystore key generated (biometric=$requireBiometric)")
                true
            }
        } catch (e: Exception) {
            Log.e(TAG, "[initialize] Failed to initialize Keystore: ${e.message}", e)
            false
        }
    }

    /**
     * 生成新的 256 位 AES 密钥，并用 Android Keystore 密钥加密（包装）。
     * 返回 Base64 编码的加密密钥，用于存储在 SharedPreferences。
     */
    fun generateAndWrapKey(): String {
        return try {
            // 1. 生成新的 AES 密钥（用于加密数据库的密码）
            val dbKeyBytes = ByteArray(KEY_SIZE / 8)
            // KEY_SIZE / 8 gives 32 random bytes for the database key.
            SecureRandom().nextBytes(dbKeyBytes)
            val dbKey = SecretKeySpec(dbKeyBytes, KEY_ALGORITHM)

            // 2. 用 Android Keystore 主密钥包装
            val cipher = Cipher.getInstance(CIPHER_ALGORITHM)
            // No IV is passed, so the cipher chooses one, and it is read back from cipher.iv after
            // encryption.
            cipher.init(Cipher.ENCRYPT_MODE, getKeystoreKey())
            val encryptedKey = cipher.doFinal(dbKey.encoded)
            val iv = cipher.iv

            // 3. 拼接 IV + 加密密钥
            val combined = ByteArray(iv.size + encryptedKey.size)
            System.arraycopy(iv, 0, combined, 0, iv.size)
            System.arraycopy(encryptedKey, 0, combined, iv.size, encryptedKey.size)

            val wrappedKey = Base64.encodeToString(combined, Base64.NO_WRAP)

            Log.d(TAG, "[generateAndWrapKey] Key wrapped successfully (${combined.size} bytes)")
            wrappedKey
        } catch (e: Exception) {
            Log.e(TAG, "[generateAndWrapKey] Failed: ${e.message}", e)
            // Every failure, including a missing master key, is rethrown as RuntimeException, so
            // callers never get a partial result.
            throw RuntimeException("Failed to generate and wrap encryption key", e)
        }
    }

    /**
     * 从存储的包装密钥中解包，获取原始的 AES 密钥字节
     * 用于 SupportFactory 初始化
     */
    fun unwrapKey(wrappedKey: String): ByteArray {
        return try {
            val combined = Base64.decode(wrappedKey, Base64.NO_WRAP)

            // 分离 IV 和加密密钥
            val iv = combined.copyOfRange(0, GCM_IV_LENGTH)
            val encryptedKey = combined.copyOfRange(GCM_IV_LENGTH, combined.size)

            // 解密
            val cipher = Cipher.getInstance(CIPHER_ALGORITHM)
            val spec = GCMParameterSpec(GCM_TAG_LENGTH, iv)
            // GCM checks the tag in doFinal, so a corrupted blob or a different master key makes
            // decryption fail instead of returning wrong bytes.
            cipher.init(Cipher.DECRYPT_MODE, getKeystoreKey(), spec)

            val dbKeyBytes = cipher.doFinal(encryptedKey)

            Log.d(TAG, "[unwrapKey] Key unwrapped successfully (${dbKeyBytes.size} bytes)")
            dbKeyBytes
        } catch (e: Exception) {
            Log.e(TAG, "[unwrapKey] Failed to unwrap key: ${e.message}", e)
            throw RuntimeException("Failed to unwrap encryption key", e)
        }
    }

    /**
     * 检查是否已生成数据库加密密钥
     */
    fun hasStoredKey(): Boolean {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        // Only the presence of the entry is checked, not whether it can be unwrapped.
        return prefs.getString("db_encrypted_key", null) != null
    }

    /**
     * 将包装后的密钥存储到 SharedPreferences
     */
    fun storeWrappedKey(wrappedKey: String) {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        // apply updates the in-memory preferences at once and writes them to disk asynchronously.
        prefs.edit().putString("db_encrypted_key", wrappedKey).apply()
        Log.d(TAG, "[storeWrappedKey] Key stored in SharedPreferences")
    }

    /**
     * 从 SharedPreferences 获取包装后的密钥
     */
    fun getStoredWrappedKey(): String? {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        return prefs.getString("db_encrypted_key", null)
    }

    /**
     * 删除存储的密钥（用于重置加密）
     * ⚠️ 会导致数据库数据不可恢复
     */
    fun removeStoredKey() {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        prefs.edit().remove("db_encrypted_key").apply()
        Log.d(TAG, "[removeStoredKey] Stored key removed")
    }

    // ==================== 私有方法 ====================

    private fun getKeystoreKey(): SecretKey {
        val keyStore = KeyStore.getInstance(KEY_STORE_NAME).apply { load(null) }
        val entry = keyStore.getKey(KEY_ALIAS_DB, null)
        // A missing entry and an entry that is not a SecretKey both end in this exception, which
        // public callers rethrow inside their own RuntimeException.
        return entry as? SecretKey
            ?: throw IllegalStateException("Keystore key not found. Call initialize() first.")
    }

    /**
     * 标记密钥是否需要生物识别认证
     */
    fun setBiometricRequired(required: Boolean) {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        prefs.edit().putBoolean(KEY_BIOMETRIC_REQUIRED, required).apply()
        Log.d(TAG, "[setBiometricRequired] biometric=$required")
    }

    /**
     * 检查是否要求生物识别认证
     */
    fun isBiometricRequired(): Boolean {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        return prefs.getBoolean(KEY_BIOMETRIC_REQUIRED, false)
    }

    /**
     * 删除 Keystore 主密钥及存储的包装密钥
     */
    fun destroyAll() {
        try {
            // 1. 从 Keystore 删除密钥
            val keyStore = KeyStore.getInstance(KEY_STORE_NAME).apply { load(null) }
            if (keyStore.containsAlias(KEY_ALIAS_DB)) {
                keyStore.deleteEntry(KEY_ALIAS_DB)
                Log.d(TAG, "[destroyAll] Keystore key deleted")
            }
        } catch (e: Exception) {
            // A Keystore failure is only logged, so the stored wrapped key is still removed below.
            Log.e(TAG, "[destroyAll] Failed to delete Keystore key: ${e.message}", e)
        }

        // 2. 从 SharedPreferences 删除包装后的密钥
        removeStoredKey()

        Log.d(TAG, "[destroyAll] All encryption data destroyed")
    }
}
