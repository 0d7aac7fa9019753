// Stand-in for Vosk's org.vosk.Model (not served here for both Arm and x86): a model folder
// holding Debian's pocketsphinx-en-us model, which Recognizer hands to pocketsphinx.
package org.vosk

import java.io.File
import java.io.IOException

class Model(path: String) : AutoCloseable {
    internal val dir = File(path)

    init {
        if (!File(dir, "en-us").isDirectory) throw IOException("No model in $path")
    }

    override fun close() {}
}
