// Stand-in for Vosk's org.vosk.Recognizer: the members the app calls, recognising with Debian's
// pocketsphinx through JNA. An utterance ends when pocketsphinx says speech stopped; results
// come as Vosk's JSON ({"text": ...} and {"partial": ...}).
package org.vosk

import com.sun.jna.Library
import com.sun.jna.Native
import com.sun.jna.Pointer
import java.io.File
import java.io.IOException

/**
 * Unlike Vosk's Recognizer, this stub has no finalResult, reset or grammar constructor.
 */
class Recognizer(model: Model, sampleRate: Float) : AutoCloseable {
    @Suppress("FunctionName")
    private interface PocketSphinx : Library {
        fun ps_args(): Pointer
        fun cmd_ln_parse_r(config: Pointer?, defs: Pointer, argc: Int, argv: Array<String>, strict: Int): Pointer?
        fun ps_init(config: Pointer): Pointer?
        fun ps_start_utt(ps: Pointer): Int
        fun ps_process_raw(ps: Pointer, data: ShortArray, samples: Long, noSearch: Int, fullUtt: Int): Int
        fun ps_get_in_speech(ps: Pointer): Byte
        fun ps_end_utt(ps: Pointer): Int
        fun ps_get_hyp(ps: Pointer, score: Pointer?): String?
        fun ps_free(ps: Pointer): Int
    }

    private val ps = Native.load("pocketsphinx", PocketSphinx::class.java)
    private val decoder: Pointer
    private var heard = false
    private var text = ""

    init {
        val argv = arrayOf(
            "-hmm", File(model.dir, "en-us").path,
            "-lm", File(model.dir, "en-us.lm.bin").path,
            "-dict", File(model.dir, "cmudict-en-us.dict").path,
            "-samprate", sampleRate.toInt().toString(),
            "-logfn", "/dev/null",
        )
        val config = ps.cmd_ln_parse_r(null, ps.ps_args(), argv.size, argv, 1)
        decoder = config?.let { ps.ps_init(it) } ?: throw IOException("pocketsphinx could not load ${model.dir}")
        ps.ps_start_utt(decoder)
    }

    /** Takes 16-bit little-endian PCM; true when an utterance has just ended. */
    fun acceptWaveForm(data: ByteArray, len: Int): Boolean {
        val samples = ShortArray(len / 2) { (data[2 * it].toInt() and 0xff or (data[2 * it + 1].toInt() shl 8)).toShort() }
        ps.ps_process_raw(decoder, samples, samples.size.toLong(), 0, 0)
        val inSpeech = ps.ps_get_in_speech(decoder).toInt() != 0
        if (inSpeech) heard = true
        // An utterance ends at the first chunk after pocketsphinx's in-speech flag drops, so when
        // an utterance ends differs from Vosk's own endpointing.
        if (!heard || inSpeech) return false
        ps.ps_end_utt(decoder)
        text = ps.ps_get_hyp(decoder, null) ?: ""
        heard = false
        ps.ps_start_utt(decoder)
        return true
    }

    val result: String get() = json("text", text)

    val partialResult: String get() = json("partial", if (heard) ps.ps_get_hyp(decoder, null) ?: "" else "")

    private fun json(key: String, value: String) =
        "{\"$key\" : \"${value.replace("\\", "\\\\").replace("\"", "\\\"")}\"}"

    override fun close() {
        ps.ps_free(decoder)
    }
}
