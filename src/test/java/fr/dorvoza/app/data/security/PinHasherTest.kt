package fr.dorvoza.app.data.security

import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class PinHasherTest {

    @Test
    fun rightPinAcceptedWrongOneRefused() {
        val salt = PinHasher.generateSalt()
        val hash = PinHasher.hash("4821", salt)

        assertTrue(PinHasher.verify("4821", salt, hash))
        assertFalse(PinHasher.verify("4822", salt, hash))
        assertNotEquals(hash, PinHasher.hash("4821", PinHasher.generateSalt()))
    }
}
