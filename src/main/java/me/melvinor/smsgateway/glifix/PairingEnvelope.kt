/*
 * Turns an enrollment envelope back into the device key string. It unwraps a secret with the
 * phone's RSA private key, stretches the pairing code with the salt into a second secret, and uses
 * their XOR as the AES key that opens the GCM part.
 */
package me.melvinor.smsgateway.glifix

import java.security.PrivateKey
import java.security.interfaces.RSAKey
import java.security.spec.MGF1ParameterSpec
import javax.crypto.Cipher
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.OAEPParameterSpec
import javax.crypto.spec.PBEKeySpec
import javax.crypto.spec.PSource
import javax.crypto.spec.SecretKeySpec

/**
 * Opens the device key that Odoo seals at enrollment. The envelope is, in order:
 * - the RSA-OAEP block (SHA-256, MGF1 with SHA-1) as long as the phone key's modulus (256 bytes
 *   for RSA-2048), holding a 32-byte secret;
 * - a 16-byte salt;
 * - a 12-byte GCM nonce;
 * - the AES-256-GCM ciphertext of the UTF-8 device key followed by its 16-byte tag.
 * The AES key is the secret XOR PBKDF2-HMAC-SHA256(pairing code, salt, 100,000 rounds, 32 bytes),
 * so neither the private key nor the code alone opens it. A wrong key, code or byte throws.
 */
object PairingEnvelope {
    const val ROUNDS = 100_000

    fun decrypt(privateKey: PrivateKey, code: String, envelope: ByteArray): String {
        // The block length in bytes is the modulus bit length rounded up to whole bytes: (2048 +
        // 7) / 8 = 256. The cast throws ClassCastException for a non-RSA key.
        val size = ((privateKey as RSAKey).modulus.bitLength() + 7) / 8
        // The envelope must exceed its fixed parts, 256 + 16 + 12 + 16 = 300 bytes for RSA-2048,
        // so at least one byte of ciphertext is present.
        require(envelope.size > size + 16 + 12 + 16) { "envelope_too_short" }
        val rsa = Cipher.getInstance("RSA/ECB/OAEPWithSHA-256AndMGF1Padding")
        rsa.init(Cipher.DECRYPT_MODE, privateKey,
            OAEPParameterSpec("SHA-256", "MGF1", MGF1ParameterSpec.SHA1, PSource.PSpecified.DEFAULT))
        val secret = rsa.doFinal(envelope, 0, size)
        require(secret.size == 32) { "invalid_secret" }
        val salt = envelope.copyOfRange(size, size + 16)
        val derived = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
            .generateSecret(PBEKeySpec(code.toCharArray(), salt, ROUNDS, 256)).encoded
        val aes = Cipher.getInstance("AES/GCM/NoPadding")
        // Key byte i is secret[i] xor derived[i] for i from 0 to 31. The nonce is read in place
        // from offset size + 16, twelve bytes long.
        aes.init(Cipher.DECRYPT_MODE, SecretKeySpec(ByteArray(32) { (secret[it].toInt() xor derived[it].toInt()).toByte() }, "AES"),
            GCMParameterSpec(128, envelope, size + 16, 12))
        // The ciphertext with its tag starts at size + 28, after the salt and nonce. doFinal
        // checks the tag before returning anything, so a mismatch throws instead of yielding
        // partial text.
        return String(aes.doFinal(envelope, size + 28, envelope.size - size - 28), Charsets.UTF_8)
    }
}
