/* Stand-in for the voice SDK (dk.bearware) and its in-process server, written from this app's
 * callers, not from the maker's code. The behaviour is described in TeamTalkBase.java. */
package dk.bearware;

public class ServerProperties {
    public String szServerName = "", szMOTD = "", szMOTDRaw = "", szServerVersion = "";
    public int nMaxUsers, nTcpPort, nUdpPort, nUserTimeout, nMaxLoginAttempts, nMaxLoginsPerIPAddress, nLoginDelayMSec;
    public int nMaxVoiceTxPerSecond, nMaxMediaFileTxPerSecond, nMaxVideoCaptureTxPerSecond, nMaxDesktopTxPerSecond,
        nMaxTotalTxPerSecond, uServerLogEvents;
    public boolean bAutoSave;
}
