/* Stand-in for the voice SDK (dk.bearware) and its in-process server, written from this app's
 * callers, not from the maker's code.
 *
 * A client of this class talks to a Server object in the same process: one per resolved address
 * and TCP port, made on the first connect, shared by the app's sessions, bots and bridge ends.
 * connect() returns at once; CON_SUCCESS (10) follows when the host name resolves, else
 * CON_FAILED (20). A new server has the root channel 1 and the account admin/admin (admin type);
 * an empty username logs in as a default user. Commands return an id (negative when not sent) and
 * queue CMD_SUCCESS (220) or CMD_ERROR (210) with that id after the events they cause. Rights are
 * the account's (admins may do all). Events are read with getMessage().
 * Audio: insertAudioBlock() reaches the clients in the sender's channel that subscribe to its
 * voice; they see the talker's voice state until an empty block or 500 ms without blocks.
 * Files live in a temporary folder per server. Media files are read for real, paced in real time.
 * A media stream's blocks are scaled by the gain level of its preprocessor
 * (TEAMTALK_AUDIOPREPROCESSOR), at start and on update. Recordings are 16-bit PCM at 48 kHz, as
 * WAV, or as MP3 at 128 kbit/s when that format is asked for: the samples are handed on to
 * Debian's lame, run as a process.
 * Limits of the stand-in: no network and no voice codecs; other volumes, mutes and gains are
 * stored, not applied; media audio is passed on only for 16-bit PCM WAV files; in recordings,
 * blocks of other rates are written unchanged, and blocks of talkers at the same time follow each
 * other instead of being mixed. */
package dk.bearware;

import java.io.*;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.util.*;

public class TeamTalkBase {
    private static String licenseName = "", licenseKey = "";

    // server-side state of this client, guarded by the server's lock
    volatile Server srv;
    final User me = new User();
    UserAccount account = new UserAccount();
    final Map<Integer, Integer> subs = new HashMap<>();
    final Map<Integer, User> local = new HashMap<>();
    final Set<Integer> hearing = new HashSet<>();
    long sent, recv;
    private volatile long lastVoice;
    private Stream stream;

    // client-side state
    private int gen, nextCmd = 1, flags, outVolume = SoundLevel.SOUND_VOLUME_DEFAULT;
    private boolean connecting, closed, outMute;
    private EncryptionContext crypt;
    private final ArrayDeque<TTMessage> queue = new ArrayDeque<>();
    private final Map<Integer, FileTransfer> transfers = new HashMap<>();
    private final Map<Long, ArrayDeque<AudioBlock>> blocks = new HashMap<>();
    private Server.Wav muxed;
    private final Map<Integer, Object[]> storage = new HashMap<>();
    private final Map<Integer, Server.Wav> userWavs = new HashMap<>();

    public static boolean setLicenseInformation(String name, String key) {
        licenseName = name;
        licenseKey = key;
        return false; // no key is accepted; nothing depends on it
    }

    /**
     * A fixed text in this stub, where the SDK returns the version of the library it loaded.
     */
    public static String getVersion() { return "5.x-standin"; }

    /**
     * Only these four codes get their own text in this stub; the SDK has a message for each of its
     * client error codes, and every other code here falls through to "Error " plus the number.
     */
    public static String getErrorMessage(int code) {
        switch (code) {
            case 0: return "Success";
            case 10: return "The connection could not be encrypted";
            case 1000: return "Command failed";
            case 2000: return "Not connected";
            default: return "Error " + code;
        }
    }

    // ---- connection

    public synchronized boolean connect(final String host, final int tcpPort, int udpPort, int localTcp, int localUdp, boolean encrypted) {
        // The UDP port, both local ports and the encrypted flag are ignored in this stub, which
        // only looks up the host and TCP port. The SDK uses them to open the TCP and UDP
        // connections, with encryption when asked for.
        if (closed || connecting || srv != null) return false;
        connecting = true;
        final int g = ++gen;
        Server.thread("standin-connect", () -> {
            Server s = null;
            try {
                s = Server.get(InetAddress.getByName(host).getHostAddress(), tcpPort);
            } catch (IOException ignored) {
            }
            synchronized (TeamTalkBase.this) {
                if (g != gen) return;
                connecting = false;
                srv = s;
                post(Server.ev(s != null ? 10 : 20, 0));
            }
        });
        return true;
    }

    public boolean disconnect() {
        Server s;
        synchronized (this) {
            gen++;
            connecting = false;
            s = srv;
        }
        if (s != null) synchronized (s) {
            s.logout(this);
            srv = null;
        }
        synchronized (queue) {
            queue.clear();
            blocks.clear();
        }
        return true;
    }

    public boolean closeTeamTalk() {
        disconnect();
        synchronized (this) { closed = true; }
        stopRecordingMuxedAudioFile();
        synchronized (queue) {
            for (Server.Wav w : userWavs.values()) w.close();
            userWavs.clear();
            storage.clear();
        }
        return true;
    }

    /**
     * The context is only copied and kept in this stub; no connection here is ever encrypted. The
     * SDK uses it to set up the encrypted connection.
     */
    public boolean setEncryptionContext(EncryptionContext ctx) {
        crypt = Server.copy(ctx);
        return true;
    }

    /**
     * This stub only ever sets or clears CLIENT_SNDOUTPUT_READY. The SDK's flags also report the
     * connection, login and sound-input state, so callers that test those bits here always see
     * them clear.
     */
    public int getFlags() { return flags; }

    /**
     * The device id is ignored, and this stub succeeds for any id without opening a device. The
     * SDK opens that output device and fails when it cannot.
     */
    public boolean initSoundOutputDevice(int deviceId) { flags |= ClientFlag.CLIENT_SNDOUTPUT_READY; return true; }

    public boolean closeSoundOutputDevice() { flags &= ~ClientFlag.CLIENT_SNDOUTPUT_READY; return true; }

