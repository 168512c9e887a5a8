/*
 * Pins the output of PhoneNumberNormalizer.normalize. Valid input yields a normalized string.
 * Invalid input yields no number, isValid false and the one shared error message.
 */
package fr.dorvoza.app.core.contacts

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test

class PhoneNumberNormalizerTest {

    @Test
    fun frenchNumbersBecomeInternational() {
        assertEquals("+33612345678", PhoneNumberNormalizer.normalize("06 12-34.56.78").normalized)
        // Nine digits without the leading zero are read as a French mobile and get +33 as well.
        // Spaces, dashes, dots and brackets are dropped in every accepted case.
        assertEquals("+33612345678", PhoneNumberNormalizer.normalize("612345678").normalized)
        assertEquals("+442071234567", PhoneNumberNormalizer.normalize("+44 (20) 7123 4567").normalized)
        // A plausible number of another form keeps its cleaned national form.
        assertEquals("12345678", PhoneNumberNormalizer.normalize("1234 5678").normalized)
    }

    @Test
    fun implausibleInputIsRefusedWithTheSharedMessage() {
        // Refused cases: empty input, letters, a slash separator, seven digits, and sixteen digits
        // after the plus.
        for (raw in listOf("", "06 12 AB 56 78", "0612/345678", "1234567", "+1234567890123456")) {
            val result = PhoneNumberNormalizer.normalize(raw)
            assertFalse(raw, result.isValid)
            assertNull(raw, result.normalized)
            assertEquals(raw, PhoneNumberNormalizer.INVALID_MESSAGE, result.errorMessage)
        }
    }
}
