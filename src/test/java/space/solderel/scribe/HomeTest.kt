package space.solderel.scribe

import android.app.AlertDialog
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.provider.Settings
import android.view.View
import android.widget.CheckBox
import android.widget.ListView
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

/** The home screen, the note editor and the settings, as a person uses them. */
@RunWith(RobolectricTestRunner::class)
class HomeTest : Screens() {

    private fun answer(button: Int) {
        (ShadowAlertDialog.getLatestDialog() as AlertDialog).getButton(button).performClick()
        idle()
    }

    @Test fun homeShowsBarStatusHintButtonsAndNotes() {
        val home = launch().get()
        val shown = texts(home)
        println("Home screen: " + shown.joinToString(" | "))
        for (t in listOf("Hey Dumby", "Settings", "Not listening", "Start listening", "New note",
                "No notes yet. Start listening and say your wake phrase, or tap New note."))
            assertTrue(t, t in shown)
        assertTrue(shown.any { it.contains("waits for “Hey Dumby, take a note”") })

        val n = Store.create()
        Store.setText(n.id, "  ")
        val again = launch().get()
        assertEquals(listOf(listOf("(empty note)", Ui.fmtDate(Store.get(n.id)!!.updated))), rows(again))
        assertEquals(View.GONE, view(again, "No notes yet. Start listening and say your wake phrase, or tap New note.").visibility)
    }

    @Test fun newNoteIsTypedSavedOnBackAndHeadsTheList() {
        Store.init(app)
        Store.setText(Store.create().id, "Older")
        val main = launch()
        click(main.get(), "New note")
        val editor = follow(main.get(), NoteActivity::class.java)
        val edit = edits(editor.get()).single()
        assertEquals("", edit.text.toString())
        edit.setText("Buy milk")
        click(editor.get(), "Back")
        assertTrue(editor.get().isFinishing)
        editor.pause()
        main.pause().resume()
        assertEquals(listOf("Buy milk", "Older"), rows(main.get()).map { it[0] })
    }

    @Test fun tappedNoteOpensSavesEditsAndFollowsChanges() {
        Store.init(app)
        val id = Store.create().id
        Store.setText(id, "First draft")
        val main = launch()
        val list = list(main.get())
        list.performItemClick(list, 0, 0)
        val editor = follow(main.get(), NoteActivity::class.java)
        val edit = edits(editor.get()).single()
        assertEquals("First draft", edit.text.toString())

        Bus.activeNoteId = id
        Store.setText(id, "First draft, dictated on")
        Bus.changed()
        assertEquals("First draft, dictated on", edit.text.toString())
        edit.append(" typed")
        Store.setText(id, "First draft, dictated on. More")
        Bus.changed()
        assertEquals("First draft, dictated on typed. More", edit.text.toString())
        Bus.activeNoteId = null

        edit.setText("Second draft")
        editor.pause()
        assertEquals("Second draft", Store.get(id)!!.text)
    }

    @Test fun deleteAsksFirstFromTheListAndTheEditor() {
        Store.init(app)
        val kept = Store.create().id
        val main = launch()
        val list = list(main.get())
        fun longPress() = list.onItemLongClickListener.onItemLongClick(list, list, 0, 0)
        longPress()
        answer(AlertDialog.BUTTON_NEGATIVE)
        assertEquals(1, rows(main.get()).size)
        longPress()
        answer(AlertDialog.BUTTON_POSITIVE)
        assertNull(Store.get(kept))
        assertEquals(0, rows(main.get()).size)

        val id = Store.create().id
        val editor = org.robolectric.Robolectric.buildActivity(NoteActivity::class.java,
            Intent(app, NoteActivity::class.java).putExtra("id", id)).setup()
        click(editor.get(), "Delete")
        answer(AlertDialog.BUTTON_POSITIVE)
        editor.pause()
        assertNull(Store.get(id))
        assertTrue(editor.get().isFinishing)
    }

    @Test fun copyAndShareTheNote() {
        Store.init(app)
        val id = Store.create().id
        Store.setText(id, "Line one\nLine two")
        val main = launch()
        list(main.get()).performItemClick(list(main.get()), 0, 0)
        val editor = follow(main.get(), NoteActivity::class.java).get()
        click(editor, "Copy")
        val clip = (app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!
        assertEquals("Line one\nLine two", clip.getItemAt(0).text)
        assertEquals("Copied", ShadowToast.getTextOfLatestToast())

        click(editor, "Share")
        val send = sent(editor)
        assertEquals(Intent.ACTION_SEND, send.action)
        assertEquals("text/plain", send.type)
        assertEquals("Line one\nLine two", send.getStringExtra(Intent.EXTRA_TEXT))
    }

    @Test fun settingsShowSaveCleanAndDiscard() {
        Prefs.setSilence(app, 9)
        Prefs.setBeep(app, false)
        val main = launch()
        click(main.get(), "Settings")
        var settings = follow(main.get(), SettingsActivity::class.java).get()
        var (wake, silence) = edits(settings)
        assertEquals("hey dummy take a note", wake.text.toString())
        assertEquals("9", silence.text.toString())
        fun box(s: SettingsActivity, t: String) = view(s, t) as CheckBox
        assertFalse(box(settings, "Beep when a note starts and ends").isChecked)

        // A phrase with nothing left after cleaning saves nothing and keeps the screen open.
        wake.setText("!!! 42")
        silence.setText("12")
        click(settings, "Save")
        assertEquals("Enter a wake phrase", ShadowToast.getTextOfLatestToast())
        assertFalse(settings.isFinishing)
        assertEquals(9, Prefs.silence(app))

        // Back leaves everything as it was.
        click(settings, "Back")
        assertTrue(settings.isFinishing)
        assertEquals("hey dummy take a note", Prefs.wake(app))

        click(main.get(), "Settings")
        settings = follow(main.get(), SettingsActivity::class.java).get()
        edits(settings).let { wake = it[0]; silence = it[1] }
        wake.setText("  Hey, Dummy!! ")
        silence.setText("")
        box(settings, "Beep when a note starts and ends").isChecked = true
        box(settings, "Vibrate when a note starts and ends").isChecked = false
        box(settings, "Keep the processor awake while listening").isChecked = false
        click(settings, "Save")
        assertEquals("Saved", ShadowToast.getTextOfLatestToast())
        assertTrue(settings.isFinishing)
        assertEquals("hey dummy", Prefs.wake(app))
        assertEquals(6, Prefs.silence(app))
        assertTrue(Prefs.beep(app))
        assertFalse(Prefs.vibrate(app))
        assertFalse(Prefs.cpu(app))

        main.pause().resume()
        assertTrue(texts(main.get()).any { it.contains("waits for “hey dummy”") })
    }

    @Test fun batterySettingsOpenTheSystemList() {
        val main = launch()
        click(main.get(), "Settings")
        val settings = follow(main.get(), SettingsActivity::class.java).get()
        click(settings, "Open battery settings")
        assertEquals(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS,
            shadowOf(settings).nextStartedActivity.action)
    }
}