    /**
     * Does nothing in this stub, where no input device is ever opened, and it always reports
     * success.
     */
    public boolean closeSoundInputDevice() { return true; }

    public boolean setSoundOutputVolume(int volume) { outVolume = volume; return true; }

    public boolean setSoundOutputMute(boolean mute) { outMute = mute; return true; }

    // ---- events

    void post(TTMessage m) {
        synchronized (queue) {
            queue.add(m);
            queue.notifyAll();
        }
    }

    public boolean getMessage(TTMessage msg, int waitMs) {
        Server s = srv;
        if (s != null) synchronized (s) {
            long now = System.currentTimeMillis();
            for (Integer uid : new ArrayList<>(hearing)) {
                TeamTalkBase t = s.users.get(uid);
                if (t == null || now - t.lastVoice > 500 || t.me.nChannelID == 0) {
                    hearing.remove(uid);
                    if (t != null) s.post(this, 500, 0, t);
                }
            }
        }
        TTMessage m;
        synchronized (queue) {
            long end = System.currentTimeMillis() + Math.max(0, waitMs);
            while (queue.isEmpty() && System.currentTimeMillis() < end) {
                try {
                    queue.wait(Math.max(1, end - System.currentTimeMillis()));
                } catch (InterruptedException e) {
                    return false;
                }
            }
            m = queue.poll();
        }
        if (m == null) return false;
        Server.copyInto(m, msg);
        return true;
    }

    // ---- commands

    /** A command body: returns null for success, an error text, or "" when it answers later itself. */
    private interface Cmd {
        String run(Server s, int id);
    }

    private int cmd(boolean login, Cmd c) {
        Server s = srv;
        if (s == null) return -1;
        synchronized (s) {
            if (srv != s || login != (me.nUserID != 0)) return -1;
            int id = nextCmd++;
            String err = c.run(s, id);
            if (err == null) post(Server.ev(220, id));
            else if (!err.isEmpty()) error(id, err);
            return id;
        }
    }

    private void error(int id, String text) {
        TTMessage m = Server.ev(210, id);
        m.clienterrormsg = new ClientErrorMsg();
        m.clienterrormsg.nErrorNo = 1000;
        m.clienterrormsg.szErrorMsg = text;
        post(m);
    }

    boolean admin() { return (account.uUserType & UserType.USERTYPE_ADMIN) != 0; }

    private boolean may(int right) { return admin() || (account.uUserRights & right) != 0; }

    private boolean op(Server s, int chan) { return admin() || s.ops(chan).contains(me.nUserID); }

    int subs(int uid) {
        Integer v = subs.get(uid);
        return v == null ? Server.DEFAULT_SUBS : v;
    }

    public int doLoginEx(final String nick, final String username, final String password, final String clientName) {
        return cmd(false, (s, id) -> {
            UserAccount a = s.accounts.get(username);
            if (a == null && username.isEmpty()) {
                a = new UserAccount();
                a.uUserType = 1;
                a.uUserRights = Server.DEFAULT_RIGHTS;
            } else if (a == null || !a.szPassword.equals(password)) return "Invalid username or password.";
            boolean isAdmin = (a.uUserType & UserType.USERTYPE_ADMIN) != 0;
            if (a.uUserType == 0) return "This account is disabled.";
            if (!isAdmin && s.banned(username, "127.0.0.1", null)) return "You are banned from this server.";
            if (s.props.nMaxUsers > 0 && s.users.size() >= s.props.nMaxUsers) return "The server is full.";
            if (!isAdmin && !username.isEmpty() && (a.uUserRights & 1) == 0)
                for (TeamTalkBase o : s.users.values()) if (o.me.szUsername.equals(username)) return "This account is already logged in.";
            a.szLastLoginTime = Server.now("yyyy/MM/dd HH:mm");
            account = Server.copy(a);
            me.nUserID = s.nextUser++;
            me.nChannelID = 0; me.nStatusMode = 0; me.uUserState = 0; me.szStatusMsg = "";
            me.szNickname = nick; me.szUsername = username; me.szClientName = clientName; me.szIPAddress = "127.0.0.1";
            me.uUserType = isAdmin ? UserType.USERTYPE_ADMIN : 1;
            s.users.put(me.nUserID, this);
            TTMessage m = Server.ev(230, me.nUserID);
            m.useraccount = Server.copy(account);
            post(m);
            for (Channel c : s.channels.values()) {
                m = Server.ev(320, 0);
                m.channel = Server.copy(c);
                post(m);
            }
            for (TeamTalkBase o : s.users.values()) {
                s.post(this, 260, 0, o);
                if (o != this) s.post(o, 260, 0, this);
            }
            for (TeamTalkBase o : s.users.values()) if (o.me.nChannelID > 0) s.post(this, 290, 0, o);
            m = Server.ev(350, 0);
            m.serverproperties = Server.copy(s.props);
            post(m);
            return null;
        });
    }

    public int doJoinChannelByID(final int chanId, final String password) {
        return cmd(true, (s, id) -> {
            Channel c = s.channels.get(chanId);
            return c == null ? "The channel does not exist." : s.join(this, c, password, true);
        });
    }

    /** Joins the channel of that parent and name, creating it (not permanent) when it is missing. */
    public int doJoinChannel(final Channel chan) {
        return cmd(true, (s, id) -> {
            Channel c = s.child(chan.nParentID, chan.szName.trim());
            if (c == null) {
                if (!may(UserRight.USERRIGHT_CREATE_TEMPORARY_CHANNEL | UserRight.USERRIGHT_MODIFY_CHANNELS)) return Server.NO_RIGHT;
                String err = s.create(chan, true);
                if (err != null) return err;
                c = s.child(chan.nParentID, chan.szName.trim());
                String e = s.join(this, c, chan.szPassword, false);
                s.ops(c.nChannelID).add(me.nUserID);
                return e;
            }
            return s.join(this, c, chan.szPassword, true);
        });
    }

