/*
 * Sets up end-to-end encryption between two users, carried inside private message bodies, with one
 * ephemeral P-256 key pair per instance and a map of per-user AES keys as the only shared state.
 * The exchange runs in two steps. One side sends hello(false), and the receiver's onKey returns
 * true so it answers with hello(true). On that ack, the first side's onKey returns false. Once a
 * user has a key, encrypt turns text into one or more message bodies, and decrypt takes the IV and
 * ciphertext fields of a single body. Both return nothing for users whose key exchange has not
 * run.
 */
package org.telnovio.teamtalkgo.tt

import java.security.KeyFactory
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.MessageDigest
import java.security.SecureRandom
import java.security.spec.ECGenParameterSpec
import java.security.spec.X509EncodedKeySpec
import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.KeyAgreement
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * E2E entre 2 usuarios, con el cifrado dentro del cuerpo del mensaje privado.
 * Formato (\r\n):
 *
 *   ttgo-e2e            ← intercambio de claves ECDH P-256
 *   hello | ack         ← uno envía hello, el otro ack
 *   <clavePublica B64>
 *
 *   ttgo-e2e            ← mensaje cifrado AES-256-GCM
 *   msg
 *   1|0                 ← 1 = siguen más trozos
 *   <IV B64>
 *   <cipher+tag B64>
 *
 * La clave de sesión = SHA-256(ECDH || "TeamTalkGo-PM-v1").
 */
class E2E {
    companion object {
        const val TAG = "ttgo-e2e"
        /** Tope por trozo, en bytes UTF-8. */
        private const val CHUNK_BYTES = 280
        fun b64(b: ByteArray): String = Base64.getEncoder().encodeToString(b)
        fun unb64(s: String): ByteArray = Base64.getDecoder().decode(s)
    }

    /**
     * Generated once per instance, so every session key this object derives uses the same private
     * key, and a new instance means new session keys for everyone.
     */
    private val pair: KeyPair = KeyPairGenerator.getInstance("EC").apply { initialize(ECGenParameterSpec("secp256r1")) }.generateKeyPair()
    /**
     * Entries are added or overwritten only by onKey and removed only by forget or clear.
     */
    private val keys = HashMap<Int, SecretKey>()   // userid -> clave simétrica
    private val rnd = SecureRandom()

    fun getMyPublic(): String = b64(pair.public.encoded)
    fun isSecure(userId: Int): Boolean = keys.containsKey(userId)
    fun forget(userId: Int) { keys.remove(userId) }
    fun clear() { keys.clear() }

    /** Cuerpo del intercambio de claves. `ack=false` = primera propuesta. */
    fun hello(ack: Boolean): String = "$TAG\r\n${if (ack) "ack" else "hello"}\r\n${getMyPublic()}"

    /** Deriva la clave. Devuelve true si hay que responder con ack. */
    fun onKey(userId: Int, peerPublic: String, isAck: Boolean): Boolean {
        // peerPublic must be Base64 of an X.509 SubjectPublicKeyInfo, as getMyPublic produces on
        // the other side. Malformed input throws here, before any key is stored.
        val peer = KeyFactory.getInstance("EC").generatePublic(X509EncodedKeySpec(unb64(peerPublic)))
        val ka = KeyAgreement.getInstance("ECDH").apply { init(pair.private); doPhase(peer, true) }
        val sha = MessageDigest.getInstance("SHA-256")
        val label = "TeamTalkGo-PM-v1".toByteArray()
        // SHA-256 over the shared secret plus the label yields exactly 32 bytes, an AES-256 key.
        // Both sides get the same value because ECDH agreement is symmetric.
        keys[userId] = SecretKeySpec(sha.digest(ka.generateSecret() + label), "AES")
        // A received hello returns true so the caller replies with an ack. A received ack returns
        // false, so the exchange ends instead of looping.
        return !isAck
    }

    /** Cifra [text] partiéndolo en trozos de <= CHUNK_BYTES bytes. Devuelve el cuerpo de cada trozo, en orden. */
    fun encrypt(userId: Int, text: String): List<String> {
        // Without a key the result is an empty list, never plaintext, so callers must treat empty
        // as "cannot send encrypted".
        val key = keys[userId] ?: return emptyList()
        val out = ArrayList<String>()
        val chunks = splitUtf8(text, CHUNK_BYTES)
        for ((i, chunk) in chunks.withIndex()) {
            // A fresh random 12-byte IV for every chunk, because GCM must not reuse an IV under
            // the same key.
            val iv = ByteArray(12).also { rnd.nextBytes(it) }
            val c = Cipher.getInstance("AES/GCM/NoPadding")
            c.init(Cipher.ENCRYPT_MODE, key, GCMParameterSpec(128, iv))
            val cipherbytes = c.doFinal(chunk.toByteArray())
            // Example: three chunks get the flags 1, 1, 0, so the receiver knows the last one has
            // arrived.
            val more = if (i < chunks.size - 1) "1" else "0"
            out.add("$TAG\r\nmsg\r\n$more\r\n${b64(iv)}\r\n${b64(cipherbytes)}")
        }
        return out
    }

    /** Descifra una carga `msg`. Null si falla (no cifrado / clave incorrecta). */
    fun decrypt(userId: Int, ivB64: String, ctB64: String): String? {
        val key = keys[userId] ?: return null
        return try {
            val c = Cipher.getInstance("AES/GCM/NoPadding")
            c.init(Cipher.DECRYPT_MODE, key, GCMParameterSpec(128, unb64(ivB64)))
            // doFinal checks the 128-bit tag, so a wrong key or altered data throws and ends up as
            // null.
            String(c.doFinal(unb64(ctB64)))
        } catch (e: Exception) { null }
    }

    private fun splitUtf8(s: String, maxBytes: Int): List<String> {
        val bytes = s.toByteArray()
        if (bytes.size <= maxBytes) return listOf(s)
        val out = ArrayList<String>(); val cur = StringBuilder(); var size = 0; var i = 0
        while (i < s.length) {
            val cp = s.codePointAt(i); val ch = String(Character.toChars(cp))
            val sz = ch.toByteArray().size
            // Cuts only between code points, so surrogate pairs stay intact. Example: with 280
            // bytes and only two-byte characters such as "ñ", each chunk holds 140 characters.
            if (size + sz > maxBytes) { out.add(cur.toString()); cur.setLength(0); size = 0 }
            cur.append(ch); size += sz; i += Character.charCount(cp)
        }
        if (cur.isNotEmpty()) out.add(cur.toString())
        return out
    }
}
