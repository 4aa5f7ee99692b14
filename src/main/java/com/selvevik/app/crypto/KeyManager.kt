/*
 * Keeps one Ed25519 identity per install in a private SharedPreferences file, storing device id,
 * private seed, public key, nickname and token as strings wrapped with AES-CBC under a key derived
 * by PBKDF2. Every stored value passes through putEncrypted and getEncrypted, which call encrypt
 * or decrypt, and those derive the key again on each call. An identity comes either from fresh key
 * generation or from an existing Base64 seed. Either way the device id is a name-based UUID of the
 * SHA-256 of the public key, so the same seed always gives the same id. Signing reads the stored
 * seed back, while the Raw and in-memory variants never touch storage.
 */
package com.selvevik.app.crypto

import android.content.Context
import android.os.Build
import android.util.Base64
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.UUID
import javax.crypto.Cipher
import javax.crypto.SecretKey
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.PBEKeySpec
import javax.crypto.spec.SecretKeySpec
import net.i2p.crypto.eddsa.EdDSAEngine
import net.i2p.crypto.eddsa.EdDSAPrivateKey
import net.i2p.crypto.eddsa.EdDSAPublicKey
import net.i2p.crypto.eddsa.KeyPairGenerator
import net.i2p.crypto.eddsa.spec.EdDSANamedCurveTable
import net.i2p.crypto.eddsa.spec.EdDSAPrivateKeySpec
import net.i2p.crypto.eddsa.spec.EdDSAPublicKeySpec

object KeyManager {
    private const val PREFS_FILE  = "msnr_secure_prefs"
    private const val KEY_DEVICE_ID = "device_id"
    private const val KEY_PRIVATE   = "private_key"
    private const val KEY_PUBLIC    = "public_key"
    private const val KEY_NICKNAME  = "nickname"
    private const val KEY_TOKEN     = "token"
    /**
     * Written by deriveKey in plain text, not through putEncrypted, because the encryption key
     * itself depends on this value.
     */
    private const val KEY_BUILD     = "key_build"

    // ─── Device-bound encryption via PBKDF2 + AES-CBC ────────────────────────
    private fun deriveKey(ctx: Context): SecretKey {
        // The salt includes the Build.FINGERPRINT seen at the first save, kept beside the values,
        // so an OS build update does not change the key and values saved earlier still decrypt.
        val build = prefs(ctx).getString(KEY_BUILD, null)
            ?: Build.FINGERPRINT.also { prefs(ctx).edit().putString(KEY_BUILD, it).apply() }
        // Both the PBKDF2 password and the salt come only from the package name and the stored
        // fingerprint, so the key can be rebuilt at any time without keeping it.
        val salt = (ctx.packageName + build).toByteArray(Charsets.UTF_8)
        val factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1")
        // Uses 1000 iterations and a 128-bit output, giving an AES-128 key.
        val spec = PBEKeySpec(ctx.packageName.toCharArray(), salt, 1000, 128)
        return SecretKeySpec(factory.generateSecret(spec).encoded, "AES")
    }

    /**
     * Any failure returns the input unchanged; decrypt then hands it back as plain text because it
     * lacks the "e:" prefix.
     */
    private fun encrypt(ctx: Context, value: String): String = try {
        val key = deriveKey(ctx)
        val cipher = Cipher.getInstance("AES/CBC/PKCS5Padding")
        // No IV is passed, so the cipher creates a random 16-byte one, which is read back on the
        // next line and stored with the data.
        cipher.init(Cipher.ENCRYPT_MODE, key)
        val iv  = cipher.iv
        // The stored form is "e:" plus Base64 of IV followed by ciphertext. For example, "abcde"
        // (5 bytes) pads to 16 bytes, making 32 bytes in all, 44 Base64 characters, and 46 with
        // the prefix.
        val enc = cipher.doFinal(value.toByteArray(Charsets.UTF_8))
        "e:" + Base64.encodeToString(iv + enc, Base64.NO_WRAP)
    } catch (e: Exception) { value }

