package space.solderel.scribe

import android.app.Activity
import android.app.AlertDialog
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.InputType
import android.util.TypedValue
import android.view.Gravity
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Toast

/**
 * A full-screen note editor. Saves when you leave or export, and refreshes its text when
 * the same note changes elsewhere.
 */
class NoteActivity : Activity() {

  private lateinit var id: String
  private lateinit var edit: EditText
  private var lastSaved = ""
  /**
   * Kept as one stored instance so onPause removes the same object that onResume added; a fresh
   * lambda would not match.
   */
  private val listener: () -> Unit = { pullFromStore() }

  override fun onCreate(b: Bundle?) {
    super.onCreate(b)
    Store.init(this)
    // With no id or no stored note the screen closes at once and edit is never assigned, which
    // save() checks for.
    id = intent.getStringExtra("id") ?: run { finish(); return }
    val note = Store.get(id) ?: run { finish(); return }
    val root = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }

    val back = Ui.barButton(this, "Back")
    back.setOnClickListener { finish() }
    root.addView(Ui.topBar(this, "Note", back))

    edit = EditText(this).apply {
      setText(note.text)
      // Starting from the loaded text means leaving without edits writes nothing.
      lastSaved = note.text
      gravity = Gravity.TOP or Gravity.START
      inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_MULTI_LINE or
          InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
      setTextSize(TypedValue.COMPLEX_UNIT_SP, 18f)
      setTextColor(Ui.INK)
      background = null
      val pad = Ui.dp(this@NoteActivity, 16)
      setPadding(pad, pad, pad, pad)
    }
    // Zero height with weight 1 lets the editor fill the space between the top bar and the button
    // rows.
    root.addView(edit, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f))

    // Bottom action bar: Copy · Share · Delete.
    val row = LinearLayout(this).apply {
      orientation = LinearLayout.HORIZONTAL
      setPadding(Ui.dp(this@NoteActivity, 10), Ui.dp(this@NoteActivity, 8),
          Ui.dp(this@NoteActivity, 10), Ui.dp(this@NoteActivity, 10))
    }
    fun actionButton(label: String, onClick: () -> Unit) {
      val btn = Ui.ghostButton(this@NoteActivity, label)
      btn.setOnClickListener { onClick() }
      val lp = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f).apply {
        setMargins(Ui.dp(this@NoteActivity, 3), 0, Ui.dp(this@NoteActivity, 3), 0)
      }
      row.addView(btn, lp)
    }
    actionButton("Copy") {
      val cm = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
      cm.setPrimaryClip(ClipData.newPlainText("note", edit.text.toString()))
      Toast.makeText(this, "Copied", Toast.LENGTH_SHORT).show()
    }
    actionButton("Share") {
      val send = Intent(Intent.ACTION_SEND).setType("text/plain")
        .putExtra(Intent.EXTRA_TEXT, edit.text.toString())
      startActivity(Intent.createChooser(send, "Share note"))
    }
    actionButton("Delete") {
      AlertDialog.Builder(this).setTitle("Delete this note?")
        .setPositiveButton("Delete") { _, _ ->
          Store.delete(id)
          lastSaved = edit.text.toString() // don't autosave after deleting
          Bus.changed()
          finish()
        }
        .setNegativeButton("Keep", null).show()
    }
    root.addView(row)

    // Export row: PDF · Word. Saves this note, then exports it as a document and shares it.
    val exportRow = LinearLayout(this).apply {
      orientation = LinearLayout.HORIZONTAL
      setPadding(Ui.dp(this@NoteActivity, 10), 0, Ui.dp(this@NoteActivity, 10), Ui.dp(this@NoteActivity, 10))
    }
    fun exportButton(label: String, docx: Boolean) {
      val btn = Ui.ghostButton(this@NoteActivity, label)
      btn.setOnClickListener {
        save() // export the latest text
        // If the note was deleted in the meantime, nothing is exported.
        val n = Store.get(id) ?: return@setOnClickListener
        Export.share(this, listOf(n), Export.fileName(listOf(n)), docx)
      }
      val lp = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f).apply {
        setMargins(Ui.dp(this@NoteActivity, 3), 0, Ui.dp(this@NoteActivity, 3), 0)
      }
      exportRow.addView(btn, lp)
    }
    exportButton("Export PDF", false)
    exportButton("Export Word", true)
    root.addView(exportRow)

    setContentView(root)
  }

  override fun onResume() { super.onResume(); Bus.listeners.add(listener) }
  /**
   * The listener is removed before the save, so any change notice from that save is not handled by
   * this screen.
   */
  override fun onPause() { Bus.listeners.remove(listener); save(); super.onPause() }

  // Service-driven updates land here; only refresh when the changed note is this one.
  private fun pullFromStore() {
    if (Bus.activeNoteId != id) return // another note changed
    val n = Store.get(id) ?: return
    // Replacing only on a real difference keeps the cursor where it is when nothing changed.
    val typed = edit.text.toString()
    if (n.text != typed) {
      // Typing not yet saved stays, with only what dictation added since the last save after it.
      edit.setText(if (typed != lastSaved && n.text.startsWith(lastSaved))
        typed + n.text.substring(lastSaved.length) else n.text)
      edit.setSelection(edit.text.length)
      // Marking the stored text as saved means the next save writes only kept typing back.
      lastSaved = n.text
    }
  }

  private fun save() {
    // Skips a save when onCreate closed early or the note is gone, so a deleted note is not
    // written again.
    if (!::edit.isInitialized || Store.get(id) == null) return
    val t = edit.text.toString()
    // Writes only when the text differs from what was last loaded or saved.
    if (t != lastSaved) { Store.setText(id, t); lastSaved = t }
  }
}
