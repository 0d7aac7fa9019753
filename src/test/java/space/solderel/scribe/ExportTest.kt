package space.solderel.scribe

import android.app.Activity
import android.content.Intent
import android.net.Uri
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.util.zip.ZipInputStream

/** Export as PDF and Word, read back through the shared content URI as a receiving app would. */
@RunWith(RobolectricTestRunner::class)
class ExportTest : Screens() {

    // The text of the document that [from] just shared.
    private fun shared(from: Activity, type: String): String {
        val send = sent(from)
        assertEquals(Intent.ACTION_SEND, send.action)
        assertEquals(type, send.type)
        assertTrue(send.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        @Suppress("DEPRECATION") val uri = send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        assertEquals("content", uri.scheme)
        val bytes = app.contentResolver.openInputStream(uri)!!.use { it.readBytes() }
        if (type == "application/pdf") {
            val pdf = File.createTempFile("export", ".pdf").apply { writeBytes(bytes) }
            val text = ProcessBuilder("pdftotext", "-layout", pdf.path, "-").start().inputStream.reader().readText()
            pdf.delete()
            return text
        }
        ZipInputStream(bytes.inputStream()).use { zip ->
            while (zip.nextEntry!!.name != "word/document.xml") continue
            return String(zip.readBytes()).replace(Regex("</w:p>"), "\n").replace(Regex("<[^>]+>"), "")
        }
    }

    @Test fun noteExportsAsPdfAndWord() {
        Store.init(app)
        val id = Store.create().id
        Store.setText(id, "Call the dentist tomorrow.\nBuy milk")
        val editor = Robolectric.buildActivity(NoteActivity::class.java,
            Intent(app, NoteActivity::class.java).putExtra("id", id)).setup().get()
        click(editor, "Export PDF")
        val pdf = shared(editor, "application/pdf")
        assertTrue(pdf, pdf.contains("Call the dentist tomorrow.\nBuy milk"))
        click(editor, "Export Word")
        val word = shared(editor, "application/vnd.openxmlformats-officedocument.wordprocessingml.document")
        assertTrue(word, word.contains("Call the dentist tomorrow.\nBuy milk"))
    }

    @Test fun settingsExportAllOldestFirstOrSayThereIsNothing() {
        val main = launch()
        click(main.get(), "Settings")
        val settings = follow(main.get(), SettingsActivity::class.java).get()
        click(settings, "Export all notes as PDF")
        assertEquals("There are no notes to export", ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(settings).nextStartedActivity)

        val long = (1..400).joinToString(" ") { "word$it" }
        for (text in listOf("First note", long, "Last note")) {
            Store.setText(Store.create().id, text)
            Thread.sleep(2)
        }
        click(settings, "Export all notes as PDF")
        val pdf = shared(settings, "application/pdf").replace(Regex("\\s+"), " ")
        assertTrue(pdf, Regex("First note.*word1 word2 .* word400 .*Last note").containsMatchIn(pdf))
        click(settings, "Export all notes as Word")
        val word = shared(settings, "application/vnd.openxmlformats-officedocument.wordprocessingml.document")
        assertTrue(word, Regex("First note\n.*\n$long\n.*\nLast note\n").containsMatchIn(word))
    }
}
