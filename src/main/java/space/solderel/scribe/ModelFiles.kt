package space.solderel.scribe

import android.content.Context
import java.io.File
import java.io.FileOutputStream

/** Unpacks the bundled model from the APK assets to internal storage on first
 *  run. Later runs only check the marker file. */
object ModelFiles {
    /**
     * A marker named differently from this value makes ensure unpack again.
     */
    private const val MARK = "unpacked-v1"

    fun ensure(ctx: Context): File {
        val dest = File(ctx.filesDir, "model")
        val mark = File(dest, MARK)
        // The marker is written only after a full copy, so an interrupted copy has no marker.
        if (mark.exists()) return dest
        // Clears any partial copy left by an interrupted run.
        dest.deleteRecursively()
        dest.mkdirs()
        copyDir(ctx, "model", dest)
        mark.writeText("ok")
        return dest
    }

    private fun copyDir(ctx: Context, assetPath: String, out: File) {
        val kids = ctx.assets.list(assetPath) ?: arrayOf()
        // An asset path with no children is opened and copied as a file.
        if (kids.isEmpty()) {
            // A file. Copy it whole.
            ctx.assets.open(assetPath).use { input ->
                FileOutputStream(out).use { output -> input.copyTo(output, 64 * 1024) }
            }
            return
        }
        out.mkdirs()
        for (k in kids) copyDir(ctx, "$assetPath/$k", File(out, k))
    }
}
