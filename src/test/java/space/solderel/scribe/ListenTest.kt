package space.solderel.scribe

import android.Manifest
import android.os.Looper
import android.os.Vibrator
import android.widget.TextView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowPowerManager
import java.io.ByteArrayOutputStream
import java.io.File
import java.time.Duration

/** Hands-free listening, on speech that flite makes, through the service as the app starts it. */
@RunWith(RobolectricTestRunner::class)
class ListenTest : Screens() {

    // The microphone: what the test says, then nothing until it says more.
    private val mic = object : ShadowAudioRecord.AudioRecordSource {
        val queued = ByteArrayOutputStream()
        var at = 0
        @Volatile var drained = false // the service has read and handled all that was said

        override fun readInByteArray(audio: ByteArray, offset: Int, size: Int, blocking: Boolean): Int = synchronized(this) {
            val bytes = queued.toByteArray()
            val n = minOf(size, bytes.size - at)
            if (n <= 0) return 0.also { drained = true; Thread.sleep(5) }
            System.arraycopy(bytes, at, audio, offset, n)
            at += n
            n
        }

        fun say(vararg lines: String) = synchronized(this) {
            for (line in lines) {
                val wav = File.createTempFile("say", ".wav")
                check(ProcessBuilder("flite", "-voice", "rms", "-t", line, "-o", wav.path).start().waitFor() == 0)
                queued.write(wav.readBytes().let { it.copyOfRange(44, it.size) })
                wav.delete()
                silence(1)
            }
        }

        fun silence(seconds: Int) = synchronized(this) {
            queued.write(ByteArray(32000 * seconds))
            drained = false
        }
    }

    private var service: ServiceController<ListenService>? = null

    @After fun stopService() {
        service?.destroy()
        ShadowAudioRecord.clearSource()
    }

    /** The service the app asked for, run as Android would. */
    private fun runStartedService(): ServiceController<ListenService> {
        val intent = shadowOf(app).nextStartedService
        assertEquals(ListenService::class.java.name, intent.component!!.className)
        return Robolectric.buildService(ListenService::class.java, intent).create().startCommand(0, 1)
            .also { service = it }
    }

    @Test fun startAsksForTheMicrophoneStopAndRestart() {
        val main = launch()
        val home = main.get()
        click(home, "Start listening")
        assertTrue(Manifest.permission.RECORD_AUDIO in shadowOf(home).lastRequestedPermission.requestedPermissions)
        home.onRequestPermissionsResult(1, arrayOf(Manifest.permission.RECORD_AUDIO), intArrayOf(-1))
        assertTrue("Hey Dumby needs the microphone permission to listen." in texts(home))
        assertNull(shadowOf(app).nextStartedService)

        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        home.onRequestPermissionsResult(1, arrayOf(Manifest.permission.RECORD_AUDIO), intArrayOf(0))
        runStartedService()
        assertTrue("Listening for “Hey Dumby, take a note”" in texts(home) && "Stop listening" in texts(home))
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld)

        // Settings' Save restarts it.
        click(home, "Settings")
        val settings = follow(home, SettingsActivity::class.java).get()
        click(settings, "Save")
        assertEquals(ListenService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
        service!!.destroy()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        runStartedService()

        // Coming back to the home screen restarts it while it is wanted.
        service!!.destroy()
        main.pause().resume()
        runStartedService()

        click(home, "Stop listening")
        assertEquals(ListenService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
        service!!.destroy()
        service = null
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld)
        main.pause().resume()
        assertNull(shadowOf(app).nextStartedService)
        assertTrue("Not listening" in texts(home) && "Start listening" in texts(home))
    }

    private fun listening(wake: String): MainActivity {
        Prefs.setWake(app, wake)
        ShadowAudioRecord.setSource(mic)
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.POST_NOTIFICATIONS)
        val home = launch().get()
        click(home, "Start listening")
        runStartedService()
        return home
    }

    @Test fun dictationFromTheWakePhraseToTheEndCommand() {
        val home = listening("ok computer take a note")
        var partialShown = false
        Bus.listeners += { if ("dentist" in views(home).filterIsInstance<TextView>()[4].text) partialShown = true }
        mic.say("the meeting is at noon")
        waitFor { mic.drained }
        assertEquals(listOf<Note>(), Store.all())
        mic.say("okay computer take a note call the dentist tomorrow period")
        waitFor { mic.drained }
        assertEquals("Being dictated now", rows(home).single()[1])
        assertEquals("Call the dentist tomorrow.", Store.get(Bus.activeNoteId!!)!!.text)
        assertTrue(partialShown)
        assertTrue(shadowOf(app.getSystemService(Vibrator::class.java)).isVibrating)

        mic.say("stop note")
        waitFor { mic.drained }
        assertNull(Bus.activeNoteId)
        val note = Store.all().single()
        assertEquals(listOf("Call the dentist tomorrow.", Ui.fmtDate(note.updated)), rows(home).single())
    }

    @Test fun cancelScratchAndSilence() {
        Prefs.setSilence(app, 3)
        listening("hello computer")
        mic.say("hello computer", "the meeting is at noon", "cancel note")
        waitFor { mic.drained }
        assertEquals(listOf<Note>(), Store.all())

        mic.say("hello computer", "the meeting is at noon", "call the dentist tomorrow period", "scratch that")
        mic.silence(1)
        waitFor { mic.drained }
        assertEquals("The meeting is at noon", Store.get(Bus.activeNoteId!!)!!.text)
        mic.silence(2)
        waitFor { mic.drained }
        assertNull(Bus.activeNoteId)
        assertEquals(1, Store.all().size)
    }
}
