/*
 * Builds the home screen in code and keeps it in step with shared state held in Bus and Store.
 * onCreate assembles the views once. onResume registers a refresh callback on Bus.listeners, and
 * onPause removes it, so updates reach the screen only while it is in the foreground. Each refresh
 * reloads the notes from Store and copies Bus.state, Bus.partial and Bus.running into the labels
 * and the toggle. The toggle either clears the wanted flag and stops ListenService, or collects
 * any missing permissions before starting it.
 */
package space.solderel.scribe

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView

/** Home screen: a status line, the running transcript under it, then the list
 *  of saved notes.
 *
 *  Permissions: the screen asks for the microphone (and notifications on
 *  Android 13+) when Start listening is tapped. */
class MainActivity : Activity() {

    private lateinit var stateView: TextView
    private lateinit var hintView: TextView
    private lateinit var partialView: TextView
    private lateinit var empty: TextView
    private lateinit var toggle: Button
    private lateinit var list: ListView

    /**
     * Snapshot from the last refresh; the adapter and both click handlers index into it, so
     * replace it only together with notifyDataSetChanged.
     */
    private var items: List<Note> = listOf()
    /**
     * Kept in a field so that the same function object added in onResume is the one removed in
     * onPause; a new lambda at each call would not match on removal.
     */
    private val listener: () -> Unit = { refresh() }

    private val adapter = object : BaseAdapter() {
        override fun getCount() = items.size
        override fun getItem(position: Int) = items[position]
        // Ids are list positions, not note ids, so they shift after a delete.
        override fun getItemId(position: Int) = position.toLong()

        // convertView is ignored, so every row is built anew on each call.
        override fun getView(position: Int, convertView: View?,
                             parent: ViewGroup?): View {
            val n = items[position]
            val ctx = this@MainActivity
            val col = LinearLayout(ctx).apply {
                orientation = LinearLayout.VERTICAL
                val pad = Ui.dp(ctx, 16)
                setPadding(pad, Ui.dp(ctx, 12), pad, Ui.dp(ctx, 12))
            }
            // A blank or whitespace-only note shows the placeholder instead of an empty row.
            val body = n.text.trim().ifEmpty { "(empty note)" }
            val preview = Ui.text(ctx, body, 16f, Ui.INK, bold = true).apply {
                maxLines = 2
                ellipsize = TextUtils.TruncateAt.END
            }
            // The note being dictated shows a live label in the LIVE colour instead of its
            // last-edit time.
            val live = Bus.activeNoteId == n.id
            val date = if (live) "Being dictated now" else Ui.fmtDate(n.updated)
            val sub = Ui.text(ctx, date, 13f, if (live) Ui.LIVE else Ui.MUTED)
            col.addView(preview)
            col.addView(sub)
            return col
        }
    }

    override fun onCreate(b: Bundle?) {
        super.onCreate(b)
        Store.init(this)

        val root = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }

        // Top bar: the name, with a Settings button.
        val settings = Ui.barButton(this, "Settings")
        settings.setOnClickListener {
            startActivity(Intent(this@MainActivity, SettingsActivity::class.java))
        }
        root.addView(Ui.topBar(this, "Hey Dumby", settings))

