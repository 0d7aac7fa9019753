/*
 * Turns one recognized utterance into text plus command flags, and appends that text onto a note
 * body. parse lowercases the input, removes trailing commands, replaces spoken punctuation with
 * marks, tightens the spacing and capitalizes "i". join then adds the result to existing text,
 * choosing whether to insert a space and whether to capitalize.
 */
package space.solderel.scribe

/** Voice commands, dictated meaning, and punctuation. All spellings are lowercase. */
object Speech {

    /**
     * The text has the command words removed; each flag records one command that was found at the
     * end.
     */
    class Parsed(val text: String, val end: Boolean, val cancel: Boolean, val scratch: Boolean)

    // Spoken phrase -> mark.
    private val punct = listOf(
        "question mark" to "?",
        "exclamation point" to "!",
        "exclamation mark" to "!",
        "new paragraph" to "\n\n",
        "new line" to "\n",
        "open quote" to "\"",
        "close quote" to "\"",
        "period" to ".",
        "comma" to ",",
        "colon" to ":",
        "semicolon" to ";"
    )

    private val enders = listOf("end note", "stop note", "save note", "finish note")
    private val cancels = listOf("cancel note", "discard note", "delete note")

    /** Parse one recognized utterance. */
    fun parse(raw: String): Parsed {
        var t = raw.trim().lowercase()

        var end = false
        var cancel = false
        var scratch = false

        // Commands are only recognised at the end of an utterance.
        for (c in cancels) if (t.endsWith(c)) {
            cancel = true; t = t.removeSuffix(c).trim()
        }
        for (e in enders) if (t.endsWith(e)) {
            end = true; t = t.removeSuffix(e).trim()
        }
        if (t.endsWith("scratch that")) {
            scratch = true; t = t.removeSuffix("scratch that").trim()
        }

        // Replace spoken punctuation tokens. The \u0001 markers keep marks and
        // line breaks from being trimmed and let the spaces around them be removed.
        for ((spoken, mark) in punct) {
            // The word boundaries stop "colon" from matching inside "semicolon". Two-word phrases
            // come first in the list, so "new paragraph" is replaced before "new line". Example:
            // "buy milk period" becomes "buy milk.".
            val rx = Regex("""\b${Regex.escape(spoken)}\b""")
            t = t.replace(rx, " \u0001$mark\u0001 ")
        }
        // Collapse spaces (keeping line breaks), then drop the spaces around the markers.
        t = t.replace(Regex("""[^\S\n]+"""), " ").trim()
        t = t.replace(" \u0001", "\u0001")
        t = t.replace("\u0001 ", "\u0001")
        t = t.replace("\u0001", "")

        // Capitalize standalone i, and apostrophes like i'm and i'll.
        t = t.replace(Regex("""\bi\b"""), "I")
        t = t.replace(Regex("""\bi'm\b"""), "I'm")
        t = t.replace(Regex("""\bi'll\b"""), "I'll")
        t = t.replace(Regex("""\bi've\b"""), "I've")
        t = t.replace(Regex("""\bi'd\b"""), "I'd")

        return Parsed(t, end, cancel, scratch)
    }

    /** Join an utterance onto existing body text without weird spacing. */
    fun join(existing: String, seg: String): String {
        if (seg.isEmpty()) return existing
        // Punctuation and breaks should not get a leading space.
        val noSpaceBefore = seg[0] in ".,?!:;" || existing.isEmpty() || existing.endsWith("\n")
        val sep = if (existing.isEmpty() || noSpaceBefore || seg.startsWith("\n")) "" else " "
        // Capitalize the start if the sentence just ended.
        var s = seg
        val prev = existing.trimEnd(' ')
        // Example: join("Hello.", "how are you") gives "Hello. How are you". Only trailing spaces
        // are trimmed, so a trailing newline still counts as a sentence end.
        if (prev.isEmpty() || prev.endsWith(".") || prev.endsWith("?") ||
            prev.endsWith("!") || prev.endsWith("\n")
        ) {
            if (s.isNotEmpty() && s[0].isLetter()) s = s[0].uppercaseChar() + s.substring(1)
        }
        return existing + sep + s
    }
}
