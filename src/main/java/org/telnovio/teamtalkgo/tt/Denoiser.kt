/*
 * Keeps one native state handle per channel, created at construction only if the library loaded.
 * process splits each channel into 480-sample float pieces and passes each piece to the native
 * code. It then clamps the results back into 16-bit samples, records the peak voice level and
 * times the call. After too many slow calls it sets tooSlow for good. release frees the handles
 * and zeroes them, and process then returns at once.
 */
package org.telnovio.teamtalkgo.tt

/**
 * Cuts the background noise out of interleaved 16-bit audio in place,
 * using the native denoiser with one state per channel.
 *
 * It works on pieces of 480 samples per channel.
 */
class Denoiser(private val channels: Int) {

    private val states = LongArray(channels) { if (available) nativeCreate() else 0L }
    /**
     * One buffer is reused for every piece and channel, so overlapping process calls would
     * overwrite each other's data.
     */
    private val piece = FloatArray(PIECE)

    private var frames = 0
    private var slowFrames = 0
    /** Set once the device cannot run it fast enough. From then on audio passes
     *  through untouched. */
    @Volatile
    var tooSlow = false
        private set

    /** Highest value the native denoiser returned in the last call. */
    @Volatile
    var voice: Float = 0f
        private set

    /**
     * Clean `samples` frames of interleaved 16-bit audio in place.
     *
     * @param buf interleaved frames (channel ch of frame i is at i*channels + ch)
     * @param samples frames per channel
     */
    fun process(buf: ShortArray, samples: Int) {
        if (tooSlow) return
        // A zero handle, from a missing library or after release, leaves buf unchanged.
        for (h in states) if (h == 0L) return

        // Time the whole call.
        val t0 = System.nanoTime()
        var peak = 0f
        for (ch in 0 until channels) {
            var off = 0
            // Only whole pieces are cleaned: with samples = 1000, pieces start at 0 and 480, and
            // the last 40 frames pass through unchanged.
            while (off + PIECE <= samples) {
                for (i in 0 until PIECE) {
                    // In stereo, channel 1 of frame 3 is at index 3*2 + 1 = 7.
                    piece[i] = buf[(off + i) * channels + ch].toFloat()
                }
                val speech = nativeProcess(states[ch], piece)
                if (speech > peak) peak = speech
                for (i in 0 until PIECE) {
                    val v = piece[i]
                    // Out-of-range floats are clamped rather than left to wrap through toShort.
                    buf[(off + i) * channels + ch] = when {
                        v > Short.MAX_VALUE -> Short.MAX_VALUE
                        v < Short.MIN_VALUE -> Short.MIN_VALUE
                        else -> v.toInt().toShort()
                    }
                }
                off += PIECE
            }
        }
        voice = peak

        val ms = (System.nanoTime() - t0) / 1_000_000.0
        // Calls are counted in windows of 250, and a call over 14 ms counts as slow.
        frames++
        if (ms > 14.0) slowFrames++
        if (frames >= 250) {
            if (slowFrames > 50) tooSlow = true  // over a fifth too slow: give up
            frames = 0
            slowFrames = 0
        }
    }

    fun release() {
        for (i in states.indices) {
            val h = states[i]
            if (h != 0L) {
                // runCatching lets the remaining handles still be freed, and zeroing stops a
                // second release from freeing a handle twice.
                runCatching { nativeDestroy(h) }
                states[i] = 0L
            }
        }
    }

    companion object {
        /** Samples per channel handed to the native denoiser per call. */
        private const val PIECE = 480

        /** False when the library did not load; callers then do nothing. */
        val available: Boolean = try {
            System.loadLibrary("ttgodenoise"); true
        } catch (_: Throwable) {
            false
        }

        @JvmStatic private external fun nativeCreate(): Long
        @JvmStatic private external fun nativeDestroy(h: Long)

        /** Denoise `buf` in place and return its voice level. */
        @JvmStatic private external fun nativeProcess(h: Long, buf: FloatArray): Float
    }
}
