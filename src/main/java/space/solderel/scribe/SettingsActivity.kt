/*
 * Builds the settings screen entirely in code: a top bar with Back, then a scrolling column of
 * fields, each pre-filled from Prefs when the screen opens. Nothing is written until Save is
 * pressed. Save cleans up the wake phrase, stores every field, restarts the listening service if
 * it was running, and then closes the screen. Export buttons pass all stored notes to Export, and
 * another button opens the system battery-optimization list.
 */
package space.solderel.scribe

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.provider.Settings
import android.text.InputType
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Toast

class SettingsActivity : Activity() {

    override fun onCreate(b: Bundle?) {
        super.onCreate(b)
        // The root column holds only the top bar and the scroll view; the scroll view gets the
        // remaining height through its weight.
        val root = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        val back = Ui.barButton(this, "Back").apply { setOnClickListener { finish() } }
        root.addView(Ui.topBar(this, "Settings", back))

        val body = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        val pad = Ui.dp(this, 16)
        body.setPadding(pad, pad, pad, pad)

        body.addView(Ui.text(this, "Wake phrase", 16f, Ui.INK, true))
        // Edits here stay local until Save runs; Back discards them.
        val wake = EditText(this).apply {
            setText(Prefs.wake(this@SettingsActivity))
            inputType = InputType.TYPE_CLASS_TEXT
        }
        body.addView(wake)
        body.addView(
            Ui.text(
                this,
                "Type it the way the speech model spells it, so “dumby” is “dummy” here. " +
                    "Longer phrases of ordinary words almost never trigger by accident. " +
                    "A word the model does not know will never trigger.",
                13f, Ui.MUTED
            )
        )

        body.addView(
            Ui.text(
                this,
                "Seconds of silence before a note ends",
                16f,
                Ui.INK,
                true
            ).apply { setPadding(0, pad, 0, 0) }
        )
        // Number input accepts digits only, so a negative value cannot be typed, but an empty
        // field still can be left.
        val sil = EditText(this).apply {
            setText(Prefs.silence(this@SettingsActivity).toString())
            inputType = InputType.TYPE_CLASS_NUMBER
        }
        body.addView(sil)

        val beep = CheckBox(this).apply {
            text = "Beep when a note starts and ends"
            isChecked = Prefs.beep(this@SettingsActivity)
        }
        val vib = CheckBox(this).apply {
            text = "Vibrate when a note starts and ends"
            isChecked = Prefs.vibrate(this@SettingsActivity)
        }
        val cpu = CheckBox(this).apply {
            text = "Keep the processor awake while listening"
            isChecked = Prefs.cpu(this@SettingsActivity)
        }
        // Gives all three checkboxes the same text colour and vertical padding, so they are styled
        // in one place.
        for (c in listOf(beep, vib, cpu)) {
            c.setTextColor(Ui.INK)
            c.setPadding(0, Ui.dp(this, 10), 0, Ui.dp(this, 4))
            body.addView(c)
        }
        body.addView(
            Ui.text(
                this,
                "Keeping the processor awake is what lets it hear you with the screen off. " +
                    "It uses more battery.",
                13f, Ui.MUTED
            )
        )

        val save = Ui.button(this, "Save").apply {
            setOnClickListener {
                // Lowercases the phrase, strips everything except a–z, apostrophes and spaces,
                // then collapses runs of spaces; for example "  Hey, Dummy!! " becomes "hey
                // dummy". Digits and accented letters are dropped the same way.
                val w = wake.text.toString().trim().lowercase()
                    .replace(Regex("[^a-z' ]"), "").replace(Regex("\\s+"), " ").trim()
                // A phrase made only of stripped characters ends up empty, so the screen stays
                // open and nothing at all is saved.
                if (w.isEmpty()) {
                    Toast.makeText(this@SettingsActivity, "Enter a wake phrase", Toast.LENGTH_SHORT).show()
                    return@setOnClickListener
                }
                Prefs.setWake(this@SettingsActivity, w)
                // Empty input, or a number too large for an Int, makes toIntOrNull return null, so
                // 6 is stored; any value that parses, including 0, is stored as it is.
                Prefs.setSilence(this@SettingsActivity, sil.text.toString().toIntOrNull() ?: 6)
                Prefs.setBeep(this@SettingsActivity, beep.isChecked)
                Prefs.setVibrate(this@SettingsActivity, vib.isChecked)
                Prefs.setCpu(this@SettingsActivity, cpu.isChecked)

                // Restart the service so the new settings take effect.
                if (Bus.running) {
                    ListenService.stop(this@SettingsActivity)
                    Handler(mainLooper).postDelayed(
                        { ListenService.start(this@SettingsActivity) }, 900)
                }
                Toast.makeText(this@SettingsActivity, "Saved", Toast.LENGTH_SHORT).show()
                // The screen closes whether or not a restart was scheduled.
                finish()
            }
        }
        body.addView(
            save, LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            ).apply { topMargin = pad }
        )

        body.addView(
            Ui.text(this, "Export", 16f, Ui.INK, true).apply { setPadding(0, pad, 0, 0) }
        )
        val ep = Ui.ghostButton(this, "Export all notes as PDF").apply {
            setOnClickListener {
                // Both exports sort notes oldest first by creation time. The last argument picks
                // Word (true) or PDF (false), and the file name is derived from the same sorted
                // list.
                val all = Store.all().sortedBy { it.created }
                Export.share(this@SettingsActivity, all, Export.fileName(all), false)
            }
        }
        body.addView(ep)
        val ew = Ui.ghostButton(this, "Export all notes as Word").apply {
            setOnClickListener {
                val all = Store.all().sortedBy { it.created }
                Export.share(this@SettingsActivity, all, Export.fileName(all), true)
            }
        }
        body.addView(ew)

        val bat = Ui.ghostButton(this, "Open battery settings").apply {
            setOnClickListener {
                // Opens the system list of battery-optimization exemptions rather than a per-app
                // prompt.
                startActivity(
                    Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS)
                )
            }
        }
        body.addView(
            bat, LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            ).apply { topMargin = Ui.dp(this@SettingsActivity, 10) }
        )
        body.addView(
            Ui.text(
                this,
                "On Samsung phones, set Hey Dumby to Unrestricted in battery settings " +
                    "so the system does not stop it in the background.",
                13f, Ui.MUTED
            )
        )

        body.addView(
            Ui.text(
                this,
                "Voice commands while a note is open: “end note”, “cancel note”, " +
                    "“scratch that”, “new line”, “new paragraph”, “period”, “comma”, " +
                    "“question mark”, “exclamation point”, “colon”.",
                13f, Ui.MUTED
            ).apply { setPadding(0, pad, 0, 0) }
        )

        // The scroll view has a height of 0 and a weight of 1, so it fills the space under the top
        // bar and scrolls when the fields are taller than the screen.
        val sv = ScrollView(this).apply { addView(body) }
        root.addView(sv, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))
        setContentView(root)
    }
}