    public int doLeaveChannel() {
        return cmd(true, (s, id) -> {
            if (me.nChannelID == 0) return "You are not in a channel.";
            s.leave(this);
            return null;
        });
    }

    public int doMakeChannel(final Channel chan) {
        return cmd(true, (s, id) -> may(UserRight.USERRIGHT_MODIFY_CHANNELS) ? s.create(chan, false) : Server.NO_RIGHT);
    }

    public int doUpdateChannel(final Channel chan) {
        return cmd(true, (s, id) -> {
            Channel old = s.channels.get(chan.nChannelID);
            if (old == null) return "The channel does not exist.";
            if (!may(UserRight.USERRIGHT_MODIFY_CHANNELS) && !op(s, old.nChannelID)) return Server.NO_RIGHT;
            Channel c = Server.copy(chan);
            c.nParentID = old.nParentID;
            if (c.nChannelID == 1) c.szName = old.szName;
            c.bPassword = !c.szPassword.isEmpty();
            s.channels.put(c.nChannelID, c);
            s.channelEvent(330, c);
            return null;
        });
    }

    public int doRemoveChannel(final int chanId) {
        return cmd(true, (s, id) -> {
            if (!may(UserRight.USERRIGHT_MODIFY_CHANNELS)) return Server.NO_RIGHT;
            if (chanId == 1 || !s.channels.containsKey(chanId)) return "This channel cannot be removed.";
            s.removeChannel(chanId);
            return null;
        });
    }

    public int doChangeNickname(final String nick) {
        return cmd(true, (s, id) -> {
            if (!admin() && (account.uUserRights & 262144) != 0) return Server.NO_RIGHT;
            me.szNickname = nick;
            s.toAll(280, 0, this);
            return null;
        });
    }

    public int doChangeStatus(final int mode, final String msg) {
        return cmd(true, (s, id) -> {
            me.nStatusMode = mode;
            me.szStatusMsg = msg;
            s.toAll(280, 0, this);
            return null;
        });
    }

    public int doTextMessage(final TextMessage text) {
        return cmd(true, (s, id) -> {
            TextMessage t = Server.copy(text);
            t.nFromUserID = me.nUserID;
            int type = t.nMsgType, bytes = t.szMessage.length() * 2;
            List<TeamTalkBase> to = new ArrayList<>();
            if (type == TextMsgType.MSGTYPE_USER || type == TextMsgType.MSGTYPE_CUSTOM) {
                TeamTalkBase r = s.users.get(t.nToUserID);
                if (r == null) return "The user is not online.";
                int bit = type == TextMsgType.MSGTYPE_USER ? Subscription.SUBSCRIBE_USER_MSG : Subscription.SUBSCRIBE_CUSTOM_MSG;
                if ((r.subs(me.nUserID) & bit) != 0) to.add(r);
                if (type == TextMsgType.MSGTYPE_USER) for (TeamTalkBase v : s.users.values())
                    if (v != r && v != this && v.admin() && ((v.subs(me.nUserID) | v.subs(r.me.nUserID)) & 0x10000) != 0) to.add(v);
            } else if (type == TextMsgType.MSGTYPE_CHANNEL) {
                Channel c = s.channels.get(t.nChannelID);
                if (c == null) return "The channel does not exist.";
                if (me.nChannelID != c.nChannelID && !admin()) return "You are not in this channel.";
                if ((c.uChannelType & ChannelType.CHANNEL_CLASSROOM) != 0 && !op(s, c.nChannelID)
                    && !Server.transmitAllowed(c, me.nUserID, 64)) return "You may not send messages to this channel.";
                for (TeamTalkBase v : s.users.values()) {
                    int sb = v.subs(me.nUserID);
                    if (v.me.nChannelID == c.nChannelID ? (sb & Subscription.SUBSCRIBE_CHANNEL_MSG) != 0 : v.admin() && (sb & 0x20000) != 0) to.add(v);
                }
            } else if (type == TextMsgType.MSGTYPE_BROADCAST) {
                if (!may(16)) return Server.NO_RIGHT;
                for (TeamTalkBase v : s.users.values()) if ((v.subs(me.nUserID) & Subscription.SUBSCRIBE_BROADCAST_MSG) != 0) to.add(v);
            } else return "Unknown message type.";
            s.rx += bytes; sent += bytes;
            for (TeamTalkBase v : to) {
                TTMessage m = Server.ev(310, 0);
                m.textmessage = Server.copy(t);
                v.post(m);
                s.tx += bytes; v.recv += bytes;
            }
            return null;
        });
    }

    public int doSubscribe(int userId, int bits) { return subscribe(userId, bits, true); }

    public int doUnsubscribe(int userId, int bits) { return subscribe(userId, bits, false); }

    private int subscribe(final int userId, final int bits, final boolean on) {
        return cmd(true, (s, id) -> {
            TeamTalkBase t = s.users.get(userId);
            if (t == null) return "The user is not online.";
            if ((bits & 0xFFFF0000) != 0 && !admin()) return Server.NO_RIGHT;
            subs.put(userId, on ? subs(userId) | bits : subs(userId) & ~bits);
            s.post(this, 280, 0, t);
            return null;
        });
    }

    public int doChannelOp(final int userId, final int chanId, final boolean makeOp) {
        return cmd(true, (s, id) -> {
            TeamTalkBase t = s.users.get(userId);
            if (t == null || !s.channels.containsKey(chanId)) return "No such user or channel.";
            if (!may(UserRight.USERRIGHT_OPERATOR_ENABLE) && !op(s, chanId)) return Server.NO_RIGHT;
            if (makeOp) s.ops(chanId).add(userId); else s.ops(chanId).remove(userId);
            s.toAll(280, 0, t);
            return null;
        });
    }

