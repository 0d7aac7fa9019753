package space.solderel.scribe

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.util.UUID

/**
 * The notes, held in memory and written whole to notes.json in the app's files folder after each
 * change. Every method is synchronized, so the listening service may call it from its own thread.
 */
object Store {
    private var file: File? = null
    private val notes = mutableListOf<Note>() // newest created first

    /** Loads the notes once per files folder; every screen may call it. */
    @Synchronized fun init(ctx: Context) {
        val f = File(ctx.applicationContext.filesDir, "notes.json")
        if (f == file) return
        file = f
        notes.clear()
        if (!f.exists()) return
        val a = JSONArray(f.readText())
        for (i in 0 until a.length()) {
            val o = a.getJSONObject(i)
            notes += Note(o.getString("id"), o.getString("text"), o.getLong("created"), o.getLong("updated"))
        }
    }

    /** Newest first; copies, so callers can't change the stored notes. */
    @Synchronized fun all(): List<Note> = notes.sortedByDescending { it.updated }.map { it.copy() }

    @Synchronized fun get(id: String): Note? = notes.find { it.id == id }?.copy()

    @Synchronized fun create(): Note {
        val now = System.currentTimeMillis()
        val n = Note(UUID.randomUUID().toString(), "", now, now)
        notes.add(0, n)
        save()
        return n.copy()
    }

    @Synchronized fun setText(id: String, text: String) {
        val n = notes.find { it.id == id } ?: return
        n.text = text
        n.updated = System.currentTimeMillis()
        save()
    }

    @Synchronized fun delete(id: String) {
        if (notes.removeAll { it.id == id }) save()
    }

    // Writes a temporary file and renames it, so a crash mid-write leaves the old file whole.
    private fun save() {
        val f = file ?: return
        val a = JSONArray()
        for (n in notes) a.put(JSONObject().put("id", n.id).put("text", n.text)
            .put("created", n.created).put("updated", n.updated))
        val tmp = File(f.path + ".tmp")
        tmp.writeText(a.toString())
        tmp.renameTo(f)
    }
}
