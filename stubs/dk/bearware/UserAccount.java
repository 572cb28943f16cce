/* Stand-in for the voice SDK (dk.bearware) and its in-process server, written from this app's
 * callers, not from the maker's code. The behaviour is described in TeamTalkBase.java. */
package dk.bearware;

public class UserAccount {
    public String szUsername = "", szPassword = "", szNote = "", szInitChannel = "", szLastModified = "", szLastLoginTime = "";
    public int uUserType, uUserRights, nAudioCodecBpsLimit;
    public int[] autoOperatorChannels = new int[16];
    public AbusePrevention abusePrevent = new AbusePrevention();
}
