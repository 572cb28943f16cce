/*
 * Builds the channel and user menus as lists of label and action pairs, shows them through the
 * activity's choose dialog, and runs the picked action against the session and its tt client.
 * Server commands go through session.cmd with a callback from done, so each result is spoken as
 * either the success text or the server's error. The user menu fills session.selectedForMove, and
 * the channel menu later moves those users and clears the set. Classroom rights are read by
 * transmitAllowed and edited by setTransmit on the channel's transmit list. The companion formats
 * codec and user state text for info dialogs and list rows.
 */
package org.telnovio.teamtalkgo.ui

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.text.InputType
import dk.bearware.AudioCodec
import dk.bearware.BanType
import dk.bearware.Channel
import dk.bearware.ChannelType
import dk.bearware.Codec
import dk.bearware.StreamType
import dk.bearware.User
import dk.bearware.UserRight
import dk.bearware.UserState
import dk.bearware.UserType
import org.telnovio.teamtalkgo.data.ServerFormats
import org.telnovio.teamtalkgo.tt.Session
import org.telnovio.teamtalkgo.tt.TTService

/**
 * Channel and user menus and the operations behind them.
 */
class Actions(
    private val activity: BaseActivity,
    private val svc: TTService,
    private val session: Session,
) {

    // ---------- channel operations ----------

    fun channelMenu(c: Channel) {
        // Decides whether to offer Join or Leave; an operator flag for this channel also unlocks
        // Edit, Bans and the classroom toggles below.
        val inCh = c.nChannelID == session.myChannelId
        val op = session.isOp(c.nChannelID)
        // Labels and actions stay paired, so the index that choose returns selects the matching
        // action; the order of additions is the order shown.
        val items = mutableListOf<Pair<String, () -> Unit>>()

        if (!inCh) items += "Join" to { join(c) }
        else items += "Leave channel" to { session.cmd(session.tt.doLeaveChannel(), done("Left the channel")) }
        items += "Channel information" to { activity.info(session.channelName(c.nChannelID), channelInfo(c)) }

        // Shown only while some users are selected through the user menu and the own account may
        // move users.
        if (session.selectedForMove.isNotEmpty() && session.hasRight(UserRight.USERRIGHT_MOVE_USERS))
            items += "Move ${session.selectedForMove.size} selected users here" to { moveSelected(c.nChannelID) }
        if (session.hasRight(UserRight.USERRIGHT_MOVE_USERS))
            items += "Move all users here" to { moveAllTo(c.nChannelID) }

        if (session.hasRight(UserRight.USERRIGHT_MODIFY_CHANNELS) ||
            session.hasRight(UserRight.USERRIGHT_CREATE_TEMPORARY_CHANNEL))
            // Passes 0 in the channel id slot with c as parent, while Edit passes c's own id and
            // its parent.
            items += "Create sub-channel" to {
                activity.startActivity(ChannelEditActivity.intent(activity, session.sid, 0, c.nChannelID))
            }
        if (session.hasRight(UserRight.USERRIGHT_MODIFY_CHANNELS) || op)
            items += "Edit channel" to {
                activity.startActivity(ChannelEditActivity.intent(activity, session.sid, c.nChannelID, c.nParentID))
            }
        // The root channel is never offered for deletion.
        if (session.hasRight(UserRight.USERRIGHT_MODIFY_CHANNELS) && c.nChannelID != session.tt.rootChannelID)
            items += "Delete channel" to {
                activity.confirm("Delete channel",
                    "Do you really want to delete ${c.szName}?", "Delete") {
                    session.cmd(session.tt.doRemoveChannel(c.nChannelID), done("Channel deleted"))
                }
            }

        // A bitwise test on the type flags, so a classroom channel that also has other flags still
        // matches.
        if (op && c.uChannelType and ChannelType.CHANNEL_CLASSROOM != 0) {
            // Transmit flags as kept in the classroom transmit list
            for ((label, st) in listOf(
                "voice" to 1,
                "media files" to 12,
                "channel messages" to 64,
                "video" to 2,
                "desktop" to 16,
            )) {
                // 4095 is the transmit-list id that stands for every user
                val on = transmitAllowed(c, 4095, st)
                // The label shows the action that would flip the current state: if everyone may
                // already send voice, the entry reads "Disallow voice for everyone".
                items += (if (on) "Disallow " else "Allow ") + "$label for everyone" to {
                    setTransmit(c, 4095, st, !on)
                }
            }
        }
        if (session.hasRight(UserRight.USERRIGHT_BAN_USERS) || op)
            items += "Banned users in this channel" to {
                activity.startActivity(BansActivity.intent(activity, session.sid, c.nChannelID))
            }
        items += "Copy TT link to this channel" to {
            // The entry is copied with the channel path of c and an empty channel password, so the
            // link never carries a stored channel password.
            copy(ServerFormats.toTtUrl(session.entry.copy(channel = session.channelPath(c.nChannelID), channelPassword = ""), false))
        }

        activity.choose(session.channelName(c.nChannelID), items.map { it.first }) { items[it].second() }
    }

    fun join(c: Channel) {
        // Join errors are spoken, and success is silent here.
        val go = { pw: String ->
            session.joinChannel(c.nChannelID, pw) { ok, err -> if (!ok) activity.say(err) }
        }
        // Admins and password-free channels join at once with an empty password; everyone else is
        // asked first.
        if (c.bPassword && !session.isAdmin)
            activity.prompt("Channel password", "", "Password", InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD) { go(it) }
        else go("")
    }

    fun channelInfo(c: Channel): String {
        val users = session.usersIn(c.nChannelID)
        val sb = StringBuilder()
        sb.append("Path: ").append(session.channelPath(c.nChannelID)).append('\n')
        // For example, 3 users in a channel capped at 10 gives "Users: 3 of 10"; a cap of 0 or
        // less prints just the count.
        sb.append("Users: ").append(users.size).append(if (c.nMaxUsers > 0) " of ${c.nMaxUsers}" else "").append('\n')
        if (!c.szTopic.isNullOrBlank()) sb.append("Topic: ").append(c.szTopic).append('\n')
        if (c.bPassword) sb.append("Password protected\n")
        val flags = ArrayList<String>()
        // Each flag is tested on its own, so several labels can appear, joined by commas.
        with(c.uChannelType) {
            if (this and ChannelType.CHANNEL_PERMANENT != 0) flags += "permanent"
            if (this and ChannelType.CHANNEL_SOLO_TRANSMIT != 0) flags += "no interruptions"
            if (this and ChannelType.CHANNEL_CLASSROOM != 0) flags += "classroom"
            if (this and ChannelType.CHANNEL_OPERATOR_RECVONLY != 0) flags += "operator receives only"
            if (this and ChannelType.CHANNEL_NO_VOICEACTIVATION != 0) flags += "no voice activation"
            if (this and ChannelType.CHANNEL_NO_RECORDING != 0) flags += "no recording"
            if (this and ChannelType.CHANNEL_HIDDEN != 0) flags += "hidden"
        }
        if (flags.isNotEmpty()) sb.append("Type: ").append(flags.joinToString(", ")).append('\n')
        sb.append("Audio: ").append(codecText(c.audiocodec)).append('\n')
        // The quota is shown in whole KB by integer division: 2048000 gives 2000 KB, and a value
        // under 1024 gives 0 KB.
        if (c.nDiskQuota > 0) sb.append("Disk quota: ").append(c.nDiskQuota / 1024).append(" KB\n")
        // trim drops the final newline.
        return sb.toString().trim()
    }

    // ---------- user operations ----------

    fun userMenu(u: User) {
        // Entries that act on another user are hidden for the own account.
        val me = u.nUserID == session.myId
        val name = session.nameOf(u)
        val items = mutableListOf<Pair<String, () -> Unit>>()

        if (!me) items += "Private message" to { activity.startActivity(ChatActivity.intent(activity, session.sid, u.nUserID)) }
        items += "User information and settings" to {
            activity.startActivity(UserActivity.intent(activity, session.sid, u.nUserID))
        }

        if (!me) {
            items += "Voice volume" to {
                // The slider starts from the user's current voice volume converted by
                // Session.volumeFromTT, with 200 as its top value.
                activity.slider("Voice volume of $name", Session.volumeFromTT(u.nVolumeVoice), 200) {
                    session.setUserVolume(u.nUserID, StreamType.STREAMTYPE_VOICE, it)
                }
            }
            items += "Media file volume" to {
                activity.slider("Media volume of $name", Session.volumeFromTT(u.nVolumeMediaFile), 200) {
                    session.setUserVolume(u.nUserID, StreamType.STREAMTYPE_MEDIAFILE_AUDIO, it)
                }
            }
            // The mute state is read once when the menu is built, so the label and the value sent
            // both come from that snapshot.
            val muted = u.uUserState and UserState.USERSTATE_MUTE_VOICE != 0
            items += (if (muted) "Unmute voice" else "Mute voice") to {
                // setUserMute is called directly rather than through session.cmd, so the user is
                // refreshed and listeners notified right away.
                session.tt.setUserMute(u.nUserID, StreamType.STREAMTYPE_VOICE, !muted)
                session.refreshUser(u.nUserID); svc.changed(session)
                activity.say(if (muted) "Unmuted" else "Muted")
            }
            val mediaMuted = u.uUserState and UserState.USERSTATE_MUTE_MEDIAFILE != 0
            items += (if (mediaMuted) "Unmute media file" else "Mute media file") to {
                session.tt.setUserMute(u.nUserID, StreamType.STREAMTYPE_MEDIAFILE_AUDIO, !mediaMuted)
                session.refreshUser(u.nUserID); svc.changed(session)
                activity.say(if (mediaMuted) "Unmuted" else "Muted")
            }
        }

        // Channel operator control over another user in a classroom.
        val chan = session.channels[u.nChannelID]
        // The classroom entries appear only when the user's channel is known, is a classroom, and
        // the own account is operator there.
        if (chan != null && session.isOp(chan.nChannelID) &&
            chan.uChannelType and ChannelType.CHANNEL_CLASSROOM != 0) {
            // Uses the same flag values as the everyone entries in channelMenu, keyed by this
            // user's id.
            val voiceOn = transmitAllowed(chan, u.nUserID, 1)
            items += (if (voiceOn) "Disallow voice" else "Allow voice") to {
                setTransmit(chan, u.nUserID, 1, !voiceOn)
            }
            val mfOn = transmitAllowed(chan, u.nUserID, 12)
            items += (if (mfOn) "Disallow media files" else "Allow media files") to {
                setTransmit(chan, u.nUserID, 12, !mfOn)
            }
            val chatOn = transmitAllowed(chan, u.nUserID, 64)
            items += (if (chatOn) "Disallow channel messages" else "Allow channel messages") to {
                setTransmit(chan, u.nUserID, 64, !chatOn)
            }
        }

        // Requires the user to be in a channel, and either the server right to grant operator or
        // operator status in that channel.
        if (!me && u.nChannelID > 0 &&
            (session.hasRight(UserRight.USERRIGHT_OPERATOR_ENABLE) || session.isOp(u.nChannelID))) {
            val isOp = session.tt.isChannelOperator(u.nUserID, u.nChannelID)
            items += (if (isOp) "Revoke operator" else "Grant operator") to {
                // Sends the inverse of the current operator state.
                session.cmd(session.tt.doChannelOp(u.nUserID, u.nChannelID, !isOp),
                    done(if (isOp) "Operator revoked" else "Operator granted"))
            }
        }

        if (!me && u.nChannelID > 0 && session.isOp(u.nChannelID))
            items += "Kick from channel" to {
                activity.confirm("Kick", "Kick $name from the channel?", "Kick") {
                    session.cmd(session.tt.doKickUser(u.nUserID, u.nChannelID), done("Kicked"))
                }
            }
        // Kicking with channel id 0 removes the user from the server rather than from one channel.
        if (!me && session.hasRight(UserRight.USERRIGHT_KICK_USERS))
            items += "Kick from server" to {
                activity.confirm("Kick", "Kick $name from the server?", "Kick") {
                    session.cmd(session.tt.doKickUser(u.nUserID, 0), done("Kicked"))
                }
            }
        if (!me && u.nChannelID > 0 && (session.isOp(u.nChannelID) || session.hasRight(UserRight.USERRIGHT_BAN_USERS)))
            items += "Ban from channel" to {
                activity.confirm("Ban", "Ban $name from the channel?", "Ban") {
                    session.cmd(session.tt.doBanUser(u.nUserID, u.nChannelID)) { ok, err ->
                        if (ok) session.tt.doKickUser(u.nUserID, u.nChannelID)
                        activity.say(if (ok) "Banned" else err)
                    }
                }
            }
        if (!me && session.hasRight(UserRight.USERRIGHT_BAN_USERS))
            items += "Ban from server" to {
                activity.choose("Ban $name by", listOf("IP address", "Username")) {
                    // Index 0 bans by IP address; any other index bans by username.
                    val type = if (it == 0) BanType.BANTYPE_IPADDR else BanType.BANTYPE_USERNAME
                    session.cmd(session.tt.doBanUserEx(u.nUserID, type)) { ok, err ->
                        if (ok) session.tt.doKickUser(u.nUserID, 0)
                        activity.say(if (ok) "Banned" else err)
                    }
                }
            }

        if (session.hasRight(UserRight.USERRIGHT_MOVE_USERS) && !me) {
            // Offered only while the own account is in a channel and the user is somewhere else.
            if (u.nChannelID != session.myChannelId && session.myChannelId > 0)
                items += "Move to my channel" to {
                    session.cmd(session.tt.doMoveUser(u.nUserID, session.myChannelId), done("Moved"))
                }
            items += "Move to another channel" to {
                pickChannel("Move $name to") { chanId ->
                    session.cmd(session.tt.doMoveUser(u.nUserID, chanId), done("Moved"))
                }
            }
            val sel = u.nUserID in session.selectedForMove
            items += (if (sel) "Deselect for move" else "Select for move") to {
                // Toggles membership in the shared set; userState then lists the user as selected
                // for move once svc.changed refreshes the views.
                if (sel) session.selectedForMove.remove(u.nUserID) else session.selectedForMove.add(u.nUserID)
                activity.say(if (sel) "Deselected" else "Selected, ${session.selectedForMove.size} selected. Open a channel and choose Move selected users here.")
                svc.changed(session)
            }
        }

        items += "Copy name" to { copy(name) }
        activity.choose(name, items.map { it.first }) { items[it].second() }
    }

    /** Let the user pick any channel from the tree. */
    fun pickChannel(title: String, onPick: (Int) -> Unit) {
        val ids = mutableListOf<Int>()
        val labels = mutableListOf<String>()
        // Depth-first walk: each channel is listed before its sub-channels and indented two spaces
        // per level, so ids and labels stay index-aligned.
        fun walk(id: Int, depth: Int) {
            ids.add(id)
            // Each label also shows the channel's current user count in brackets.
            labels.add("  ".repeat(depth) + session.channelName(id) + " (" + session.usersIn(id).size + ")")
            session.subChannels(id).forEach { walk(it.nChannelID, depth + 1) }
        }
        walk(session.tt.rootChannelID, 0)
        activity.choose(title, labels) { onPick(ids[it]) }
    }

    /** Move the users selected for move onto the given channel. */
    private fun moveSelected(chanId: Int) {
        // The set is copied before it is cleared so the count can still be reported.
        val ids = session.selectedForMove.toList()
        // Move results are not awaited; the message reports how many moves were sent.
        ids.forEach { session.tt.doMoveUser(it, chanId) }
        session.selectedForMove.clear()
        activity.say("${ids.size} users moved to ${session.channelName(chanId)}")
        svc.changed(session)
    }

    /** Move every other user of a picked channel onto the given channel. */
    private fun moveAllTo(chanId: Int) {
        // The source channel is picked first, and the own account is left where it is.
        pickChannel("Move all users from") { fromId ->
            val victims = session.usersIn(fromId).filter { it.nUserID != session.myId }
            victims.forEach { session.tt.doMoveUser(it.nUserID, chanId) }
            activity.say("${victims.size} users moved to ${session.channelName(chanId)}")
        }
    }

    // ---------- classroom permissions ----------

    fun transmitAllowed(c: Channel, userId: Int, st: Int): Boolean =
        c.transmitUsers.any { it[0] == userId && it[1] and st != 0 }

    /**
     * Edit the channel's classroom transmit list and send the updated
     * channel to the server.
     */
    fun setTransmit(c: Channel, userId: Int, st: Int, on: Boolean) {
        // Each row is a pair: row[0] is a user id and row[1] a bitmask of transmit flags.
        val users: Array<IntArray> = c.transmitUsers
        // The user's existing, non-empty entry.
        var i = users.indexOfFirst { it[0] == userId && (it[0] != 0 || it[1] != 0) }
        // Granting may take the first empty entry; revoking never claims one.
        if (i < 0 && on) i = users.indexOfFirst { it[0] == 0 && it[1] == 0 }
        // Revoking with no entry returns silently; only a grant against a full list is spoken.
        if (i < 0) {
            if (on) activity.say("The list of allowed users is full.")
            return
        }
        val row = users[i]
        // Writing the id also claims a freed row for this user.
        row[0] = userId
        // For example, a row with flags 1 granted 12 becomes 13; a row with 65 revoked 64 becomes
        // 1, and then revoking 1 leaves 0.
        row[1] = if (on) row[1] or st else row[1] and st.inv()
        // An entry left without rights is freed.
        if (row[1] == 0) row[0] = 0
        // The row is changed in place, and the whole channel c is then sent as the update.
        session.cmd(session.tt.doUpdateChannel(c), done(if (on) "Allowed" else "Disallowed"))
    }

    // ---------- small helpers ----------

    private fun done(okText: String): (Boolean, String) -> Unit = { ok, err ->
        activity.say(if (ok) okText else err)
    }

    /**
     * Puts the text on the system clipboard as plain text and confirms aloud.
     */
    private fun copy(text: String) {
        (activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager)
            .setPrimaryClip(ClipData.newPlainText("TeamTalk Go", text))
        activity.say("Copied")
    }

    companion object {
        /**
         * Speex modes show only their quality; any other codec value gives "unknown".
         */
        fun codecText(c: AudioCodec): String = when (c.nCodec) {
            Codec.NO_CODEC -> "no audio"
            Codec.SPEEX_CODEC -> "Speex, quality ${c.speex.nQuality}"
            Codec.SPEEX_VBR_CODEC -> "Speex variable bitrate, quality ${c.speex_vbr.nQuality}"
            // Sample rate and bitrate are divided by 1000 with integer division: 48000 Hz and
            // 32000 bps read "48 kHz" and "32 kbps".
            Codec.OPUS_CODEC -> "OPUS ${c.opus.nSampleRate / 1000} kHz, " +
                (if (c.opus.nChannels == 2) "stereo" else "mono") +
                ", ${c.opus.nBitRate / 1000} kbps" +
                // 2049: Opus application for music
                (if (c.opus.nApplication == 2049) ", music" else ", voice")
            else -> "unknown"
        }

        /** Short human description of a user's current state for list rows. */
        fun userState(session: Session, u: User): String {
            // Parts are added in a fixed order and joined with commas; a user with none of these
            // states gives an empty string.
            val parts = ArrayList<String>()
            if (u.uUserState and UserState.USERSTATE_VOICE != 0) parts += "talking"
            // 0x800 in the status mode marks a streaming user
            if (u.uUserState and UserState.USERSTATE_MEDIAFILE_AUDIO != 0 ||
                u.nStatusMode and 0x800 != 0) parts += "streaming"
            // The low byte of the status mode: 1 away, 2 question
            when (u.nStatusMode and 0xff) {
                // A status mode of 0x801 gives "streaming" from the 0x800 bit and "away" from its
                // low byte.
                1 -> parts += "away"
                2 -> parts += "question"
            }
            if (u.uUserType and UserType.USERTYPE_ADMIN != 0) parts += "administrator"
            if (u.nChannelID > 0 && session.tt.isChannelOperator(u.nUserID, u.nChannelID))
                parts += "operator"
            if (u.uUserState and UserState.USERSTATE_MUTE_VOICE != 0) parts += "muted by you"
            if (u.nUserID == session.myId) parts += "you"
            if (u.nUserID in session.selectedForMove) parts += "selected for move"
            // A user with no entry is treated as 0, so "typing" appears only while the stored time
            // is later than now.
            val until = session.typingUntil[u.nUserID] ?: 0L
            if (until > System.currentTimeMillis()) parts += "typing"
            return parts.joinToString(", ")
        }
    }
}
