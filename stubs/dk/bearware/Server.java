/* Stand-in for the voice SDK (dk.bearware) and its in-process server, written from this app's
 * callers, not from the maker's code. The behaviour is described in TeamTalkBase.java.
 * This file is the server: one per address and TCP port, shared by every client of the process.
 * All of its state, and the server-side state of its clients, is guarded by its own lock. */
package dk.bearware;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.*;

/**
 * Runs a whole voice server inside the process, one shared instance per address and TCP port, with
 * its clients held as TeamTalkBase objects in users. Logins, channel changes, file events and
 * audio blocks therefore reach the other clients through direct method calls and posted TTMessage
 * objects. The real SDK's client instead talks to a separate server over TCP and UDP.
 */
final class Server {
    static final int DEFAULT_SUBS = 0x11F; // user, channel, broadcast and custom messages, voice, media files
    static final int DEFAULT_RIGHTS = 202247; // the rights a new account gets in the app's account form
    static final String NO_RIGHT = "You do not have the right to do this.";
    private static final Map<String, Server> ALL = new HashMap<>();

    final long started = System.currentTimeMillis();
    long rx, tx;
    final ServerProperties props = new ServerProperties();
    final Map<String, UserAccount> accounts = new LinkedHashMap<>();
    final Map<Integer, Channel> channels = new LinkedHashMap<>();
    final Map<Integer, Set<Integer>> ops = new HashMap<>();
    final Map<Integer, RemoteFile> files = new LinkedHashMap<>();
    final List<BannedUser> bans = new ArrayList<>();
    final Map<Integer, TeamTalkBase> users = new LinkedHashMap<>();
    int nextUser = 1, nextChan = 2, nextFile = 1;
    private File store;

    static synchronized Server get(String address, int port) {
        String key = address + ":" + port;
        Server s = ALL.get(key);
        if (s == null) ALL.put(key, s = new Server(port));
        return s;
    }

    private Server(int port) {
        Channel root = new Channel();
        root.nChannelID = 1;
        root.uChannelType = ChannelType.CHANNEL_PERMANENT;
        OpusCodec o = root.audiocodec.opus;
        root.audiocodec.nCodec = Codec.OPUS_CODEC;
        o.nSampleRate = 48000; o.nChannels = 1; o.nBitRate = 32000; o.nTxIntervalMSec = 40;
        o.nApplication = 2048; o.nComplexity = 10; o.bVBR = true; o.bDTX = true; o.bFEC = true;
        channels.put(1, root);
        UserAccount admin = new UserAccount();
        admin.szUsername = "admin"; admin.szPassword = "admin";
        admin.uUserType = UserType.USERTYPE_ADMIN; admin.uUserRights = 0x7FFFF & ~262144;
        admin.szLastModified = now("yyyy/MM/dd HH:mm");
        accounts.put("admin", admin);
        props.szServerVersion = TeamTalkBase.getVersion();
        props.nMaxUsers = 1000; props.nTcpPort = port; props.nUdpPort = port; props.nUserTimeout = 60;
        props.bAutoSave = true;
    }

    static void thread(String name, Runnable r) {
        Thread t = new Thread(r, name);
        t.setDaemon(true);
        t.start();
    }

    File store() throws IOException {
        if (store == null) store = Files.createTempDirectory("standin-files").toFile();
        return store;
    }

    // ---- lookups

    static String now(String fmt) { return new SimpleDateFormat(fmt, Locale.US).format(new Date()); }

    Set<Integer> ops(int chan) {
        Set<Integer> s = ops.get(chan);
        if (s == null) ops.put(chan, s = new HashSet<>());
        return s;
    }

    List<TeamTalkBase> in(int chan) {
        List<TeamTalkBase> l = new ArrayList<>();
        for (TeamTalkBase c : users.values()) if (c.me.nChannelID == chan) l.add(c);
        return l;
    }

    String path(int id) {
        Channel c = channels.get(id);
        if (c == null) return null;
        return id == 1 ? "/" : path(c.nParentID) + c.szName + "/";
    }