    public int doKickUser(final int userId, final int chanId) {
        return cmd(true, (s, id) -> {
            TeamTalkBase t = s.users.get(userId);
            if (t == null) return "The user is not online.";
            if (chanId == 0 ? !may(UserRight.USERRIGHT_KICK_USERS) : !op(s, chanId) && !may(UserRight.USERRIGHT_KICK_USERS)) return Server.NO_RIGHT;
            if (chanId != 0 && t.me.nChannelID != chanId) return "The user is not in that channel.";
            TTMessage m = Server.ev(250, chanId);
            m.ttType = 17;
            m.user = s.view(t, this);
            t.post(m);
            if (chanId != 0) s.leave(t);
            else {
                s.logout(t);
                t.srv = null;
                t.post(Server.ev(30, 0));
            }
            return null;
        });
    }

    public int doMoveUser(final int userId, final int chanId) {
        return cmd(true, (s, id) -> {
            TeamTalkBase t = s.users.get(userId);
            Channel c = s.channels.get(chanId);
            if (t == null || c == null) return "No such user or channel.";
            if (!may(UserRight.USERRIGHT_MOVE_USERS)) return Server.NO_RIGHT;
            return t.me.nChannelID == chanId ? null : s.join(t, c, "", false);
        });
    }

    // ---- bans

    public int doBanUser(final int userId, final int chanId) {
        return cmd(true, (s, id) -> {
            TeamTalkBase t = s.users.get(userId);
            if (t == null) return "The user is not online.";
            int types = (chanId > 0 ? BanType.BANTYPE_CHANNEL : 0)
                | (t.me.szUsername.isEmpty() ? BanType.BANTYPE_IPADDR : BanType.BANTYPE_USERNAME);
            return ban(s, t.me.szNickname, t.me.szUsername, t.me.szIPAddress, chanId, types);
        });
    }

    public int doBanUserEx(final int userId, final int banTypes) {
        return cmd(true, (s, id) -> {
            TeamTalkBase t = s.users.get(userId);
            if (t == null) return "The user is not online.";
            int chan = (banTypes & BanType.BANTYPE_CHANNEL) != 0 ? t.me.nChannelID : 0;
            return ban(s, t.me.szNickname, t.me.szUsername, t.me.szIPAddress, chan, banTypes);
        });
    }

    public int doBanIPAddress(final String ip, final int chanId) {
        return cmd(true, (s, id) -> ban(s, "", "", ip, chanId,
            BanType.BANTYPE_IPADDR | (chanId > 0 ? BanType.BANTYPE_CHANNEL : 0)));
    }

    private String ban(Server s, String nick, String user, String ip, int chan, int types) {
        if (!may(UserRight.USERRIGHT_BAN_USERS) && !(chan > 0 && op(s, chan))) return Server.NO_RIGHT;
        if (chan > 0 && !s.channels.containsKey(chan)) return "The channel does not exist.";
        BannedUser b = new BannedUser();
        b.szNickname = nick; b.szUsername = user; b.szIPAddress = ip; b.uBanTypes = types;
        b.szChannelPath = chan > 0 ? s.path(chan) : "";
        b.szBanTime = Server.now("yyyy/MM/dd HH:mm");
        b.szOwner = me.szUsername;
        s.bans.add(b);
        return null;
    }

    public int doUnBanUserEx(final BannedUser ban) {
        return cmd(true, (s, id) -> {
            boolean chanBan = (ban.uBanTypes & BanType.BANTYPE_CHANNEL) != 0;
            if (!may(UserRight.USERRIGHT_BAN_USERS) && !(chanBan && op(s, s.idFromPath(ban.szChannelPath)))) return Server.NO_RIGHT;
            for (Iterator<BannedUser> it = s.bans.iterator(); it.hasNext(); ) {
                BannedUser b = it.next();
                if (b.uBanTypes == ban.uBanTypes && b.szIPAddress.equals(ban.szIPAddress)
                    && b.szUsername.equals(ban.szUsername) && b.szChannelPath.equals(ban.szChannelPath)) {
                    it.remove();
                    return null;
                }
            }
            return "No such ban.";
        });
    }

    public int doListBans(final int chanId, final int index, final int count) {
        return cmd(true, (s, id) -> {
            if (!may(UserRight.USERRIGHT_BAN_USERS) && !(chanId > 0 && op(s, chanId))) return Server.NO_RIGHT;
            String path = chanId > 0 ? s.path(chanId) : "";
            List<Object> l = new ArrayList<>();
            for (BannedUser b : s.bans)
                if (((b.uBanTypes & BanType.BANTYPE_CHANNEL) != 0) == (chanId > 0) && b.szChannelPath.equalsIgnoreCase(path)) l.add(b);
            list(id, l, index, count);
            return null;
        });
    }

    /** Sends one event per entry between CMD_PROCESSING on and off. */
    private void list(int id, List<Object> items, int index, int count) {
        TTMessage m = Server.ev(200, id);
        m.bActive = true;
        post(m);
        for (int i = Math.max(0, index); i < items.size() && i - index < count; i++) {
            Object o = items.get(i);
            m = Server.ev(o instanceof BannedUser ? 400 : 390, 0);
            if (o instanceof BannedUser) m.banneduser = Server.copy((BannedUser) o);
            else m.useraccount = Server.copy((UserAccount) o);
            post(m);
        }
        post(Server.ev(200, id));
    }

    // ---- accounts and server

    public int doListUserAccounts(final int index, final int count) {
        return cmd(true, (s, id) -> {
            if (!admin()) return Server.NO_RIGHT;
            list(id, new ArrayList<Object>(s.accounts.values()), index, count);
            return null;
        });
    }

