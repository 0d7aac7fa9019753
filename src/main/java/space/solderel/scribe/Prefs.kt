package space.solderel.scribe

import android.content.Context

/** Wake word and dictation settings, kept in shared preferences. */
object Prefs {
  private fun sp(ctx: Context) =
    ctx.applicationContext.getSharedPreferences("scribe", Context.MODE_PRIVATE)

  const val DEFAULT_WAKE = "hey dummy take a note"

  // The stored wake phrase, trimmed and lowercased; empty falls back to the default.
  fun wake(ctx: Context): String =
    sp(ctx).getString("wake", DEFAULT_WAKE)!!.trim().lowercase().ifEmpty { DEFAULT_WAKE }

  // The wake phrase as we show it: the default gets its display spelling ("Hey Dumby, take a note").
  fun wakeShown(ctx: Context): String {
    val w = wake(ctx)
    // The check runs on the normalized phrase, so typing the default phrase by hand also shows the
    // display spelling.
    return if (w == DEFAULT_WAKE) "Hey Dumby, take a note" else w
  }

  fun setWake(ctx: Context, v: String) {
    // Blank input is stored as "", which wake() maps back to the default.
    sp(ctx).edit().putString("wake", v.trim().lowercase()).apply()
  }

  // Silence setting that ends a dictation, kept between 2 and 30.
  fun silence(ctx: Context): Int = sp(ctx).getInt("silence", 6)
  fun setSilence(ctx: Context, v: Int) {
    // For example, 45 is stored as 30 and 0 as 2.
    sp(ctx).edit().putInt("silence", v.coerceIn(2, 30)).apply()
  }

  fun beep(ctx: Context): Boolean = sp(ctx).getBoolean("beep", true)
  fun setBeep(ctx: Context, v: Boolean) {
    sp(ctx).edit().putBoolean("beep", v).apply()
  }

  fun vibrate(ctx: Context): Boolean = sp(ctx).getBoolean("vibrate", true)
  fun setVibrate(ctx: Context, v: Boolean) {
    sp(ctx).edit().putBoolean("vibrate", v).apply()
  }

  fun cpu(ctx: Context): Boolean = sp(ctx).getBoolean("cpu", true)
  fun setCpu(ctx: Context, v: Boolean) {
    sp(ctx).edit().putBoolean("cpu", v).apply()
  }

  // Whether listening was requested; stored so it survives restarts.
  fun wanted(ctx: Context): Boolean = sp(ctx).getBoolean("wanted", false)
  fun setWanted(ctx: Context, v: Boolean) {
    sp(ctx).edit().putBoolean("wanted", v).apply()
  }
}
