package space.solderel.scribe

import android.os.Handler
import android.os.Looper
import java.util.concurrent.CopyOnWriteArrayList

/** The listening state that ListenService sets and the screens show. */
object Bus {
    @Volatile var running = false
    @Volatile var state = "Not listening"
    @Volatile var partial = ""
    @Volatile var activeNoteId: String? = null

    // Lambdas compare by identity, so a screen removes exactly the listener it added.
    val listeners = CopyOnWriteArrayList<() -> Unit>()

    /** Runs every listener on the main thread, whichever thread calls this. */
    fun changed() {
        val main = Looper.getMainLooper()
        if (Looper.myLooper() == main) listeners.forEach { it() }
        else Handler(main).post { listeners.forEach { it() } }
    }
}
