/* Stand-in for the voice SDK (dk.bearware) and its in-process server, written from this app's
 * callers, not from the maker's code. The behaviour is described in TeamTalkBase.java. */
package dk.bearware;

public interface MediaFileStatus {
    int MFS_ERROR = 1, MFS_STARTED = 2, MFS_FINISHED = 3, MFS_ABORTED = 4;
}