    /** Adds an account, or replaces the one of the same username. */
    public int doNewUserAccount(final UserAccount acc) {
        return cmd(true, (s, id) -> {
            if (!admin()) return Server.NO_RIGHT;
            UserAccount a = Server.copy(acc);
            a.szUsername = a.szUsername.trim();
            a.szLastModified = Server.now("yyyy/MM/dd HH:mm");
            UserAccount old = s.accounts.put(a.szUsername, a);
            if (old != null) a.szLastLoginTime = old.szLastLoginTime;
            accountEvent(s, 410, a);
            return null;
        });
    }

    public int doDeleteUserAccount(final String username) {
        return cmd(true, (s, id) -> {
            if (!admin()) return Server.NO_RIGHT;
            UserAccount a = s.accounts.remove(username);
            if (a == null) return "No such account.";
            accountEvent(s, 420, a);
            return null;
        });
    }

    private static void accountEvent(Server s, int event, UserAccount a) {
        for (TeamTalkBase v : s.users.values()) if (v.admin()) {
            TTMessage m = Server.ev(event, 0);
            m.useraccount = Server.copy(a);
            v.post(m);
        }
    }

    public int doUpdateServer(final ServerProperties p) {
        return cmd(true, (s, id) -> {
            if (!may(2048)) return Server.NO_RIGHT;
            String version = s.props.szServerVersion;
            Server.copyInto(p, s.props);
            s.props.szServerVersion = version;
            for (TeamTalkBase v : s.users.values()) {
                TTMessage m = Server.ev(350, 0);
                m.serverproperties = Server.copy(s.props);
                v.post(m);
            }
            return null;
        });
    }

    /** Nothing is kept on disk: the stand-in's server lives as long as the process. */
    public int doSaveConfig() { return cmd(true, (s, id) -> may(2048) ? null : Server.NO_RIGHT); }

    public int doQueryServerStats() {
        return cmd(true, (s, id) -> {
            if (!admin()) return Server.NO_RIGHT;
            TTMessage m = Server.ev(360, 0);
            m.serverstatistics = new ServerStatistics();
            m.serverstatistics.nUptimeMSec = System.currentTimeMillis() - s.started;
            m.serverstatistics.nTotalBytesTX = s.tx;
            m.serverstatistics.nTotalBytesRX = s.rx;
            post(m);
            return null;
        });
    }

    // ---- queries

    private interface Query {
        boolean run(Server s);
    }

    private boolean query(Query q) {
        Server s = srv;
        if (s == null) return false;
        synchronized (s) { return me.nUserID != 0 && q.run(s); }
    }

    public boolean getServerProperties(ServerProperties out) { return query(s -> { Server.copyInto(s.props, out); return true; }); }

    public boolean getMyUserAccount(UserAccount out) { return query(s -> { Server.copyInto(account, out); return true; }); }

    public boolean getUser(int userId, User out) {
        return query(s -> {
            TeamTalkBase t = s.users.get(userId);
            if (t != null) Server.copyInto(s.view(this, t), out);
            return t != null;
        });
    }

    public boolean getClientStatistics(ClientStatistics out) {
        return query(s -> {
            out.nUdpBytesSent = sent; out.nUdpBytesRecv = recv;
            // Both ping times are fixed at zero in this stub. The SDK measures them on the live
            // connection.
            out.nUdpPingTimeMs = 0; out.nTcpPingTimeMs = 0;
            return true;
        });
    }

    public int getRootChannelID() { return srv != null && me.nUserID != 0 ? 1 : 0; }

    public int getMyChannelID() { return me.nChannelID; }

    public String getChannelPath(int chanId) {
        String[] p = new String[1];
        query(s -> (p[0] = s.path(chanId)) != null);
        return p[0];
    }

    public int getChannelIDFromPath(String path) {
        int[] id = new int[1];
        query(s -> (id[0] = s.idFromPath(path)) > 0);
        return id[0];
    }

    public boolean isChannelOperator(int userId, int chanId) { return query(s -> s.ops(chanId).contains(userId)); }

    public boolean getChannelFiles(int chanId, RemoteFile[] out, IntPtr count) {
        return query(s -> {
            if (!s.channels.containsKey(chanId)) return false;
            int n = 0;
            for (RemoteFile f : s.files.values()) if (f.nChannelID == chanId && n < Math.min(count.value, out.length)) out[n++] = Server.copy(f);
            count.value = n;
            return true;
        });
    }

    // ---- per-user playback settings (stored, seen in this client's copy of the user)

    private User local(int userId) {
        User l = local.get(userId);
        if (l == null) local.put(userId, l = new User());
        return l;
    }

    public boolean setUserVolume(int userId, int streamType, int volume) {
        return query(s -> {
            if (streamType == StreamType.STREAMTYPE_VOICE) local(userId).nVolumeVoice = volume;
            else local(userId).nVolumeMediaFile = volume;
            return true;
        });
    }

    public boolean setUserMute(int userId, int streamType, boolean mute) {
        int bit = streamType == StreamType.STREAMTYPE_VOICE ? UserState.USERSTATE_MUTE_VOICE : UserState.USERSTATE_MUTE_MEDIAFILE;
        return query(s -> {
            User l = local(userId);
            l.uUserState = mute ? l.uUserState | bit : l.uUserState & ~bit;
            return true;
        });
    }

    public boolean setUserStereo(int userId, int streamType, boolean left, boolean right) {
        return query(s -> {
            boolean[] lr = {left, right};
            if (streamType == StreamType.STREAMTYPE_VOICE) local(userId).stereoPlaybackVoice = lr;
            else local(userId).stereoPlaybackMediaFile = lr;
            return true;
        });
    }

    // ---- audio

    /** Blocks of a user and stream type are kept for acquireUserAudioBlock (format not converted). */
    public boolean enableAudioBlockEvent(int userId, int streamType, AudioFormat fmt, boolean enable) {
        long key = ((long) userId << 32) | streamType;
        synchronized (queue) {
            if (enable) { if (!blocks.containsKey(key)) blocks.put(key, new ArrayDeque<>()); }
            else blocks.remove(key);
        }
        return true;
    }

