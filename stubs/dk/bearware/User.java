/* Stand-in for the voice SDK (dk.bearware) and its in-process server, written from this app's
 * callers, not from the maker's code. The behaviour is described in TeamTalkBase.java. */
package dk.bearware;

public class User {
    public int nUserID, nChannelID, nStatusMode, uUserState, uUserType, uLocalSubscriptions;
    public String szUsername = "", szNickname = "", szStatusMsg = "", szClientName = "", szIPAddress = "";
    public int nVolumeVoice = SoundLevel.SOUND_VOLUME_DEFAULT, nVolumeMediaFile = SoundLevel.SOUND_VOLUME_DEFAULT;
    public boolean[] stereoPlaybackVoice = {true, true}, stereoPlaybackMediaFile = {true, true};
}
