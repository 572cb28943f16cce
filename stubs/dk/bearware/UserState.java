/* Stand-in for the voice SDK (dk.bearware) and its in-process server, written from this app's
 * callers, not from the maker's code. The behaviour is described in TeamTalkBase.java. */
package dk.bearware;

public interface UserState {
    int USERSTATE_VOICE = 0x1, USERSTATE_MUTE_VOICE = 0x2, USERSTATE_MUTE_MEDIAFILE = 0x4, USERSTATE_MEDIAFILE_AUDIO = 0x20;
}
