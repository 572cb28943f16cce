/* Stand-in for the voice SDK (dk.bearware) and its in-process server, written from this app's
 * callers, not from the maker's code. The behaviour is described in TeamTalkBase.java. */
package dk.bearware;

public interface AudioFileFormat {
    int AFF_NONE = 0, AFF_WAVE_FORMAT = 2, AFF_MP3_128KBIT_FORMAT = 7;
}
