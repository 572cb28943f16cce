/* Stand-in for the voice SDK (dk.bearware) and its in-process server, written from this app's
 * callers, not from the maker's code. The behaviour is described in TeamTalkBase.java. */
package dk.bearware;

public class AudioBlock {
    /** nSamples counts samples per channel; lpRawAudio is 16-bit little-endian interleaved PCM. */
    public int nStreamID, nSampleRate, nChannels, nSamples, uSampleIndex;
    public byte[] lpRawAudio;
}
