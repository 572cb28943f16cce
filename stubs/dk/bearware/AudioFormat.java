/* Stand-in for the voice SDK (dk.bearware) and its in-process server, written from this app's
 * callers, not from the maker's code. The behaviour is described in TeamTalkBase.java. */
package dk.bearware;

public class AudioFormat {
    public int nAudioFmt, nSampleRate, nChannels;

    public AudioFormat(int fmt, int sampleRate, int channels) { nAudioFmt = fmt; nSampleRate = sampleRate; nChannels = channels; }
}
