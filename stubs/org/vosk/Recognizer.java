// Stand-in for Vosk's org.vosk.Recognizer: the members the app calls, doing the recognition with
// Debian's pocketsphinx through JNA. An utterance ends when pocketsphinx says speech stopped;
// results come as Vosk's JSON ({"text": ...} and {"partial": ...}).
package org.vosk;

import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.Pointer;
import java.io.File;
import java.io.IOException;

public class Recognizer implements AutoCloseable {
    interface PocketSphinx extends Library {
        PocketSphinx LIB = Native.load("pocketsphinx", PocketSphinx.class);
        Pointer ps_args();
        Pointer cmd_ln_parse_r(Pointer config, Pointer defs, int argc, String[] argv, int strict);
        Pointer ps_init(Pointer config);
        int ps_start_utt(Pointer ps);
        int ps_process_raw(Pointer ps, short[] data, long samples, int noSearch, int fullUtt);
        byte ps_get_in_speech(Pointer ps);
        int ps_end_utt(Pointer ps);
        String ps_get_hyp(Pointer ps, Pointer score);
        int ps_free(Pointer ps);
    }

    private final PocketSphinx ps = PocketSphinx.LIB;
    private Pointer decoder;
    private boolean heard;
    private String text = "";

    public Recognizer(Model model, float sampleRate) throws IOException {
        String[] argv = {
            "-hmm", new File(model.dir, "en-us").getPath(),
            "-lm", new File(model.dir, "en-us.lm.bin").getPath(),
            "-dict", new File(model.dir, "cmudict-en-us.dict").getPath(),
            "-samprate", String.valueOf((int) sampleRate),
            "-logfn", "/dev/null",
        };
        Pointer config = ps.cmd_ln_parse_r(null, ps.ps_args(), argv.length, argv, 1);
        decoder = config == null ? null : ps.ps_init(config);
        if (decoder == null) throw new IOException("pocketsphinx could not load " + model.dir);
        ps.ps_start_utt(decoder);
    }

    /** Takes 16-bit little-endian PCM; true when an utterance has just ended. */
    public boolean acceptWaveForm(byte[] data, int len) {
        short[] samples = new short[len / 2];
        for (int i = 0; i < samples.length; i++)
            samples[i] = (short) ((data[2 * i] & 0xff) | (data[2 * i + 1] << 8));
        ps.ps_process_raw(decoder, samples, samples.length, 0, 0);
        boolean inSpeech = ps.ps_get_in_speech(decoder) != 0;
        if (inSpeech) heard = true;
        if (!heard || inSpeech) return false;
        endUtterance();
        return true;
    }

    private void endUtterance() {
        ps.ps_end_utt(decoder);
        String hyp = ps.ps_get_hyp(decoder, null);
        text = hyp == null ? "" : hyp;
        heard = false;
        ps.ps_start_utt(decoder);
    }

    public String getResult() {
        return json("text", text);
    }

    public String getPartialResult() {
        String hyp = heard ? ps.ps_get_hyp(decoder, null) : null;
        return json("partial", hyp == null ? "" : hyp);
    }

    public String getFinalResult() {
        if (heard) endUtterance(); else text = "";
        return getResult();
    }

    private static String json(String key, String value) {
        return "{\"" + key + "\" : \"" + value.replace("\\", "\\\\").replace("\"", "\\\"") + "\"}";
    }

    @Override
    public void close() {
        if (decoder != null) ps.ps_free(decoder);
        decoder = null;
    }
}