    int idFromPath(String p) {
        String want = ("/" + p.trim() + "/").replaceAll("/+", "/");
        for (Channel c : channels.values()) if (want.equalsIgnoreCase(path(c.nChannelID))) return c.nChannelID;
        return 0;
    }

    Channel child(int parent, String name) {
        for (Channel c : channels.values())
            if (c.nParentID == parent && c.nChannelID != 1 && c.szName.equalsIgnoreCase(name)) return c;
        return null;
    }

    boolean banned(String user, String ip, String chanPath) {
        for (BannedUser b : bans) {
            boolean who = (b.uBanTypes & BanType.BANTYPE_USERNAME) != 0 && !user.isEmpty() && b.szUsername.equals(user)
                || (b.uBanTypes & BanType.BANTYPE_IPADDR) != 0 && b.szIPAddress.equals(ip);
            boolean chanBan = (b.uBanTypes & BanType.BANTYPE_CHANNEL) != 0;
            if (who && (chanPath == null ? !chanBan : chanBan && b.szChannelPath.equalsIgnoreCase(chanPath))) return true;
        }
        return false;
    }

    static boolean transmitAllowed(Channel c, int uid, int bits) {
        for (int[] row : c.transmitUsers) if ((row[0] == uid || row[0] == 4095) && (row[1] & bits) != 0) return true;
        return false;
    }

    // ---- events

    static TTMessage ev(int event, int source) {
        TTMessage m = new TTMessage();
        m.nClientEvent = event;
        m.nSource = source;
        return m;
    }

    /** The user as the viewer sees it: its subscriptions, volumes, mutes and who it hears talking. */
    User view(TeamTalkBase v, TeamTalkBase t) {
        User u = copy(t.me);
        int id = u.nUserID;
        u.uLocalSubscriptions = v.subs(id);
        User l = v.local.get(id);
        if (l != null) {
            u.nVolumeVoice = l.nVolumeVoice; u.nVolumeMediaFile = l.nVolumeMediaFile;
            u.stereoPlaybackVoice = l.stereoPlaybackVoice.clone(); u.stereoPlaybackMediaFile = l.stereoPlaybackMediaFile.clone();
            u.uUserState |= l.uUserState;
        }
        if (v.hearing.contains(id)) u.uUserState |= UserState.USERSTATE_VOICE;
        return u;
    }

    void post(TeamTalkBase v, int event, int source, TeamTalkBase about) {
        TTMessage m = ev(event, source);
        m.user = view(v, about);
        v.post(m);
    }

    void toAll(int event, int source, TeamTalkBase about) {
        for (TeamTalkBase v : users.values()) post(v, event, source, about);
    }

    void channelEvent(int event, Channel c) {
        for (TeamTalkBase v : users.values()) {
            TTMessage m = ev(event, 0);
            m.channel = copy(c);
            v.post(m);
        }
    }

    void fileEvent(int event, RemoteFile f) {
        for (TeamTalkBase v : in(f.nChannelID)) {
            TTMessage m = ev(event, 0);
            m.remotefile = copy(f);
            v.post(m);
        }
    }

    // ---- users and channels

    String join(TeamTalkBase c, Channel ch, String password, boolean checks) {
        int id = ch.nChannelID;
        if (checks) {
            if (c.me.nChannelID == id) return "You are already in this channel.";
            if (!c.admin() && !ch.szPassword.isEmpty() && !ch.szPassword.equals(password)) return "Incorrect channel password.";
            if (!c.admin() && banned(c.me.szUsername, c.me.szIPAddress, path(id))) return "You are banned from this channel.";
            if (ch.nMaxUsers > 0 && in(id).size() >= ch.nMaxUsers) return "The channel is full.";
        }
        leave(c);
        c.me.nChannelID = id;
        for (int op : c.account.autoOperatorChannels) if (op == id) ops(id).add(c.me.nUserID);
        toAll(ClientEvent.CLIENTEVENT_CMD_USER_JOINED, 0, c);
        return null;
    }

