/* Stand-in for the voice SDK (dk.bearware) and its in-process server, written from this app's
 * callers, not from the maker's code. The behaviour is described in TeamTalkBase.java. */
package dk.bearware;

public class Channel {
    public int nChannelID, nParentID, uChannelType, nMaxUsers, nTimeOutTimerVoiceMSec, nTimeOutTimerMediaFileMSec;
    public String szName = "", szTopic = "", szPassword = "", szOpPassword = "";
    public boolean bPassword;
    public long nDiskQuota;
    public AudioCodec audiocodec = new AudioCodec();
    public AudioConfig audiocfg = new AudioConfig();
    /** Classroom list: rows of {user id, transmit bits}; a {0, 0} row is free. */
    public int[][] transmitUsers = new int[16][2];

    public Channel() {}
    /** The nested objects are always allocated, so both flags are accepted as they come. */
    public Channel(boolean initCodec, boolean initConfig) {}
}