    public AudioBlock acquireUserAudioBlock(int streamType, int userId) {
        synchronized (queue) {
            ArrayDeque<AudioBlock> q = blocks.get(((long) userId << 32) | streamType);
            return q == null ? null : q.poll();
        }
    }

    /** An empty block ends the stream; false when not in a channel or not allowed to talk. */
    public boolean insertAudioBlock(AudioBlock block) {
        Server s = srv;
        if (s == null) return false;
        synchronized (s) {
            if (me.nUserID == 0) return false;
            if (block == null || block.lpRawAudio == null || block.nSamples <= 0) {
                s.endVoice(this);
                return true;
            }
            Channel c = s.channels.get(me.nChannelID);
            if (c == null || !may(4096)) return false;
            if ((c.uChannelType & ChannelType.CHANNEL_CLASSROOM) != 0 && !op(s, c.nChannelID) && !Server.transmitAllowed(c, me.nUserID, 1)) return false;
            lastVoice = System.currentTimeMillis();
            AudioBlock b = Server.copy(block);
            s.audio(this, StreamType.STREAMTYPE_VOICE, b, b.lpRawAudio.length);
            return true;
        }
    }

    /** A block from a user reaches this client: audio-block event, recordings; own audio is only recorded. */
    void receive(int userId, int streamType, AudioBlock b, boolean heard) {
        synchronized (queue) {
            ArrayDeque<AudioBlock> q = blocks.get(((long) userId << 32) | streamType);
            if (q != null && heard) {
                if (q.size() > 250) q.poll(); // nobody takes them: keep the newest, no more events
                else post(Server.ev(570, userId));
                q.add(b);
            }
            if (muxed != null) muxed.write(b);
            Object[] st = storage.get(userId);
            if (st != null) {
                Server.Wav w = userWavs.get(userId);
                if (w == null) try {
                    User u = me.nUserID == userId ? me : srv.users.get(userId).me;
                    String name = ((String) st[1]).isEmpty() ? "%starttime%-%nickname%" : (String) st[1];
                    name = name.replace("%nickname%", u.szNickname).replace("%username%", u.szUsername)
                        .replace("%userid%", "" + userId).replace("%starttime%", Server.now("yyyyMMdd-HHmmss"))
                        .replaceAll("[\\\\/:*?\"<>|]", "_");
                    boolean mp3 = (Integer) st[2] == AudioFileFormat.AFF_MP3_128KBIT_FORMAT;
                    userWavs.put(userId, w = new Server.Wav(new File((String) st[0], name + (mp3 ? ".mp3" : ".wav")), Math.max(1, b.nChannels), mp3));
                } catch (IOException | RuntimeException e) {
                    return;
                }
                w.write(b);
            }
        }
    }

    // ---- recording

    /** Writes what this client receives into one WAV or MP3 file, stereo when the codec is. */
    public boolean startRecordingMuxedAudioFile(AudioCodec codec, String filePath, int fileFormat) {
        int ch = codec != null && codec.nCodec == Codec.OPUS_CODEC && codec.opus.nChannels == 2 ? 2 : 1;
        synchronized (queue) {
            if (muxed != null) return false;
            try {
                muxed = new Server.Wav(new File(filePath), ch, fileFormat == AudioFileFormat.AFF_MP3_128KBIT_FORMAT);
            } catch (IOException e) {
                return false;
            }
        }
        return true;
    }

    public boolean stopRecordingMuxedAudioFile() {
        synchronized (queue) {
            if (muxed == null) return false;
            muxed.close();
            muxed = null;
        }
        return true;
    }

    /** One file per talk of the user, in the folder; an empty folder stops and finishes the file. */
    public boolean setUserMediaStorageDir(int userId, String folderPath, String fileNameVars, int fileFormat) {
        synchronized (queue) {
            Server.Wav w = userWavs.remove(userId);
            if (w != null) w.close();
            if (folderPath == null || folderPath.isEmpty()) storage.remove(userId);
            else storage.put(userId, new Object[]{folderPath, fileNameVars == null ? "" : fileNameVars, fileFormat});
        }
        return true;
    }

    // ---- files

    public int doSendFile(final int channelId, final String localFilePath) {
        return cmd(true, (s, id) -> {
            Channel c = s.channels.get(channelId);
            if (c == null) return "The channel does not exist.";
            if (me.nChannelID != channelId && !admin()) return "You are not in this channel.";
            if (!may(512)) return Server.NO_RIGHT;
            File src = new File(localFilePath);
            if (!src.isFile() || !src.canRead()) return "Cannot read the file " + localFilePath + ".";
            long used = 0;
            for (RemoteFile f : s.files.values()) if (f.nChannelID == channelId) {
                if (f.szFileName.equals(src.getName())) return "A file of that name is already in the channel.";
                used += f.nFileSize;
            }
            if (c.nDiskQuota > 0 && used + src.length() > c.nDiskQuota) return "The channel's disk quota is exceeded.";
            RemoteFile f = new RemoteFile();
            f.nFileID = s.nextFile++; f.nChannelID = channelId; f.szFileName = src.getName(); f.nFileSize = src.length();
            f.szUsername = me.szUsername;
            File dst;
            try {
                dst = new File(s.store(), "" + f.nFileID);
            } catch (IOException e) {
                return "The server cannot store files.";
            }
            transfer(s, id, f, src, dst, false);
            return "";
        });
    }

