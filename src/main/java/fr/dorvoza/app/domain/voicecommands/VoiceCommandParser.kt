package fr.dorvoza.app.domain.voicecommands

import fr.dorvoza.app.domain.model.CallChannel

/**
 * Interprète le texte reconnu par la reconnaissance vocale et le traduit
 * en un [VoiceCommand] exploitable par l'application.
 *
 * Principes de conception :
 *  - tolérant aux accents et aux majuscules/minuscules,
 *  - tolérant aux erreurs de reconnaissance courantes (mots phonétiquement
 *    proches, quelques lettres de différence),
 *  - n'utilise que des phrases COURTES,
 *  - les commandes d'action (aide, contacts…) sont testées AVANT l'extraction
 *    d'un nom de contact pour éviter les conflits ("appelle à l'aide" doit
 *    déclencher l'aide et non tenter d'appeler "l'aide").
 *
 * L'ordre des blocs ci-dessous EST significatif.
 */
class VoiceCommandParser(

    /**
     * Synonymes additionnels. Ils sont AJOUTÉS aux synonymes intégrés
     * ci-dessous, jamais en remplacement, pour que l'application continue de
     * reconnaître les formulations de base.
     */
    private val extraSynonyms: Map<VoiceCommand, List<String>> = emptyMap()
) {

    // Préfixes triés du plus long au plus court : "appelle a" doit primer
    // sur "appelle".
    private val callPrefixes = listOf(
        "appelle a", "appelle", "appele a", "appele",
        "telephone a", "telephone", "telephoner a", "telephoner",
        "compose le numero de", "j aimerais appeler", "je veux appeler"
    ).sortedByDescending { it.length }

    /**
     * Sorted like the call prefixes, so that "cherche un contact" is tried before "cherche".
     */
    private val searchPrefixes = listOf(
        "cherche un contact", "cherche", "recherche",
        "je cherche", "trouve"
    ).sortedByDescending { it.length }

    /**
     * The suffixes are matched at the end of the phrase that follows the call prefix. The channel
     * order in this map decides which one is tested first.
     */
    private val channelSuffixes = mapOf(
        CallChannel.PHONE to listOf(
            "par telephone", "au telephone", "en appel telephonique",
            "sur le reseau", "par le reseau", "en appel normal", "par appel normal"
        ),
        CallChannel.WHATSAPP to listOf(
            "par whatsapp", "sur whatsapp", "avec whatsapp", "via whatsapp"
        )
    )

    /**
     * Définition EXPLICITE de l'ordre dans lequel les commandes d'action sont
     * testées contre une phrase reconnue : la première qui correspond
     * l'emporte. L'aide est testée en premier, afin qu'aucune autre commande
     * ne puisse la couper.
     */
    private val fixedCommandOrder = listOf(
        VoiceCommand.HelpMe,
        VoiceCommand.RepeatContact,
        VoiceCommand.QuitContacts,
        VoiceCommand.OpenContacts,
        VoiceCommand.MyFavorites,
        VoiceCommand.NextContact,
        VoiceCommand.PreviousContact,
        VoiceCommand.LearnToUse,
        VoiceCommand.WhatCanISay,
        VoiceCommand.BatteryLevel,
        VoiceCommand.NetworkStatus,
        VoiceCommand.GoHome,
        VoiceCommand.MuteMicrophone,
        // Reject comes before Answer: "ne reponds pas" holds the answer word "reponds".
        VoiceCommand.Reject,
        VoiceCommand.Answer,
        VoiceCommand.HangUp,
        VoiceCommand.Redial,
        VoiceCommand.WhoCalled,
        VoiceCommand.SpeakerOff,
        VoiceCommand.SpeakerOn,
        VoiceCommand.WhatTime,
        VoiceCommand.WhatDay,
        VoiceCommand.Repeat,
        VoiceCommand.Cancel,
        VoiceCommand.Confirm,
        VoiceCommand.GoBack
    )

    /**
     * Chaque entrée liste plusieurs formulations courtes et naturelles. La
     * comparaison exacte est testée d'abord, puis une comparaison "contient"
     * pour gérer les phrases éventuellement plus longues.
     */
    private val defaultSynonyms: Map<VoiceCommand, List<String>> = mapOf(
        // Aide : phrases volontairement variées.
        VoiceCommand.HelpMe to listOf(
            "aide moi", "aide", "appelle a l aide", "appel a l aide",
            "au secours", "j ai besoin d aide", "besoin d aide"
        ),

        // Décrochage : verbes simples.
        VoiceCommand.Answer to listOf("decroche", "decrocher", "reponds", "repond", "je reponds", "repondre"),

        // Refus : expressions distinctes de "raccroche".
        VoiceCommand.Reject to listOf("refuse", "refuser", "je refuse", "ne reponds pas"),

        VoiceCommand.HangUp to listOf("raccroche", "raccrocher", "termine l appel", "coupe l appel"),

        VoiceCommand.Redial to listOf(
            "rappelle", "rappeler", "rappelle le dernier numero",
            "rappelle le dernier appel", "recompose le dernier numero"
        ),

        VoiceCommand.WhoCalled to listOf(
            "qui m a appele", "qui a appele", "qui vient d appeler", "qui appelait"
        ),

        VoiceCommand.SpeakerOff to listOf(
            "coupe le haut parleur", "desactive le haut parleur", "eteins le haut parleur",
            "arrete le haut parleur", "stoppe le haut parleur"
        ),

        VoiceCommand.SpeakerOn to listOf(
            "active le haut parleur", "allume le haut parleur", "mets le haut parleur",
            "mets le haut parleur en marche", "haut parleur"
        ),

        VoiceCommand.MuteMicrophone to listOf(
            "coupe le micro", "coupe ton micro", "desactive le micro", "eteins le micro"
        ),

        VoiceCommand.WhatTime to listOf(
            "quelle heure est il", "quelle heure il est", "donne moi l heure"
        ),

        VoiceCommand.WhatDay to listOf(
            "quel jour sommes nous", "quel jour est on", "quel jour on est", "on est quel jour"
        ),

        // Répéter : phrases courtes.
        VoiceCommand.Repeat to listOf(
            "repete", "repeter", "peux tu repeter", "redis le", "redis moi"
        ),

        VoiceCommand.Cancel to listOf(
            "annule", "annuler", "laisse tomber", "stop", "arrete"
        ),

        VoiceCommand.Confirm to listOf(
            "oui", "confirme", "confirmer", "d accord", "vas y", "c est ca"
        ),

        VoiceCommand.OpenContacts to listOf(
            "ouvre mes contacts", "ouvre les contacts", "lis mes contacts", "montre mes contacts"
        ),

        VoiceCommand.MyFavorites to listOf(
            "mes favoris", "mes contacts favoris", "montre mes favoris"
        ),

        VoiceCommand.NextContact to listOf("contact suivant", "suivant", "prochain contact"),

        VoiceCommand.PreviousContact to listOf(
            "contact precedent", "precedent", "contact d avant"
        ),

        VoiceCommand.RepeatContact to listOf(
            "repete le contact", "redis le contact", "repete ce contact"
        ),

        VoiceCommand.QuitContacts to listOf(
            "quitte les contacts", "sors des contacts", "ferme les contacts"
        ),

        VoiceCommand.GoBack to listOf("retour", "reviens en arriere", "reviens"),

        VoiceCommand.GoHome to listOf(
            "reviens a l accueil", "retourne a l accueil", "va a l accueil", "ecran d accueil"
        ),

        VoiceCommand.WhatCanISay to listOf(
            "que puis je dire", "qu est ce que je peux dire", "quelles commandes"
        ),

        VoiceCommand.LearnToUse to listOf(
            "apprends moi a utiliser le telephone", "apprends moi", "mode entrainement", "j apprends"
        ),

        VoiceCommand.BatteryLevel to listOf(
            "quel est le niveau de batterie", "niveau de batterie",
            "il reste combien de batterie", "combien de batterie"
        ),

        VoiceCommand.NetworkStatus to listOf(
            "ai je du reseau", "y a t il du reseau", "j ai du reseau", "est ce que j ai du reseau"
        )
    )

    /**
     * Synonymes effectivement utilisés : les synonymes intégrés de base PLUS
     * les synonymes additionnels. Ces derniers sont normalisés pour pouvoir
     * être comparés aux phrases normalisées reçues.
     */
    private fun synonymsFor(command: VoiceCommand): List<String> {
        val defaults = defaultSynonyms[command].orEmpty()
        // The extra synonyms are normalized on every call. The built-in synonyms are used as is,
        // so they must already be written in normalized form (no accents, apostrophes replaced by
        // spaces).
        val extras = extraSynonyms[command].orEmpty().map { TextNormalizer.normalize(it) }
        // Concatenation keeps the built-in phrases: an extra synonym can never hide a base
        // formulation.
        return defaults + extras
    }

    /** Analyse une phrase brute et retourne la commande correspondante. */
    fun parse(rawText: String): VoiceCommand {
        // Every comparison below runs on the normalized form. The raw text is kept only so that
        // Unknown can report what was actually heard.
        val normalized = TextNormalizer.normalize(rawText)
        // An empty or blank input never reaches the action commands, so neither an exact match nor
        // a fuzzy match can apply to an empty phrase.
        if (normalized.isBlank()) return VoiceCommand.Unknown(rawText)

        /*
         * 1) Tester d'abord les commandes d'action simples, dans l'ordre
         *    explicitement défini par [fixedCommandOrder]. L'aide passe en
         *    premier, avant toute extraction de nom de contact.
         */
        fixedCommandOrder.forEach { command ->
            if (matchesAny(normalized, synonymsFor(command))) return command
        }

        /*
         * 2) Ensuite seulement : recherche d'un contact, puis extraction d'un
         *    nom après un préfixe d'appel, avec un éventuel canal en suffixe.
         */
        extractSearchQuery(normalized)?.let { return VoiceCommand.SearchContact(it) }
        // The search is tried before the call: "cherche paul" gives SearchContact("paul"). No call
        // prefix starts with a search prefix, so the two do not compete on the same phrase.
        extractCallTarget(normalized)?.let { spokenName ->
            val (name, channel) = extractChannelSuffix(spokenName)
            // A blank name arises when only a channel follows the prefix. For example, "appelle
            // par whatsapp" gives the target "par whatsapp", which equals a suffix and yields "".
            // That phrase then ends as Unknown rather than as a call with no name.
            if (name.isNotBlank()) return VoiceCommand.CallContact(name, channel)
        }

        // Unknown carries the raw text, not the normalized text.
        return VoiceCommand.Unknown(rawText)
    }

    /**
     * Extrait directement un nom de contact d'un texte entendu, même si aucun
     * préfixe d'appel ("appelle", "téléphone"…) n'est prononcé.
     *
     * Retourne le texte normalisé entier si aucun préfixe d'appel n'est suivi d'un nom.
     */
    fun parseContactName(rawText: String): String {
        val normalized = TextNormalizer.normalize(rawText)
        // Without a call prefix, the whole normalized phrase is treated as the name. "maman" gives
        // "maman", and "appelle maman" also gives "maman".
        return extractCallTarget(normalized) ?: normalized
    }

    /**
     * Cherche un canal de contact seulement s'il est réellement prononcé après
     * le nom. Si aucun canal n'est explicite, le canal retourné est null.
     */
    fun parseContactNameWithChannel(rawText: String): Pair<String, CallChannel?> {
        val spokenName = parseContactName(rawText)
        // The channel is null unless a known suffix closes the phrase. For example, "appelle paul
        // sur whatsapp" gives ("paul", WHATSAPP), and "paul" gives ("paul", null).
        return extractChannelSuffix(spokenName)
    }

    fun parseChannelReply(rawText: String): CallChannel? {
        val normalized = TextNormalizer.normalize(rawText)
        val phoneTriggers = listOf(
            "telephone", "reseau", "appel normal", "ligne normale", "appel telephonique", "numero normal"
        )
        val whatsappTriggers = listOf("whatsapp", "watsap", "whats app")

        // Telephone triggers are tested first. A reply that contains both "reseau" and "whatsapp"
        // therefore gives PHONE.
        return when {
            // The exact match is tested before containsPhrase, which also finds the trigger inside
            // a longer reply such as "par le reseau".
            phoneTriggers.any { normalized == it || TextNormalizer.containsPhrase(normalized, it) } -> CallChannel.PHONE
            whatsappTriggers.any { normalized == it || TextNormalizer.containsPhrase(normalized, it) } -> CallChannel.WHATSAPP
            else -> null
        }
    }

    private fun extractChannelSuffix(name: String): Pair<String, CallChannel?> {
        // mapOf keeps insertion order, so the PHONE suffixes are tried before the WHATSAPP
        // suffixes.
        channelSuffixes.forEach { (channel, suffixes) ->
            suffixes.sortedByDescending { it.length }.forEach { suffix ->
                if (name.endsWith(" $suffix")) {
                    // The leading space in the suffix means that only a whole word group is
                    // removed. "paul par whatsapp" gives "paul", but a name glued to the suffix is
                    // not split.
                    val stripped = name.removeSuffix(" $suffix").trim()
                    if (stripped.isNotBlank()) return stripped to channel
                }
                // A phrase made only of the suffix returns an empty name. Callers must treat "" as
                // "no name".
                if (name == suffix) return "" to channel
            }
        }
        // With no suffix found, the name is returned unchanged and the channel stays null.
        return name to null
    }

    // ------------------------------------------------------------------
    // Extraction d'un nom de contact après un préfixe d'appel
    // ------------------------------------------------------------------
    // Les préfixes sont triés du plus long au plus court : cela évite qu'un
    // préfixe court ("appelle") laisse une partie d'une expression plus
    // longue ("appelle a") dans le nom extrait.

    private fun extractSearchQuery(normalized: String): String? {
        // Thanks to the sort by descending length, "cherche un contact paul" gives "paul" and not
        // "un contact paul".
        for (prefix in searchPrefixes) {
            // A bare search prefix stops the whole loop and returns null, without trying the
            // shorter prefixes.
            if (normalized == prefix) return null
            if (normalized.startsWith("$prefix ")) {
                // removePrefix leaves the separating space; trim removes it along with any
                // trailing spaces.
                val query = normalized.removePrefix(prefix).trim()
                if (query.isNotBlank()) return query
            }
        }
        return null
    }

    /**
     * The first matching prefix wins. Because the list is sorted, "telephone a paul" gives "paul"
     * and not "a paul".
     */
    private fun extractCallTarget(normalized: String): String? {
        for (prefix in callPrefixes) {
            // "appelle" seul, sans nom de contact : rien à extraire.
            if (normalized == prefix) return null
            // Le préfixe doit être immédiatement suivi d'un espace : cela évite
            // de couper au milieu d'un autre mot (par exemple "appelle" dans
            // "appelles tu").
            if (normalized.startsWith("$prefix ")) {
                // For example, "je veux appeler mamie" gives "mamie". Any channel suffix is still
                // part of the name at this point and is handled by extractChannelSuffix.
                val name = normalized.removePrefix(prefix).trim()
                if (name.isNotBlank()) return name
            }
        }
        // Null means no usable call prefix was found. parseContactName then falls back to the
        // whole phrase.
        return null
    }

    private fun matchesAny(normalized: String, triggers: List<String>): Boolean {
        // The result depends only on whether some trigger matches, so the order of synonyms within
        // a list does not matter. Only the order of the commands does.
        return triggers.any { trigger ->
            // Normalisation défensive du déclencheur : sans effet sur un
            // synonyme déjà normalisé.
            val normalizedTrigger = if (trigger == TextNormalizer.normalize(trigger)) trigger else TextNormalizer.normalize(trigger)
            // The three tests go from the strictest to the loosest. Exact equality and
            // containsPhrase apply to phrases of any length. containsPhrase is why "appelle a l
            // aide" hits HelpMe before any name is extracted, which makes the order of
            // fixedCommandOrder decisive.
            normalized == normalizedTrigger ||
                TextNormalizer.containsPhrase(normalized, normalizedTrigger) ||
                // Tolérance aux approximations : seules les phrases de trois
                // mots au plus sont rapprochées.
                (normalized.split(" ").size <= 3 && TextNormalizer.fuzzyEquals(normalized, normalizedTrigger))
        }
    }
}
