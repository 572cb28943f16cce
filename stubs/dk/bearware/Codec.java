/* Stand-in for the voice SDK (dk.bearware) and its in-process server, written from this app's
 * callers, not from the maker's code. The behaviour is described in TeamTalkBase.java. */
package dk.bearware;

public interface Codec {
    int NO_CODEC = 0, SPEEX_CODEC = 1, SPEEX_VBR_CODEC = 2, OPUS_CODEC = 3;
}