    public int doRecvFile(final int channelId, final int fileId, final String localFilePath) {
        return cmd(true, (s, id) -> {
            RemoteFile f = s.files.get(fileId);
            if (f == null || f.nChannelID != channelId) return "The file does not exist.";
            if (!may(1024)) return Server.NO_RIGHT;
            try {
                transfer(s, id, f, new File(s.store(), "" + fileId), new File(localFilePath), true);
            } catch (IOException e) {
                return "The server cannot read files.";
            }
            return "";
        });
    }

    public int doDeleteFile(final int channelId, final int fileId) {
        return cmd(true, (s, id) -> {
            RemoteFile f = s.files.get(fileId);
            if (f == null || f.nChannelID != channelId) return "The file does not exist.";
            if (!op(s, channelId) && (me.szUsername.isEmpty() || !me.szUsername.equals(f.szUsername))) return Server.NO_RIGHT;
            s.files.remove(fileId);
            try {
                new File(s.store(), "" + fileId).delete();
            } catch (IOException ignored) {
            }
            s.fileEvent(380, f);
            return null;
        });
    }

    public boolean getFileTransferInfo(int transferId, FileTransfer out) {
        Server s = srv;
        if (s == null) return false;
        synchronized (s) {
            FileTransfer t = transfers.get(transferId);
            if (t != null) Server.copyInto(t, out);
            return t != null;
        }
    }

    /** Copies the bytes on a worker thread, with a FILETRANSFER event per status; the id is the command's. */
    private void transfer(Server s, int id, RemoteFile f, File from, File to, boolean inbound) {
        FileTransfer t = new FileTransfer();
        t.nTransferID = id; t.nChannelID = f.nChannelID; t.nStatus = 2; t.bInbound = inbound;
        t.szLocalFilePath = (inbound ? to : from).getPath(); t.szRemoteFileName = f.szFileName; t.nFileSize = f.nFileSize;
        transfers.put(id, t);
        transferEvent(t);
        Server.thread("standin-file", () -> {
            String err = null;
            try (InputStream in = new FileInputStream(from); OutputStream out = new FileOutputStream(to)) {
                byte[] buf = new byte[65536];
                for (int n; (n = in.read(buf)) > 0; ) {
                    out.write(buf, 0, n);
                    synchronized (s) { t.nTransferred += n; }
                }
            } catch (IOException e) {
                err = "The file transfer failed: " + e.getMessage();
            }
            synchronized (s) {
                if (srv != s) return;
                t.nStatus = err == null ? 3 : 1;
                if (inbound) { s.tx += t.nTransferred; recv += t.nTransferred; }
                else { s.rx += t.nTransferred; sent += t.nTransferred; }
                if (err == null && !inbound) {
                    f.nFileSize = t.nTransferred;
                    f.szUploadTime = Server.now("yyyy/MM/dd HH:mm");
                    s.files.put(f.nFileID, f);
                    s.fileEvent(370, f);
                }
                transferEvent(t);
                if (err == null) post(Server.ev(220, id)); else error(id, err);
            }
        });
    }

    private void transferEvent(FileTransfer t) {
        TTMessage m = Server.ev(1040, 0);
        m.filetransfer = Server.copy(t);
        post(m);
    }

    // ---- media file streaming

    /** Reads the file or http(s) URL on a worker thread; the outcome arrives as events 1060. */
    public boolean startStreamingMediaFileToChannel(String pathOrUrl, MediaFilePlayback playback, VideoCodec codec) {
        // The video codec argument is ignored, and only audio is streamed in this stub. The SDK
        // can also send a video file's picture, encoded with that codec.
        Server s = srv;
        if (s == null) return false;
        synchronized (s) {
            if (me.nChannelID == 0 || !may(65536)) return false;
            stopStream(false);
            synchronized (queue) { queue.removeIf(m -> m.nClientEvent == 1060); } // a replaced stream reports no more
            stream = new Stream(s, pathOrUrl, playback);
            Server.thread("standin-media", stream);
            return true;
        }
    }

    /**
     * As in the start call, the codec is ignored in this stub.
     */
    public boolean updateStreamingMediaFileToChannel(MediaFilePlayback playback, VideoCodec codec) {
        Server s = srv;
        if (s == null) return false;
        synchronized (s) {
            if (stream == null) return false;
            stream.paused = playback.bPaused;
            stream.gain = gain(playback);
            if (playback.uOffsetMSec >= 0) stream.seekTo = playback.uOffsetMSec;
            return true;
        }
    }

    public boolean stopStreamingMediaFileToChannel() {
        Server s = srv;
        if (s == null) return false;
        synchronized (s) { return stopStream(true); }
    }

    /** The gain level of a TEAMTALK_AUDIOPREPROCESSOR, SOUND_GAIN_DEFAULT (unchanged) without one. */
    private static int gain(MediaFilePlayback p) {
        AudioPreprocessor a = p.audioPreprocessor;
        return a != null && a.nPreprocessor == AudioPreprocessorType.TEAMTALK_AUDIOPREPROCESSOR && a.ttpreprocessor != null
            ? a.ttpreprocessor.nGainLevel : SoundLevel.SOUND_GAIN_DEFAULT;
    }

    /** Called under the server lock. */
    boolean stopStream(boolean report) {
        if (stream == null) return false;
        Stream st = stream;
        st.stop = true;
        if (report) streamEvent(st, MediaFileStatus.MFS_ABORTED);
        stream = null;
        mediaState(false);
        return true;
    }

    private void mediaState(boolean on) {
        int old = me.uUserState;
        me.uUserState = on ? old | UserState.USERSTATE_MEDIAFILE_AUDIO : old & ~UserState.USERSTATE_MEDIAFILE_AUDIO;
        if (old != me.uUserState && srv != null) srv.toAll(500, 0, this);
    }

