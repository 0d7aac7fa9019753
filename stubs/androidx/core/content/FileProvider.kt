// Stand-in for androidx.core's FileProvider (androidx.core is not served here): content URIs for
// files under the folders that the provider's FILE_PROVIDER_PATHS xml names, and reading such a
// URI back as the file, with its type, name and size.
package androidx.core.content

import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.content.pm.PackageManager
import android.database.MatrixCursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.OpenableColumns
import android.webkit.MimeTypeMap
import org.xmlpull.v1.XmlPullParser
import java.io.File
import java.io.FileNotFoundException

/**
 * The real FileProvider refuses to attach when it is exported or lacks grantUriPermissions; this
 * stub makes neither check.
 */
class FileProvider : ContentProvider() {
    companion object {
        @JvmStatic
        fun getUriForFile(ctx: Context, authority: String, file: File): Uri {
            val path = file.canonicalPath
            for ((name, dir) in roots(ctx, authority)) {
                val prefix = dir.canonicalPath + "/"
                if (!path.startsWith(prefix)) continue
                val uri = Uri.Builder().scheme("content").authority(authority).appendPath(name)
                for (part in path.removePrefix(prefix).split("/")) uri.appendPath(part)
                return uri.build()
            }
            throw IllegalArgumentException("No shared folder holds $file")
        }

        // Folder name -> folder, from the <files-path> and <cache-path> entries.
        private fun roots(ctx: Context, authority: String): Map<String, File> {
            val pm = ctx.packageManager
            val info = pm.resolveContentProvider(authority, PackageManager.GET_META_DATA)!!
            val roots = mutableMapOf<String, File>()
            info.loadXmlMetaData(pm, "android.support.FILE_PROVIDER_PATHS")!!.use { xml ->
                while (xml.next() != XmlPullParser.END_DOCUMENT) {
                    if (xml.eventType != XmlPullParser.START_TAG) continue
                    // Only files-path and cache-path are read here, and other tags are skipped,
                    // whereas the real provider also maps external and root paths.
                    val base = when (xml.name) {
                        "files-path" -> ctx.filesDir
                        "cache-path" -> ctx.cacheDir
                        else -> continue
                    }
                    roots[xml.getAttributeValue(null, "name")] = File(base, xml.getAttributeValue(null, "path") ?: "")
                }
            }
            return roots
        }
    }

    private fun fileFor(uri: Uri): File {
        val root = roots(context!!, uri.authority!!)[uri.pathSegments[0]] ?: throw FileNotFoundException("$uri")
        return File(root, uri.pathSegments.drop(1).joinToString("/"))
    }

    override fun onCreate() = true

    /**
     * The file is always opened read-only, ignoring mode, unlike the real provider, which honours
     * the mode it is given.
     */
    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
        ParcelFileDescriptor.open(fileFor(uri), ParcelFileDescriptor.MODE_READ_ONLY)

    override fun getType(uri: Uri): String =
        MimeTypeMap.getSingleton().getMimeTypeFromExtension(uri.lastPathSegment!!.substringAfterLast('.'))
            ?: "application/octet-stream"

    /**
     * The projection is ignored and both columns are always returned, while the real provider
     * returns just the requested columns.
     */
    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, order: String?) =
        MatrixCursor(arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE)).apply {
            val file = fileFor(uri)
            addRow(arrayOf<Any>(file.name, file.length()))
        }

    override fun insert(uri: Uri, values: ContentValues?): Uri = throw UnsupportedOperationException("No inserts")

    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?): Int =
        throw UnsupportedOperationException("No updates")

    override fun delete(uri: Uri, selection: String?, args: Array<String>?): Int = throw UnsupportedOperationException("No deletes")
}
