package fr.dorvoza.app.data.security

import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64

/** Empreinte salée (SHA-256) du code PIN aidant ; le code lui-même n'est jamais stocké. */
object PinHasher {

    fun generateSalt(): String =
        Base64.getEncoder().encodeToString(ByteArray(16).also { SecureRandom().nextBytes(it) })

    fun hash(pin: String, salt: String): String {
        val digest = MessageDigest.getInstance("SHA-256")
        digest.update(Base64.getDecoder().decode(salt))
        return Base64.getEncoder().encodeToString(digest.digest(pin.toByteArray(Charsets.UTF_8)))
    }

    /** Comparaison en temps constant, pour ne rien révéler du code par la durée. */
    fun verify(pin: String, salt: String, expectedHash: String): Boolean =
        MessageDigest.isEqual(hash(pin, salt).toByteArray(), expectedHash.toByteArray())
}
