/*
 * Keeps one login session in private SharedPreferences, encrypting the username and password with
 * an AES-GCM key held in the Android Keystore while status and expiration stay as plain strings.
 * saveSession encrypts each credential separately and stores its Base64 ciphertext next to its own
 * IV, and getSession decrypts them with the same alias key. The session_active flag gates reads
 * and account updates, and clearSession wipes the whole preferences file.
 */
package com.ixrivik.player.session

import android.content.Context
import android.content.SharedPreferences
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import java.security.KeyStore
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

class SessionManager(context: Context) {
    /**
     * Uses the application context so the instance does not hold on to a shorter-lived context.
     */
    private val preferences = context.applicationContext.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)
    /**
     * The AndroidKeyStore must be loaded with null before its keys can be queried.
     */
    private val keyStore = KeyStore.getInstance(KEYSTORE_PROVIDER).apply { load(null) }

    data class SavedSession(
        val username: String,
        val password: String,
        val status: String,
        val expirationDate: String?
    )

    fun saveSession(username: String, password: String, status: String, expirationDate: String?) {
        /**
         * Each call gets a fresh random IV, so saving the same value twice yields different
         * ciphertexts.
         */
        val encUsername = encrypt(username)
        val encPassword = encrypt(password)
        
        preferences.edit()
            .putBoolean(KEY_SESSION_ACTIVE, true)
            .putString(KEY_USERNAME_VALUE, encUsername.value)
            .putString(KEY_USERNAME_IV, encUsername.iv)
            .putString(KEY_PASSWORD_VALUE, encPassword.value)
            .putString(KEY_PASSWORD_IV, encPassword.iv)
            .putString(KEY_STATUS, status)
            .putString(KEY_EXP_DATE, expirationDate)
            .apply()
    }

    fun getSession(): SavedSession? {
        if (!hasActiveSession()) return null

        // A missing entry makes the session count as absent without clearing it.
        val encUsername = preferences.getString(KEY_USERNAME_VALUE, null) ?: return null
        val encUsernameIv = preferences.getString(KEY_USERNAME_IV, null) ?: return null
        val encPassword = preferences.getString(KEY_PASSWORD_VALUE, null) ?: return null
        val encPasswordIv = preferences.getString(KEY_PASSWORD_IV, null) ?: return null

        return try {
            SavedSession(
                username = decrypt(encUsername, encUsernameIv),
                password = decrypt(encPassword, encPasswordIv),
                status = preferences.getString(KEY_STATUS, "Unknown") ?: "",
                expirationDate = preferences.getString(KEY_EXP_DATE, null)
            )
        } catch (e: Exception) {
            // Reached when, for example, the GCM tag check fails or the key under the alias was
            // replaced. The stored data is wiped so the next call sees no session.
            clearSession()
            null
        }
    }

    fun hasActiveSession(): Boolean {
        return preferences.getBoolean(KEY_SESSION_ACTIVE, false)
    }

    /**
     * Does nothing when no session is active, so account details never exist without credentials.
     */
    fun updateAccountInformation(status: String, expirationDate: String?) {
        if (!hasActiveSession()) return
        preferences.edit()
            .putString(KEY_STATUS, status)
            .putString(KEY_EXP_DATE, expirationDate)
            .apply()
    }

    /**
     * The expiration is read as Unix seconds. For example, "100" expires at 100000 ms. A missing
     * or non-numeric value counts as not expired.
     */
    fun isSessionExpired(currentTimeMillis: Long = System.currentTimeMillis()): Boolean {
        val expStr = preferences.getString(KEY_EXP_DATE, null)
        val expTimestampSec = expStr?.toLongOrNull() ?: return false
        if (expTimestampSec <= 0L) return false // a non-positive expiration means the session never expires
        return currentTimeMillis >= expTimestampSec * 1000L
    }

    fun clearSession() {
        preferences.edit().clear().apply()
    }

    private fun encrypt(value: String): EncryptedValue {
        val cipher = Cipher.getInstance(TRANSFORMATION)
        // No IV is passed, so the provider picks a random one, which is then read back from
        // cipher.iv.
        cipher.init(Cipher.ENCRYPT_MODE, getOrCreateSecretKey())
        val encrypted = cipher.doFinal(value.toByteArray(Charsets.UTF_8))
        return EncryptedValue(
            value = Base64.encodeToString(encrypted, Base64.NO_WRAP),
            iv = Base64.encodeToString(cipher.iv, Base64.NO_WRAP)
        )
    }

    private fun decrypt(encryptedValue: String, encodedIv: String): String {
        val cipher = Cipher.getInstance(TRANSFORMATION)
        val iv = Base64.decode(encodedIv, Base64.NO_WRAP)
        // The tag length is in bits, so 128 means a 16-byte tag. doFinal throws if the tag does
        // not verify.
        cipher.init(Cipher.DECRYPT_MODE, getOrCreateSecretKey(), GCMParameterSpec(GCM_TAG_LENGTH, iv))
        val decrypted = cipher.doFinal(Base64.decode(encryptedValue, Base64.NO_WRAP))
        return String(decrypted, Charsets.UTF_8)
    }

    /**
     * The key is created lazily on first use under a fixed alias, and later calls reuse it.
     */
    private fun getOrCreateSecretKey(): SecretKey {
        val existingKey = keyStore.getKey(KEY_ALIAS, null) as? SecretKey
        if (existingKey != null) {
            return existingKey
        }

        val keyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, KEYSTORE_PROVIDER)
        val parameterSpec = KeyGenParameterSpec.Builder(
            KEY_ALIAS,
            KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT
        )
            .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
            .setRandomizedEncryptionRequired(true)
            .build()

        keyGenerator.init(parameterSpec)
        return keyGenerator.generateKey()
    }

    /**
     * Both fields hold Base64 NO_WRAP strings.
     */
    private data class EncryptedValue(val value: String, val iv: String)

    companion object {
        private const val PREFERENCES_NAME = "ixrivik_secure_session"
        private const val KEYSTORE_PROVIDER = "AndroidKeyStore"
        private const val KEY_ALIAS = "ixrivik_session_key"
        private const val TRANSFORMATION = "AES/GCM/NoPadding"
        private const val GCM_TAG_LENGTH = 128

        private const val KEY_SESSION_ACTIVE = "session_active"
        private const val KEY_USERNAME_VALUE = "username_value"
        private const val KEY_USERNAME_IV = "username_iv"
        private const val KEY_PASSWORD_VALUE = "password_value"
        private const val KEY_PASSWORD_IV = "password_iv"
        private const val KEY_STATUS = "status"
        private const val KEY_EXP_DATE = "expiration_date"
    }
}
