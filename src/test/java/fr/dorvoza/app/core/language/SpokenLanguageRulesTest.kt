/*
 * Covers three parsers of spoken French: phone numbers inside a call command, polite prefixes and
 * fillers, and family relations such as "mon fils" matched to favorites. Each test checks accepted
 * forms and also inputs that must yield null or NoMatch.
 */
package fr.dorvoza.app.core.language

import fr.dorvoza.app.core.profile.ContactRelationship
import fr.dorvoza.app.core.profile.RelationType
import fr.dorvoza.app.domain.model.FavoriteContact
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class SpokenLanguageRulesTest {

    @Test
    fun spokenPhoneNumbersInDigitsOrWords() {
        // Digit groups are joined and put in +33 form, and lastFour keeps the last four digits of
        // the number.
        val digits = SpokenPhoneNumberParser.parseCallCommand("Appelle le 06 12 34 56 78")!!
        assertEquals("+33612345678", digits.normalized)
        assertEquals("5678", digits.lastFour)
        // Number words are read group by group: zéro six, douze, trente-trois, quarante-huit,
        // vingt-cinq give 06 12 33 48 25.
        val words = SpokenPhoneNumberParser.parseCallCommand("appelle zéro six, douze, trente-trois, quarante-huit, vingt-cinq")
        assertEquals("+33612334825", words?.normalized)
        // Compound forms count as one pair: soixante-dix-sept is 77 and quatre-vingt-douze is 92.
        // "fais un appel au" is accepted as a call phrase just like "appelle".
        val pairs = SpokenPhoneNumberParser.parseCallCommand("fais un appel au zéro six, douze, trente-quatre, soixante-dix-sept, quatre-vingt-douze")
        assertEquals("+33612347792", pairs?.normalized)
        // Four digits are too few for a number, and eight digits without a call verb do not make a
        // call command.
        assertNull(SpokenPhoneNumberParser.parseCallCommand("appelle le 12 34"))
        assertNull(SpokenPhoneNumberParser.parseCallCommand("j'ai 12345678 euros"))
        // The last four digits are spoken as two pairs.
        assertEquals("56 78", SpokenPhoneNumberParser.lastFourSpoken("5678"))
    }

    @Test
    fun politePrefixesAndFillersAreStripped() {
        assertEquals("appelle marie", PhraseNormalizer.strip("Dis-moi, est-ce que tu peux euh appelle Marie"))
    }

    @Test
    fun relationResolvesExactFormsOnly() {
        val paul = FavoriteContact(id = "p", displayName = "Paul", phoneNumber = "0611111111", voiceAliases = emptyList(), priority = 2)
        val luc = FavoriteContact(id = "l", displayName = "Luc", phoneNumber = "0622222222", voiceAliases = emptyList(), priority = 1)
        val sons = listOf(
            ContactRelationship(id = "r1", contactId = "p", relationType = RelationType.SON),
            ContactRelationship(id = "r2", contactId = "l", relationType = RelationType.SON),
        )
        // With one son relation, only Paul matches. With two, both come back in ascending
        // priority, Luc (1) before Paul (2), and the capital M makes no difference.
        val single = RelationResolver.resolve("mon fils", sons.take(1), listOf(paul, luc))
        assertEquals(paul, (single as RelationMatchResult.SingleMatch).contact)
        val ambiguous = RelationResolver.resolve("Mon fils", sons, listOf(paul, luc))
        assertEquals(listOf(luc, paul), (ambiguous as RelationMatchResult.Ambiguous).candidates)
        // An extra word after the relation gives NoMatch, so only the exact form resolves.
        assertTrue(RelationResolver.resolve("mon fils aîné", sons, listOf(paul, luc)) is RelationMatchResult.NoMatch)
    }
}
