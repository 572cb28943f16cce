/* Stand-in for the voice SDK (dk.bearware) and its in-process server, written from this app's
 * callers, not from the maker's code. The behaviour is described in TeamTalkBase.java. */
package dk.bearware;

public interface ChannelType {
    int CHANNEL_PERMANENT = 0x1, CHANNEL_SOLO_TRANSMIT = 0x2, CHANNEL_CLASSROOM = 0x4, CHANNEL_OPERATOR_RECVONLY = 0x8,
        CHANNEL_NO_VOICEACTIVATION = 0x10, CHANNEL_NO_RECORDING = 0x20, CHANNEL_HIDDEN = 0x40;
}