    private fun decrypt(ctx: Context, value: String?): String? {
        if (value == null) return null
        if (!value.startsWith("e:")) return value  // stored as plain text
        // Bad Base64, data shorter than 16 bytes, or a key that no longer matches (for example
        // after KEY_BUILD is cleared) all yield null, which callers read as absent.
        return try {
            val data = Base64.decode(value.substring(2), Base64.DEFAULT)
            // The first 16 bytes are the IV, one AES block, matching the layout encrypt writes.
            val iv   = data.copyOfRange(0, 16)
            val enc  = data.copyOfRange(16, data.size)
            val key  = deriveKey(ctx)
            val cipher = Cipher.getInstance("AES/CBC/PKCS5Padding")
            cipher.init(Cipher.DECRYPT_MODE, key, IvParameterSpec(iv))
            String(cipher.doFinal(enc), Charsets.UTF_8)
        } catch (e: Exception) { null }
    }

    /**
     * MODE_PRIVATE limits the file to this app's user id.
     */
    private fun prefs(ctx: Context) =
        ctx.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE)

    /**
     * apply() writes to disk asynchronously, so each call is a separate commit.
     */
    private fun putEncrypted(ctx: Context, key: String, value: String) =
        prefs(ctx).edit().putString(key, encrypt(ctx, value)).apply()

    private fun getEncrypted(ctx: Context, key: String): String? =
        decrypt(ctx, prefs(ctx).getString(key, null))

    // ─── Public API ───────────────────────────────────────────────────────────
    fun isRegistered(ctx: Context): Boolean   = prefs(ctx).getString(KEY_DEVICE_ID, null) != null
    /**
     * Unlike isRegistered, which only checks that the raw string exists, these getters decrypt and
     * return null when the value is missing or cannot be decrypted.
     */
    fun getDeviceId(ctx: Context): String?    = getEncrypted(ctx, KEY_DEVICE_ID)
    fun getPublicKey(ctx: Context): String?   = getEncrypted(ctx, KEY_PUBLIC)
    fun getToken(ctx: Context): String?       = getEncrypted(ctx, KEY_TOKEN)
    fun getNickname(ctx: Context): String?    = getEncrypted(ctx, KEY_NICKNAME)
    fun saveToken(ctx: Context, token: String) = putEncrypted(ctx, KEY_TOKEN, token)

    // ─── Compute device id from existing private key (no Context needed) ─────
    fun computeFromPrivateKey(privB64: String): KeyTriple? {
        return try {
            // Whitespace is trimmed before decoding. A seed of the wrong length makes the spec
            // constructor throw, and the method then returns null.
            val privBytes = Base64.decode(privB64.trim(), Base64.DEFAULT)
            val spec      = EdDSANamedCurveTable.getByName("Ed25519")
            val privKey   = EdDSAPrivateKey(EdDSAPrivateKeySpec(privBytes, spec))
            // The public key is recomputed from the private key's abyte, so only the seed needs to
            // be supplied.
            val pubBytes  = EdDSAPublicKey(EdDSAPublicKeySpec(privKey.abyte, spec)).abyte
            val hash      = MessageDigest.getInstance("SHA-256").digest(pubBytes)
            // nameUUIDFromBytes produces a deterministic version-3 UUID from the 32-byte hash, so
            // restoring the same seed reproduces the same id.
            val deviceId  = UUID.nameUUIDFromBytes(hash).toString()
            KeyTriple(
                deviceId   = deviceId,
                pubKeyB64  = Base64.encodeToString(pubBytes, Base64.NO_WRAP),
                privKeyB64 = Base64.encodeToString(privBytes, Base64.NO_WRAP)
            )
        } catch (e: Exception) { null }
    }

    // ─── Sign string with raw private key (no Context needed) ────────────────
    fun signWithRaw(privB64: String, data: String): String {
        // Any failure gives an empty string instead of an exception. Unlike computeFromPrivateKey,
        // the input is not trimmed here.
        return try {
            val privBytes = Base64.decode(privB64, Base64.DEFAULT)
            val spec      = EdDSANamedCurveTable.getByName("Ed25519")
            val privKey   = EdDSAPrivateKey(EdDSAPrivateKeySpec(privBytes, spec))
            // Ed25519 signs with SHA-512 internally, so the engine must be built with that digest.
            val sig       = EdDSAEngine(MessageDigest.getInstance("SHA-512")).apply {
                initSign(privKey)
                update(data.toByteArray(Charsets.UTF_8))
            }
            Base64.encodeToString(sig.sign(), Base64.NO_WRAP)
        } catch (e: Exception) { "" }
    }

    // ─── In-memory keygen (no Context needed) ────────────────────────────────
    data class KeyTriple(val deviceId: String, val pubKeyB64: String, val privKeyB64: String)

    /**
     * Nothing is stored here; a caller that wants the identity kept passes the triple's fields to
     * saveAll.
     */
    fun generateInMemory(): KeyTriple {
        val spec = EdDSANamedCurveTable.getByName("Ed25519")
        val kpg  = KeyPairGenerator()
        kpg.initialize(spec, SecureRandom())
        val kp      = kpg.generateKeyPair()
        /**
         * The 32-byte seed, not the expanded key, is what is kept as the private key, and it is
         * the form that computeFromPrivateKey, signWithRaw and sign decode.
         */
        val privBytes = (kp.private as EdDSAPrivateKey).seed
        val pubBytes  = (kp.public  as EdDSAPublicKey).abyte
        val hash      = MessageDigest.getInstance("SHA-256").digest(pubBytes)
        val deviceId  = UUID.nameUUIDFromBytes(hash).toString()
        return KeyTriple(
            deviceId   = deviceId,
            pubKeyB64  = Base64.encodeToString(pubBytes,  Base64.NO_WRAP),
            privKeyB64 = Base64.encodeToString(privBytes, Base64.NO_WRAP)
        )
    }

    /**
     * Makes four independent writes and leaves any saved token untouched.
     */
    fun saveAll(ctx: Context, deviceId: String, privB64: String, pubB64: String, nickname: String) {
        putEncrypted(ctx, KEY_DEVICE_ID, deviceId)
        putEncrypted(ctx, KEY_PRIVATE,   privB64)
        putEncrypted(ctx, KEY_PUBLIC,    pubB64)
        putEncrypted(ctx, KEY_NICKNAME,  nickname)
    }

    /**
     * Overwrites any existing identity without checking isRegistered. Returns the device id and
     * the Base64 public key.
     */
    fun generateAndSave(ctx: Context, nickname: String): Pair<String, String> {
        val spec = EdDSANamedCurveTable.getByName("Ed25519")
        val kpg  = KeyPairGenerator()
        kpg.initialize(spec, SecureRandom())
        val kp         = kpg.generateKeyPair()
        val privBytes  = (kp.private as EdDSAPrivateKey).seed
        val pubBytes   = (kp.public  as EdDSAPublicKey).abyte
        val hash       = MessageDigest.getInstance("SHA-256").digest(pubBytes)
        val deviceId   = UUID.nameUUIDFromBytes(hash).toString()
        val privB64    = Base64.encodeToString(privBytes, Base64.NO_WRAP)
        val pubB64     = Base64.encodeToString(pubBytes,  Base64.NO_WRAP)
        putEncrypted(ctx, KEY_DEVICE_ID, deviceId)
        putEncrypted(ctx, KEY_PRIVATE,   privB64)
        putEncrypted(ctx, KEY_PUBLIC,    pubB64)
        putEncrypted(ctx, KEY_NICKNAME,  nickname)
        return Pair(deviceId, pubB64)
    }

    fun getPrivateKey(ctx: Context): String? = getEncrypted(ctx, KEY_PRIVATE)

    /**
     * Same derivation as restoreFromPrivateKey, but any nickname already stored is left as it is.
     * Returns null on any decoding or key error before anything is written.
     */
    fun restoreFromPrivateKeyNoNick(ctx: Context, privB64: String): Pair<String, String>? {
        return try {
            val privBytes = Base64.decode(privB64.trim(), Base64.DEFAULT)
            val spec      = EdDSANamedCurveTable.getByName("Ed25519")
            val privKey   = EdDSAPrivateKey(EdDSAPrivateKeySpec(privBytes, spec))
            val pubBytes  = EdDSAPublicKey(EdDSAPublicKeySpec(privKey.abyte, spec)).abyte
            val hash      = MessageDigest.getInstance("SHA-256").digest(pubBytes)
            val deviceId  = UUID.nameUUIDFromBytes(hash).toString()
            val pubB64    = Base64.encodeToString(pubBytes, Base64.NO_WRAP)
            putEncrypted(ctx, KEY_DEVICE_ID, deviceId)
            putEncrypted(ctx, KEY_PRIVATE, Base64.encodeToString(privBytes, Base64.NO_WRAP))
            putEncrypted(ctx, KEY_PUBLIC,  pubB64)
            Pair(deviceId, pubB64)
        } catch (e: Exception) { null }
    }

    fun saveNickname(ctx: Context, nickname: String) {
        putEncrypted(ctx, KEY_NICKNAME, nickname)
    }

    /**
     * Writes happen only after the key has parsed, so an invalid seed leaves stored values
     * unchanged and returns null.
     */
    fun restoreFromPrivateKey(ctx: Context, privB64: String, nickname: String): Pair<String, String>? {
        return try {
            val privBytes = Base64.decode(privB64.trim(), Base64.DEFAULT)
            val spec      = EdDSANamedCurveTable.getByName("Ed25519")
            val privKey   = EdDSAPrivateKey(EdDSAPrivateKeySpec(privBytes, spec))
            val pubBytes  = EdDSAPublicKey(EdDSAPublicKeySpec(privKey.abyte, spec)).abyte
            val hash      = MessageDigest.getInstance("SHA-256").digest(pubBytes)
            val deviceId  = UUID.nameUUIDFromBytes(hash).toString()
            val pubB64    = Base64.encodeToString(pubBytes, Base64.NO_WRAP)
            putEncrypted(ctx, KEY_DEVICE_ID, deviceId)
            putEncrypted(ctx, KEY_PRIVATE,   Base64.encodeToString(privBytes, Base64.NO_WRAP))
            putEncrypted(ctx, KEY_PUBLIC,    pubB64)
            putEncrypted(ctx, KEY_NICKNAME,  nickname)
            Pair(deviceId, pubB64)
        } catch (e: Exception) { null }
    }

    /**
     * Returns an empty string only when no private key is stored. There is no try block, so a
     * stored value that fails to decode or parse throws to the caller.
     */
    fun sign(ctx: Context, data: ByteArray): String {
        val privB64 = getEncrypted(ctx, KEY_PRIVATE) ?: return ""
        val privBytes = Base64.decode(privB64, Base64.DEFAULT)
        val spec      = EdDSANamedCurveTable.getByName("Ed25519")
        val privKey   = EdDSAPrivateKey(EdDSAPrivateKeySpec(privBytes, spec))
        val sig = EdDSAEngine(MessageDigest.getInstance("SHA-512")).apply {
            initSign(privKey); update(data)
        }
        return Base64.encodeToString(sig.sign(), Base64.NO_WRAP)
    }

    fun signString(ctx: Context, data: String): String =
        sign(ctx, data.toByteArray(Charsets.UTF_8))

    /**
     * Also removes KEY_BUILD, so the next save records the current fingerprint and derives a new
     * key.
     */
    fun clearAll(ctx: Context) = prefs(ctx).edit().clear().apply()
}
