/* Stand-in for the voice SDK (dk.bearware) and its in-process server, written from this app's
 * callers, not from the maker's code. The behaviour is described in TeamTalkBase.java. */
package dk.bearware;

public class TTMessage {
    public int nClientEvent, nSource, ttType;
    public boolean bActive;
    public Channel channel;
    public User user;
    public TextMessage textmessage;
    public ClientErrorMsg clienterrormsg;
    public UserAccount useraccount;
    public BannedUser banneduser;
    public ServerProperties serverproperties;
    public ServerStatistics serverstatistics;
    public RemoteFile remotefile;
    public FileTransfer filetransfer;
    public MediaFileInfo mediafileinfo;
    public SoundDevice sounddevice;
}
