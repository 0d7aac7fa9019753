// Stand-in for Vosk's org.vosk.Model (not served here for both Arm and x86): a model folder
// holding Debian's pocketsphinx-en-us model, which Recognizer hands to pocketsphinx.
package org.vosk;

import java.io.File;
import java.io.IOException;

public class Model implements AutoCloseable {
    final File dir;

    public Model(String path) throws IOException {
        dir = new File(path);
        if (!new File(dir, "en-us").isDirectory()) throw new IOException("No model in " + path);
    }

    @Override
    public void close() {}
}