    /** Called under the server lock; 5 is the playing progress. */
    private void streamEvent(Stream st, int status) {
        if (stream != st) return;
        TTMessage m = Server.ev(1060, 0);
        m.mediafileinfo = new MediaFileInfo();
        m.mediafileinfo.nStatus = status;
        m.mediafileinfo.uElapsedMSec = st.elapsed;
        m.mediafileinfo.uDurationMSec = st.duration;
        post(m);
        if (status == MediaFileStatus.MFS_STARTED) mediaState(true);
        if (status != MediaFileStatus.MFS_STARTED && status != 5) { stream = null; mediaState(false); }
    }

    private final class Stream implements Runnable {
        final Server s;
        final String src;
        volatile boolean stop, paused;
        volatile int seekTo = -1, elapsed, duration, gain;
        private long length = -1, dataLen;
        private int byteRate = 16000, align = 1, channels, rate;
        private boolean pcm;

        Stream(Server s, String src, MediaFilePlayback p) {
            this.s = s;
            this.src = src;
            paused = p.bPaused;
            gain = gain(p);
            if (p.uOffsetMSec > 0) seekTo = p.uOffsetMSec;
        }

        private InputStream open() throws IOException {
            InputStream in;
            if (src.matches("(?i)^https?://.*")) {
                HttpURLConnection h = (HttpURLConnection) new URL(src).openConnection();
                h.setConnectTimeout(15000);
                h.setReadTimeout(15000);
                if (h.getResponseCode() >= 400) throw new IOException("HTTP " + h.getResponseCode());
                length = h.getContentLengthLong();
                in = h.getInputStream();
            } else {
                File f = new File(src);
                length = f.length();
                in = new FileInputStream(f);
            }
            BufferedInputStream b = new BufferedInputStream(in, 65536);
            b.mark(65536);
            byte[] h = new byte[12];
            dataLen = length;
            if (read(b, h) == 12 && new String(h, 0, 4, "ISO-8859-1").equals("RIFF") && new String(h, 8, 4, "ISO-8859-1").equals("WAVE")) {
                byte[] ck = new byte[8];
                while (read(b, ck) == 8) {
                    String id = new String(ck, 0, 4, "ISO-8859-1");
                    int size = (int) le(ck, 4, 4);
                    if (id.equals("data")) { dataLen = size & 0xffffffffL; return b; }
                    byte[] body = new byte[size + (size & 1)];
                    if (read(b, body) < body.length) break;
                    if (id.equals("fmt ")) {
                        channels = (int) le(body, 2, 2); rate = (int) le(body, 4, 4);
                        byteRate = (int) le(body, 8, 4); align = Math.max(1, (int) le(body, 12, 2));
                        pcm = le(body, 0, 2) == 1 && le(body, 14, 2) == 16 && byteRate > 0;
                        if (byteRate <= 0) byteRate = 16000;
                    }
                }
                throw new IOException("Bad WAV file");
            }
            b.reset();
            return b;
        }

        private long le(byte[] a, int at, int n) {
            long v = 0;
            for (int i = n - 1; i >= 0; i--) v = (v << 8) | (a[at + i] & 0xff);
            return v;
        }

        private int read(InputStream in, byte[] buf) throws IOException {
            int got = 0;
            for (int n; got < buf.length && (n = in.read(buf, got, buf.length - got)) > 0; ) got += n;
            return got;
        }

        private void event(int status) {
            synchronized (s) { streamEvent(this, status); }
        }

        @Override
        public void run() {
            InputStream in = null;
            try {
                in = open();
                duration = dataLen > 0 ? (int) (dataLen * 1000 / byteRate) : 0;
                event(MediaFileStatus.MFS_STARTED);
                long pos = 0, next = System.currentTimeMillis(), lastReport = 0;
                int chunk = Math.max(align, byteRate / 10 / align * align);
                byte[] buf = new byte[chunk];
                while (!stop) {
                    int seek = seekTo;
                    if (seek >= 0) {
                        seekTo = -1;
                        in.close();
                        in = open();
                        pos = (long) seek * byteRate / 1000 / align * align;
                        for (long left = pos; left > 0; ) { long n = in.skip(left); if (n <= 0) break; left -= n; }
                        elapsed = (int) (pos * 1000 / byteRate);
                        event(5);
                    }
                    long now = System.currentTimeMillis();
                    if (paused) { next = now; Thread.sleep(20); continue; }
                    if (now < next) { Thread.sleep(Math.min(20, next - now)); continue; }
                    int n = read(in, buf);
                    if (n <= 0 || dataLen > 0 && pos >= dataLen) break;
                    pos += n;
                    next += n * 1000L / byteRate;
                    elapsed = (int) (pos * 1000 / byteRate);
                    if (pcm && channels > 0) {
                        AudioBlock b = new AudioBlock();
                        b.nSampleRate = rate; b.nChannels = channels; b.nSamples = n / 2 / channels;
                        b.lpRawAudio = Arrays.copyOf(buf, n);
                        int g = gain;
                        if (g != SoundLevel.SOUND_GAIN_DEFAULT) for (int i = 0; i < n / 2; i++) {
                            int v = Math.max(-32768, Math.min(32767, Server.Wav.sample(buf, i) * g / SoundLevel.SOUND_GAIN_DEFAULT));
                            b.lpRawAudio[i * 2] = (byte) v; b.lpRawAudio[i * 2 + 1] = (byte) (v >> 8);
                        }
                        synchronized (s) { if (stream == this && srv == s) s.audio(TeamTalkBase.this, StreamType.STREAMTYPE_MEDIAFILE_AUDIO, b, n); }
                    }
                    if (now - lastReport >= 500) { lastReport = now; event(5); }
                }
                if (!stop) { elapsed = duration > 0 ? duration : elapsed; event(MediaFileStatus.MFS_FINISHED); }
            } catch (IOException e) {
                event(MediaFileStatus.MFS_ERROR);
            } catch (InterruptedException ignored) {
            } finally {
                try { if (in != null) in.close(); } catch (IOException ignored) {}
            }
        }
    }
}