    void leave(TeamTalkBase c) {
        int from = c.me.nChannelID;
        if (from == 0) return;
        endVoice(c);
        c.me.nChannelID = 0;
        ops(from).remove(c.me.nUserID);
        toAll(ClientEvent.CLIENTEVENT_CMD_USER_LEFT, from, c);
        Channel ch = channels.get(from);
        if (ch != null && from != 1 && (ch.uChannelType & ChannelType.CHANNEL_PERMANENT) == 0 && in(from).isEmpty()) {
            for (Channel o : channels.values()) if (o.nParentID == from) return;
            removeChannel(from);
        }
    }

    void removeChannel(int id) {
        for (Channel o : new ArrayList<>(channels.values())) if (o.nParentID == id && o.nChannelID != id) removeChannel(o.nChannelID);
        for (TeamTalkBase c : in(id)) leave(c);
        Channel ch = channels.remove(id);
        if (ch == null) return;
        for (RemoteFile f : new ArrayList<>(files.values()))
            if (f.nChannelID == id) { files.remove(f.nFileID); if (store != null) new File(store, "" + f.nFileID).delete(); }
        ops.remove(id);
        channelEvent(340, ch);
    }

    String create(Channel in, boolean temporary) {
        if (!channels.containsKey(in.nParentID)) return "The parent channel does not exist.";
        if (in.szName == null || in.szName.trim().isEmpty()) return "The channel has no name.";
        if (child(in.nParentID, in.szName.trim()) != null) return "A channel of that name already exists.";
        Channel c = copy(in);
        c.szName = c.szName.trim();
        c.nChannelID = nextChan++;
        if (temporary) c.uChannelType &= ~ChannelType.CHANNEL_PERMANENT;
        c.bPassword = !c.szPassword.isEmpty();
        channels.put(c.nChannelID, c);
        channelEvent(320, c);
        return null;
    }

    void logout(TeamTalkBase c) {
        if (c.me.nUserID == 0) return;
        c.stopStream(false);
        leave(c);
        users.remove(c.me.nUserID);
        for (TeamTalkBase v : users.values()) { post(v, 270, 0, c); v.hearing.remove(c.me.nUserID); }
        c.me.nUserID = 0;
        c.subs.clear(); c.local.clear(); c.hearing.clear();
    }

    // ---- audio

    /** Ends a talker's voice for every client that heard it. */
    void endVoice(TeamTalkBase t) {
        for (TeamTalkBase v : users.values()) if (v.hearing.remove(t.me.nUserID)) post(v, 500, 0, t);
    }

    /** Routes one block to the clients that receive this stream of the sender. */
    void audio(TeamTalkBase from, int st, AudioBlock b, int bytes) {
        int uid = from.me.nUserID, chan = from.me.nChannelID;
        rx += bytes; from.sent += bytes;
        int sub = st == StreamType.STREAMTYPE_VOICE ? Subscription.SUBSCRIBE_VOICE : Subscription.SUBSCRIBE_MEDIAFILE;
        int intercept = st == StreamType.STREAMTYPE_VOICE ? 0x100000 : 0x1000000;
        for (TeamTalkBase v : users.values()) {
            int subs = v.subs(uid);
            boolean gets = v.me.nChannelID == chan && (subs & sub) != 0 || v.admin() && (subs & intercept) != 0;
            if (st == StreamType.STREAMTYPE_VOICE && (gets || v == from) && v.hearing.add(uid)) post(v, 500, 0, from);
            if (gets) { tx += bytes; v.recv += bytes; }
            if (gets || v == from) v.receive(uid, st, b, gets);
        }
    }

    // ---- copies of the plain data classes (public fields, deep)

