/*
 * Sets up, hands out, replaces and destroys the key that opens the encrypted database, and hands
 * all Keystore and SharedPreferences work to SecureKeyStoreManager. initializeEncryption must run
 * first. It makes sure the master key exists and that a wrapped database key is stored.
 * getSupportFactory and getPassphrase then unwrap that stored value again on each call. rotateKey
 * overwrites the stored wrapped key, and resetEncryption deletes both the master key and the
 * wrapped key.
 */
package org.torravik.data.storage

import android.content.Context
import android.util.Log
import net.sqlcipher.database.SupportFactory

/**
 * 数据库加密管理器
 *
 * 负责数据库加密的完整生命周期：
 * - 初始化加密环境
 * - 创建 SupportFactory
 * - 密钥轮换
 * - 加密数据销毁（不可恢复）
 */
class DatabaseEncryptionManager(private val context: Context) {

    companion object {
        private const val TAG = "DatabaseEncryptionManager"
        private const val DATABASE_NAME = "torravik_database"
    }

    private val keyStoreManager = SecureKeyStoreManager(context)

    /**
     * 初始化加密环境
     * 应在首次数据库访问前调用
     */
    fun initializeEncryption(requireBiometric: Boolean = false): Boolean {
        Log.d(TAG, "[initializeEncryption] Starting encryption setup (biometric=$requireBiometric)")

        // 1. 初始化 Android Keystore
        if (!keyStoreManager.initialize(requireBiometric)) {
            Log.e(TAG, "[initializeEncryption] Keystore initialization failed")
            // Returning here means a wrapped key is never generated without a master key to wrap
            // it with.
            return false
        }

        // 2. 如果还没有数据库密钥，生成一个
        if (!keyStoreManager.hasStoredKey()) {
            Log.d(TAG, "[initializeEncryption] No stored key found, generating new one")
            // This method has no try block, so a failure in generateAndWrapKey reaches the caller
            // as a RuntimeException instead of a false return.
            val wrappedKey = keyStoreManager.generateAndWrapKey()
            keyStoreManager.storeWrappedKey(wrappedKey)
        } else {
            Log.d(TAG, "[initializeEncryption] Existing stored key found")
        }

        Log.d(TAG, "[initializeEncryption] Encryption setup complete")
        return true
    }

    /**
     * 创建数据库使用的 SupportFactory
     *
     * SQLCipher 需要传入密码的 ByteArray。
     * 我们从 Android Keystore 解包密钥获得原始字节。
     */
    fun getSupportFactory(): SupportFactory? {
        return try {
            // Any exception, including the missing-key one below, yields null instead of
            // propagating.
            val wrappedKey = keyStoreManager.getStoredWrappedKey()
                ?: throw IllegalStateException("No encryption key stored. Call initializeEncryption() first.")

            val keyBytes = keyStoreManager.unwrapKey(wrappedKey)
            val factory = SupportFactory(keyBytes)

            Log.d(TAG, "[getSupportFactory] SupportFactory created successfully")
            factory
        } catch (e: Exception) {
            Log.e(TAG, "[getSupportFactory] Failed to create SupportFactory: ${e.message}", e)
            null
        }
    }

    /**
     * 获取数据库加密密码字符串
     */
    fun getPassphrase(): String? {
        return try {
            val wrappedKey = keyStoreManager.getStoredWrappedKey()

            if (wrappedKey == null) return null

            val keyBytes = keyStoreManager.unwrapKey(wrappedKey)

            // The unwrapped key bytes are decoded as UTF-8 text. A null result means either that
            // no key is stored or that unwrapping failed.
            return String(keyBytes, Charsets.UTF_8)
        } catch (e: Exception) {
            Log.e(TAG, "[getPassphrase] Failed: ${e.message}", e)
            null
        }
    }

    /**
     * 销毁所有加密数据
     * ⚠️ 不可逆操作 — 数据库内容将无法恢复
     */
    fun resetEncryption() {
        Log.w(TAG, "[resetEncryption] Destroying all encryption data!")
        // Only the Keystore entry and the stored wrapped key are removed; the database file itself
        // is not touched here.
        keyStoreManager.destroyAll()
        Log.w(TAG, "[resetEncryption] Done. All database data is now unrecoverable.")
    }

    /**
     * 生成新的包装密钥并替换已存储的密钥
     *
     * @return 成功返回 true，失败返回 false
     */
    fun rotateKey(): Boolean {
        Log.d(TAG, "[rotateKey] Rotating encryption key")

        return try {
            // The new key is wrapped with the existing master key and overwrites the previous
            // wrapped value, which is not kept.
            val newWrappedKey = keyStoreManager.generateAndWrapKey()
            keyStoreManager.storeWrappedKey(newWrappedKey)
            Log.d(TAG, "[rotateKey] Key rotated successfully")
            true
        } catch (e: Exception) {
            Log.e(TAG, "[rotateKey] Failed: ${e.message}", e)
            false
        }
    }
}