        // The listening block: status line, hint and the live transcript.
        val block = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            val pad = Ui.dp(this@MainActivity, 16)
            setPadding(pad, pad, pad, pad)
        }
        stateView = Ui.text(this, "", 20f, Ui.INK, bold = true)
        hintView = Ui.text(this, "", 14f, Ui.MUTED)
        partialView = Ui.text(this, "", 16f, Ui.LIVE, bold = false).apply { minLines = 2 }
        block.addView(stateView)
        block.addView(hintView)
        block.addView(partialView)

        val actions = LinearLayout(this).apply { orientation = LinearLayout.HORIZONTAL }
        toggle = Ui.button(this, "Start listening", Ui.ACCENT)
        toggle.setOnClickListener { onToggle() }
        val newBtn = Ui.ghostButton(this, "New note").apply {
            setOnClickListener {
                // The note is stored before the editor opens, so the editor receives an id that
                // already exists.
                val n = Store.create()
                startActivity(Intent(this@MainActivity, NoteActivity::class.java)
                    .putExtra("id", n.id))
            }
        }
        actions.addView(toggle, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
            .apply { setMargins(0, Ui.dp(this@MainActivity, 12), Ui.dp(this@MainActivity, 6), 0) })
        actions.addView(newBtn, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
            .apply { setMargins(Ui.dp(this@MainActivity, 6), Ui.dp(this@MainActivity, 12), 0, 0) })
        block.addView(actions)
        root.addView(block)

        root.addView(View(this).apply {
            setBackgroundColor(Ui.LINE)
        }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Ui.dp(this, 1)))

        list = ListView(this).apply {
            divider = ColorDrawable(Ui.LINE)
            dividerHeight = Ui.dp(this@MainActivity, 1)
            // Qualified so it names the activity's adapter field rather than the ListView's own
            // adapter property.
            adapter = this@MainActivity.adapter
            setOnItemClickListener { _, _, i, _ ->
                startActivity(Intent(this@MainActivity, NoteActivity::class.java)
                    .putExtra("id", items[i].id))
            }
            // Returning true consumes the long press so no item click follows. The dialog captures
            // the note rather than the index, so a refresh while it is open cannot change which
            // note gets deleted.
            setOnItemLongClickListener { _, _, i, _ ->
                val n = items[i]
                AlertDialog.Builder(this@MainActivity)
                    .setTitle("Delete this note?")
                    .setPositiveButton("Delete") { _, _ ->
                        Store.delete(n.id); refresh() }
                    .setNegativeButton("Keep", null).show()
                true
            }
        }
        empty = Ui.text(this,
            "No notes yet. Start listening and say your wake phrase, or tap New note.",
            15f, Ui.MUTED).apply {
            val pad = Ui.dp(this@MainActivity, 16); setPadding(pad, pad, pad, pad)
        }
        root.addView(empty)
        // Zero height with weight 1 lets the list fill whatever space the views above leave.
        root.addView(list, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))
        setContentView(root)
    }

    override fun onResume() {
        super.onResume()
        Bus.listeners.add(listener)
        // Restart the service if it is wanted but not running.
        if (Prefs.wanted(this) && !Bus.running && hasMic()) ListenService.start(this)
        refresh()
    }

    /**
     * Unregistering here stops Bus from calling refresh on a screen that is no longer in front.
     */
    override fun onPause() { Bus.listeners.remove(listener); super.onPause() }

    private fun hasMic() = checkSelfPermission(Manifest.permission.RECORD_AUDIO) ==
            PackageManager.PERMISSION_GRANTED

    private fun onToggle() {
        if (Bus.running) {
            Prefs.setWanted(this, false)
            ListenService.stop(this)
            return
        }
        val need = mutableListOf<String>()
        if (!hasMic()) need += Manifest.permission.RECORD_AUDIO
        // POST_NOTIFICATIONS is only requested on API 33 and above; below that, the check is
        // skipped and only the microphone can be added.
        if (Build.VERSION.SDK_INT >= 33 &&
            checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) !=
            PackageManager.PERMISSION_GRANTED) {
            need += Manifest.permission.POST_NOTIFICATIONS
        }
        // Example: microphone granted, notifications not granted, API 33. need holds only
        // POST_NOTIFICATIONS, the prompt appears, and the service starts from the result callback.
        if (need.isNotEmpty()) requestPermissions(need.toTypedArray(), 1) else ListenService.start(this)
    }

    /**
     * The code and the result arrays are not read; hasMic decides. A refusal message stays in
     * stateView until the next refresh overwrites it with Bus.state.
     */
    override fun onRequestPermissionsResult(code: Int, perms: Array<out String>,
                                            res: IntArray) {
        // Start regardless of the notification answer: only the microphone is required.
        if (hasMic()) ListenService.start(this)
        else stateView.text = "Hey Dumby needs the microphone permission to listen."
    }

    /**
     * Runs from onResume, from the Bus listener and after a delete, reading Bus afresh each time.
     */
    private fun refresh() {
        items = Store.all()
        adapter.notifyDataSetChanged()
        empty.visibility = if (items.isEmpty()) View.VISIBLE else View.GONE
        stateView.text = Bus.state
        partialView.text = Bus.partial
        // The idle hint reads the wake phrase from Prefs on every refresh.
        hintView.text = if (Bus.running)
            "Notes are saved as you speak. Say “scratch that” to remove the last bit."
        else
            "Tap Start listening. The phone then waits for “${Prefs.wakeShown(this)}”."
        toggle.text = if (Bus.running) "Stop listening" else "Start listening"
    }
}
