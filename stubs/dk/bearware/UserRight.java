/* Stand-in for the voice SDK (dk.bearware) and its in-process server, written from this app's
 * callers, not from the maker's code. The behaviour is described in TeamTalkBase.java. */
package dk.bearware;

public interface UserRight {
    int USERRIGHT_VIEW_ALL_USERS = 0x2, USERRIGHT_CREATE_TEMPORARY_CHANNEL = 0x4, USERRIGHT_MODIFY_CHANNELS = 0x8,
        USERRIGHT_KICK_USERS = 0x20, USERRIGHT_BAN_USERS = 0x40, USERRIGHT_MOVE_USERS = 0x80, USERRIGHT_OPERATOR_ENABLE = 0x100;
}
