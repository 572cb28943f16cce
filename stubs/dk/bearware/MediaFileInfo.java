/* Stand-in for the voice SDK (dk.bearware) and its in-process server, written from this app's
 * callers, not from the maker's code. The behaviour is described in TeamTalkBase.java. */
package dk.bearware;

public class MediaFileInfo {
    public int nStatus, uElapsedMSec, uDurationMSec;
}