    @SuppressWarnings("unchecked")
    static <T> T copy(T src) {
        if (src == null) return null;
        try {
            T dst = (T) src.getClass().getConstructor().newInstance();
            copyInto(src, dst);
            return dst;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    static void copyInto(Object src, Object dst) {
        try {
            for (Field f : src.getClass().getFields()) {
                if (Modifier.isStatic(f.getModifiers())) continue;
                Object v = f.get(src);
                if (v instanceof int[][]) {
                    int[][] a = ((int[][]) v).clone();
                    for (int i = 0; i < a.length; i++) a[i] = a[i].clone();
                    v = a;
                } else if (v instanceof int[]) v = ((int[]) v).clone();
                else if (v instanceof boolean[]) v = ((boolean[]) v).clone();
                else if (v instanceof byte[]) v = ((byte[]) v).clone();
                else if (v != null && v.getClass().getPackage() == Server.class.getPackage() && !(v instanceof TTMessage)) v = copy(v);
                f.set(dst, v);
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A 16-bit PCM WAV file at 48 kHz, the sizes in its header written on close; or, when MP3 is
     *  asked for, an MP3 file at 128 kbit/s made by Debian's lame from the same samples. */
    static final class Wav {
        private final RandomAccessFile f;
        private final Process lame;
        final int ch;
        private long bytes;

        Wav(File file, int ch, boolean mp3) throws IOException {
            file.getParentFile().mkdirs();
            this.ch = ch;
            if (mp3) {
                f = null;
                lame = new ProcessBuilder("lame", "--quiet", "-r", "-s", "48", "--bitwidth", "16", "--signed",
                    "--little-endian", "-m", ch == 2 ? "j" : "m", "-b", "128", "-", file.getPath())
                    .redirectOutput(ProcessBuilder.Redirect.DISCARD).redirectError(ProcessBuilder.Redirect.DISCARD).start();
                return;
            }
            lame = null;
            f = new RandomAccessFile(file, "rw");
            f.setLength(0);
            header();
        }

        private void header() throws IOException {
            f.seek(0);
            f.writeBytes("RIFF"); le(f, 36 + bytes, 4); f.writeBytes("WAVEfmt "); le(f, 16, 4); le(f, 1, 2); le(f, ch, 2);
            le(f, 48000, 4); le(f, 48000 * ch * 2, 4); le(f, ch * 2, 2); le(f, 16, 2); f.writeBytes("data"); le(f, bytes, 4);
        }

        private static void le(RandomAccessFile f, long v, int n) throws IOException {
            for (int i = 0; i < n; i++) f.write((int) (v >> (8 * i)) & 0xff);
        }

        /** Appends a block, turning its channel count into the file's. */
        synchronized void write(AudioBlock b) {
            int sch = Math.max(1, b.nChannels), n = Math.min(b.nSamples, b.lpRawAudio.length / (2 * sch));
            byte[] out = new byte[n * ch * 2];
            for (int i = 0; i < n; i++) for (int c = 0; c < ch; c++) {
                int s;
                if (ch == 1 && sch == 2) s = (sample(b.lpRawAudio, i * 2) + sample(b.lpRawAudio, i * 2 + 1)) / 2;
                else s = sample(b.lpRawAudio, i * sch + Math.min(c, sch - 1));
                out[(i * ch + c) * 2] = (byte) s; out[(i * ch + c) * 2 + 1] = (byte) (s >> 8);
            }
            try {
                if (lame != null) lame.getOutputStream().write(out);
                else {
                    f.seek(44 + bytes);
                    f.write(out);
                }
                bytes += out.length;
            } catch (IOException ignored) {
            }
        }

        /** The i-th 16-bit little-endian sample of pcm. */
        static int sample(byte[] pcm, int i) { return (short) ((pcm[i * 2 + 1] << 8) | (pcm[i * 2] & 0xff)); }

        /** An MP3 file is complete once lame has encoded the last samples. */
        synchronized void close() {
            try {
                if (lame != null) {
                    lame.getOutputStream().close();
                    lame.waitFor();
                    return;
                }
                header();
                f.close();
            } catch (IOException | InterruptedException ignored) {
            }
        }
    }
}
