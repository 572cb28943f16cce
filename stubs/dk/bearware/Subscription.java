/* Stand-in for the voice SDK (dk.bearware) and its in-process server, written from this app's
 * callers, not from the maker's code. The behaviour is described in TeamTalkBase.java. */
package dk.bearware;

public interface Subscription {
    int SUBSCRIBE_USER_MSG = 0x1, SUBSCRIBE_CHANNEL_MSG = 0x2, SUBSCRIBE_BROADCAST_MSG = 0x4, SUBSCRIBE_CUSTOM_MSG = 0x8,
        SUBSCRIBE_VOICE = 0x10, SUBSCRIBE_VIDEOCAPTURE = 0x20, SUBSCRIBE_DESKTOP = 0x40, SUBSCRIBE_MEDIAFILE = 0x100;
}
