/*
 * Checks the rules under the app's jobs, under Robolectric. Speech.parse turns a spoken phrase
 * into text plus end, cancel and scratch flags. Speech.join adds a fragment to text that is
 * already there. Prefs cleans the wake phrase and bounds the silence setting, and Store orders
 * notes by last update. The store test points Store.init at a temporary files folder and then
 * back, which shows that init reads notes from the given context's files folder.
 */
package space.solderel.scribe

import android.content.ContextWrapper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.nio.file.Files

/** The rules the jobs rest on: speech parsing and joining, settings, and the note store. */
@RunWith(RobolectricTestRunner::class)
class RulesTest : Screens() {

    @Test fun parseFindsCommandsAtTheEndOnly() {
        // The command phrase is removed and the remaining text comes back in lower case.
        with(Speech.parse("Call mom END NOTE")) { assertEquals("call mom", text); assertTrue(end); assertFalse(cancel || scratch) }
        with(Speech.parse("buy milk discard note")) { assertTrue(cancel); assertFalse(end) }
        with(Speech.parse("buy milk scratch that")) { assertEquals("buy milk", text); assertTrue(scratch) }
        // "stop note" that is not at the end of the phrase is no command, so the whole text is
        // kept.
        with(Speech.parse("stop note when done")) { assertFalse(end); assertEquals("stop note when done", text) }
    }

    @Test fun parseTurnsSpokenPunctuationIntoMarks() {
        assertEquals("buy milk.", Speech.parse("buy milk period").text)
        // "new paragraph" becomes two newlines and "new line" one, and the spaces around them are
        // dropped.
        assertEquals("one\n\ntwo\nthree", Speech.parse("one new paragraph two new line three").text)
        assertEquals("items;", Speech.parse("items semicolon").text)
        assertEquals("why?", Speech.parse("why question mark").text)
        // "i" and "i'm" are capitalised, while the other words stay in lower case.
        assertEquals("I think I'm late", Speech.parse("i think i'm late").text)
    }

    @Test fun joinSpacesAndCapitalizes() {
        assertEquals("Hello", Speech.join("", "hello"))
        assertEquals("Hello there", Speech.join("Hello", "there"))
        // A punctuation fragment is attached with no space before it.
        assertEquals("Hello.", Speech.join("Hello", "."))
        assertEquals("Hello. How are you", Speech.join("Hello.", "how are you"))
        // After a paragraph break the next word gets no space but is capitalised.
        assertEquals("One\n\nTwo", Speech.join(Speech.join("One", "\n\n"), "two"))
        assertEquals("One", Speech.join("One", ""))
    }

    @Test fun prefsCleanTheWakePhraseAndBoundSilence() {
        assertEquals("Hey Dumby, take a note", Prefs.wakeShown(app))
        Prefs.setWake(app, " Hello Computer ")
        assertEquals("hello computer", Prefs.wakeShown(app))
        Prefs.setWake(app, "   ")
        // A blank phrase falls back to the stored default, which differs in spelling from the
        // shown one.
        assertEquals("hey dummy take a note", Prefs.wake(app))
        Prefs.setWake(app, "HEY DUMMY TAKE A NOTE")
        assertEquals("Hey Dumby, take a note", Prefs.wakeShown(app))
        Prefs.setSilence(app, 45)
        // Silence is clamped: 45 gives 30 here, and 0 gives 2 below.
        assertEquals(30, Prefs.silence(app))
        Prefs.setSilence(app, 0)
        assertEquals(2, Prefs.silence(app))
    }

    @Test fun storeKeepsNotesNewestFirstAcrossRestarts() {
        Store.init(app)
        val a = Store.create()
        // These pauses make the timestamps differ, so the order is decided by time and not by a
        // tie.
        Thread.sleep(2)
        val b = Store.create()
        assertEquals(listOf(b.id, a.id), Store.all().map { it.id })
        Thread.sleep(2)
        Store.setText(a.id, "edited")
        assertTrue(Store.get(a.id)!!.updated > a.updated)
        // The edit moves a ahead of b.
        assertEquals(listOf(a.id, b.id), Store.all().map { it.id })
        Store.delete(b.id)
        assertNull(Store.get(b.id))

        // Another files folder, then this one again: what is read back is what was written.
        val saved = Store.all()
        val other = Files.createTempDirectory("other").toFile()
        Store.init(object : ContextWrapper(app) {
            // The wrapper returns itself, so a lookup through applicationContext still reaches the
            // temporary folder.
            override fun getApplicationContext() = this
            override fun getFilesDir() = other
        })
        assertEquals(listOf<Note>(), Store.all())
        Store.init(app)
        assertEquals(saved, Store.all())
    }
}
