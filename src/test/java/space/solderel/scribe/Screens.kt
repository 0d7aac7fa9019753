package space.solderel.scribe

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import org.junit.After
import org.junit.Assert.assertEquals
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** What the tests share: the app as its launcher starts it, and the views a person sees. */
abstract class Screens {
    val app: Application = RuntimeEnvironment.getApplication()

    @After fun forgetScreens() {
        Bus.listeners.clear()
    }

    /** MainActivity, started from the launcher intent that the manifest declares. */
    fun launch(): ActivityController<MainActivity> =
        Robolectric.buildActivity(MainActivity::class.java,
            app.packageManager.getLaunchIntentForPackage(app.packageName)).setup()

    /** The screen that [from] just started, opened from its intent. */
    fun <T : Activity> follow(from: Activity, cls: Class<T>): ActivityController<T> {
        val intent = shadowOf(from).nextStartedActivity
        check(intent.component?.className == cls.name) { "started $intent" }
        return Robolectric.buildActivity(cls, intent).setup()
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    fun views(a: Activity): List<View> {
        val all = mutableListOf<View>()
        fun walk(v: View) {
            all += v
            if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
        }
        walk(a.window.decorView)
        return all
    }

    fun texts(a: Activity) = views(a).filterIsInstance<TextView>().filter { it.isShown }.map { it.text.toString() }

    fun view(a: Activity, text: String) = views(a).filterIsInstance<TextView>().first { it.text.toString() == text }

    fun click(a: Activity, text: String) {
        check(view(a, text).performClick())
        idle()
    }

    fun edits(a: Activity) = views(a).filterIsInstance<EditText>()

    /** The intent that [from] just handed to the share chooser. */
    fun sent(from: Activity): Intent {
        val chooser = shadowOf(from).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        @Suppress("DEPRECATION") return chooser.getParcelableExtra(Intent.EXTRA_INTENT)!!
    }

    fun list(a: MainActivity) = views(a).filterIsInstance<ListView>().single()

    // The texts of each row in the list, as the adapter draws them.
    fun rows(a: MainActivity): List<List<String>> {
        val list = list(a)
        return (0 until list.adapter.count).map { i ->
            val row = list.adapter.getView(i, null, list) as ViewGroup
            (0 until row.childCount).map { (row.getChildAt(it) as TextView).text.toString() }
        }
    }

    /** Idles the main thread until [done], for work on the service's thread. */
    fun waitFor(seconds: Int = 60, done: () -> Boolean) {
        val end = System.currentTimeMillis() + seconds * 1000L
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            idle()
            Thread.sleep(10)
        }
        idle()
    }

}
