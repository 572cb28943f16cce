/* Stand-in for the voice SDK (dk.bearware) and its in-process server, written from this app's
 * callers, not from the maker's code. The behaviour is described in TeamTalkBase.java. */
package dk.bearware;

public class FileTransfer {
    /** nStatus: 0 closed, 1 error, 2 active, 3 finished. */
    public int nTransferID, nStatus, nChannelID;
    public String szLocalFilePath = "", szRemoteFileName = "";
    public long nFileSize, nTransferred;
    public boolean bInbound;
}
