/* Stand-in for the voice SDK (dk.bearware) and its in-process server, written from this app's
 * callers, not from the maker's code. The behaviour is described in TeamTalkBase.java. */
package dk.bearware;

public interface ClientFlag {
    int CLIENT_SNDOUTPUT_READY = 0x2;
}
