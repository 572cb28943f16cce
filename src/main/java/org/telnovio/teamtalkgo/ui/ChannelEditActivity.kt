/*
 * Builds a scrollable form for one channel of a TeamTalk session, filled from an existing channel
 * or from a fresh Channel, and sends it to the server when the save button is pressed. The form is
 * built once the service is ready, inside the column made in onCreate. Each input is read back
 * only in the save handler, where text is parsed, given a fallback and clamped before being
 * written into the same Channel object. That object then goes to doMakeChannel, doJoinChannel or
 * doUpdateChannel through session.cmd.
 */
package org.telnovio.teamtalkgo.ui

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.InputType
import android.widget.LinearLayout
import android.widget.TextView
import com.google.android.material.materialswitch.MaterialSwitch
import dk.bearware.Channel
import dk.bearware.ChannelType
import dk.bearware.Codec
import dk.bearware.UserRight
import kotlin.math.abs
import org.telnovio.teamtalkgo.tt.Session
import org.telnovio.teamtalkgo.tt.TTService

/**
 * Create a channel (when opened with only a parent channel) or edit an existing one. New channels
 * default to the OPUS audio codec.
 */
class ChannelEditActivity : BaseActivity() {

    /**
     * Set once the form is built, so later onServiceReady calls do not add a second copy of every
     * field.
     */
    private var built = false
    private lateinit var col: LinearLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The column must exist before onServiceReady runs build, which adds every view to it.
        col = formScreen()
    }

    override fun onServiceReady(service: TTService) {
        if (built) return
        // A missing "sid" extra reads as 0, which matches only a session whose sid is 0.
        val session = service.sessions.firstOrNull { it.sid == intent.getIntExtra("sid", 0) }
        if (session == null) {
            // The session is gone, for example after a disconnect, so there is nothing to edit.
            finish()
            return
        }
        built = true
        build(session)
    }

    private fun build(session: Session) {
        val chanId = intent.getIntExtra("cid", 0)
        // A null result, such as when cid is 0 or unknown, selects create mode for the rest of the
        // form.
        val existing = session.channels[chanId]
        val channel = existing ?: Channel(true, true).also {
            // With no "pid" extra, the new channel goes under the root channel.
            it.nParentID = intent.getIntExtra("pid", session.tt.rootChannelID)
            it.uChannelType = 0
        }
        setTitle(if (existing == null) "Create channel" else "Edit " + session.channelName(chanId))

        // Only an existing channel can be the root; its name field is then disabled and may be
        // left blank.
        val isRoot = existing != null && chanId == session.tt.rootChannelID

        heading(col, "Channel")
        if (existing == null) {
            text(col, "Inside: " + session.channelName(channel.nParentID))
        }
        val name = field(col, "Name", channel.szName ?: "").apply {
            if (isRoot) isEnabled = false
        }
        val topic = field(col, "Topic", channel.szTopic ?: "")
        val password = field(col, "Password (empty for none)", channel.szPassword ?: "",
            InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD)
        val opPassword = field(col, "Operator password", channel.szOpPassword ?: "",
            InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD)
        val maxUsers = field(col, "Maximum users", channel.nMaxUsers.toString(),
            InputType.TYPE_CLASS_NUMBER)
        // Bytes are shown as whole KB, so 1536 bytes shows as 1 and is saved back as 1024.
        val diskQuota = field(col, "Disk quota in KB",
            (channel.nDiskQuota / 1024L).toString(), InputType.TYPE_CLASS_NUMBER)

        heading(col, "Channel type")
        // Channel type bits as used by the TeamTalk server
        val flags = listOf(
            flag(channel, "Permanent channel (stays when empty)", ChannelType.CHANNEL_PERMANENT),
            flag(channel, "No interruptions (one talker at a time)", ChannelType.CHANNEL_SOLO_TRANSMIT),
            flag(channel, "Classroom (operators choose who talks)", ChannelType.CHANNEL_CLASSROOM),
            flag(channel, "Operator receives only", ChannelType.CHANNEL_OPERATOR_RECVONLY),
            flag(channel, "No voice activation", ChannelType.CHANNEL_NO_VOICEACTIVATION),
            flag(channel, "No audio recording", ChannelType.CHANNEL_NO_RECORDING),
            flag(channel, "Hidden", ChannelType.CHANNEL_HIDDEN),
        )

        val forceVolume = toggle(col, "Same audio volume for everyone", channel.audiocfg.bEnableAGC)
        val volumeLevel = field(col, "Volume level (0 to 32000)",
            channel.audiocfg.nGainLevel.toString(), InputType.TYPE_CLASS_NUMBER)
        // Milliseconds are shown as whole seconds, so 2500 ms shows as 2 and is saved back as
        // 2000.
        val voiceTimeout = field(col, "Voice stream timeout in seconds (0 for none)",
            (channel.nTimeOutTimerVoiceMSec / 1000).toString(), InputType.TYPE_CLASS_NUMBER)
        val fileTimeout = field(col, "Media file timeout in seconds (0 for none)",
            (channel.nTimeOutTimerMediaFileMSec / 1000).toString(), InputType.TYPE_CLASS_NUMBER)

        heading(col, "Audio codec")
        // Codec settings are locked while the channel has users in it.
        val lock = existing != null && session.usersIn(chanId).isNotEmpty()
        if (lock) text(col, "The audio codec cannot change while users are in the channel.")
        val cc = channel.audiocodec
        // Only new channels are forced to OPUS; an existing channel keeps its codec until the user
        // picks another.
        if (cc.nCodec != Codec.OPUS_CODEC && existing == null) cc.nCodec = Codec.OPUS_CODEC
        val op = cc.opus
        // A zero sample rate means the OPUS settings were never filled, so defaults are set for
        // the form to show.
        if (op.nSampleRate == 0) {
            // 2048 is OPUS' voice application, 2049 its general audio application
            op.nSampleRate = 48000; op.nChannels = 1; op.nBitRate = 32000
            op.nTxIntervalMSec = 40; op.nApplication = 2048
            op.nComplexity = 10; op.bVBR = true; op.bDTX = true; op.bFEC = true
        }

        // Holds the menu choice until save, and is applied only when the codec is not locked.
        var codecPick = cc.nCodec
        val codecBtn = button(col, "Codec: " + Actions.codecText(cc)) { }
            .apply { isEnabled = !lock }
        val sampleRate = field(col, "OPUS sample rate (8000, 12000, 16000, 24000, 48000)",
            op.nSampleRate.toString(), InputType.TYPE_CLASS_NUMBER)
        val stereo = toggle(col, "Stereo", op.nChannels == 2)
        val music = toggle(col, "Optimise for music (instead of voice)", op.nApplication == 2049)
        val bitrate = field(col, "Bitrate in kbps (6 to 510)",
            (op.nBitRate / 1000).toString(), InputType.TYPE_CLASS_NUMBER)
        val vbr = toggle(col, "Variable bitrate", op.bVBR)
        val dtx = toggle(col, "Ignore silence (DTX)", op.bDTX)
        val txInterval = field(col, "Transmit interval in ms (20 to 500)",
            op.nTxIntervalMSec.toString(), InputType.TYPE_CLASS_NUMBER)
        listOf<TextView>(sampleRate, stereo, music, bitrate, vbr, dtx, txInterval)
            .forEach { v -> v.isEnabled = !lock }
        codecBtn.setOnClickListener {
            choose(this, "Audio codec", listOf("OPUS (recommended)", "No audio")) {
                codecPick = if (it == 0) Codec.OPUS_CODEC else Codec.NO_CODEC
                codecBtn.text = "Codec: " + if (it == 0) "OPUS" else "no audio"
            }
        }

        button(col, if (existing != null) "Save changes" else "Create channel") {
            // The root channel may keep a blank name because its name field cannot be edited.
            if (!isRoot && name.text.isBlank()) {
                say(this, "Enter a channel name.")
                name.requestFocus()
                return@button
            }
            channel.szName = name.text.toString().trim()
            channel.szTopic = topic.text.toString()
            channel.szPassword = password.text.toString()
            channel.szOpPassword = opPassword.text.toString()
            channel.nMaxUsers = maxUsers.text.toString().toIntOrNull() ?: 0
            channel.nDiskQuota = (diskQuota.text.toString().toLongOrNull() ?: 0L) * 1024
            // ORs the mask of every checked switch, so Permanent and Hidden together give 1 or 64
            // = 65.
            channel.uChannelType = flags.fold(0) { acc, (t, bit) -> if (t.isChecked) acc or bit else acc }
            channel.audiocfg.bEnableAGC = forceVolume.isChecked
            // An unparseable level falls back to 9600, and any value is clamped into 0 to 32000.
            channel.audiocfg.nGainLevel = (volumeLevel.text.toString().toIntOrNull() ?: 9600)
                .coerceIn(0, 32000)
            channel.nTimeOutTimerVoiceMSec = (voiceTimeout.text.toString().toIntOrNull() ?: 0) * 1000
            channel.nTimeOutTimerMediaFileMSec = (fileTimeout.text.toString().toIntOrNull() ?: 0) * 1000
            if (!lock) {
                cc.nCodec = codecPick
                // Snaps the entry to the nearest allowed rate, and ties go to the first in the
                // list, so 20000 is 4000 from both 16000 and 24000 and becomes 16000. The list is
                // never empty, so the result is never null.
                val rate = sampleRate.text.toString().toIntOrNull() ?: 48000
                op.nSampleRate = listOf(8000, 12000, 16000, 24000, 48000)
                    .minByOrNull { abs(it - rate) }!!
                op.nChannels = if (stereo.isChecked) 2 else 1
                op.nApplication = if (music.isChecked) 2049 else 2048
                // The entry is in kbps, so 600 becomes 600000 and is then clamped to 510000.
                op.nBitRate = ((bitrate.text.toString().toIntOrNull() ?: 32) * 1000)
                    .coerceIn(6000, 510000)
                op.bVBR = vbr.isChecked
                op.bDTX = dtx.isChecked
                op.nTxIntervalMSec = (txInterval.text.toString().toIntOrNull() ?: 40).coerceIn(20, 500)
                // Reset to 0 on every save where the codec is not locked.
                op.nFrameSizeMSec = 0
            }
            // A new channel is sent with doMakeChannel when the session has the right to modify
            // channels, and otherwise with doJoinChannel. The callback closes the screen on success
            // or shows the server's error.
            session.cmd(
                if (existing == null) {
                    if (session.hasRight(UserRight.USERRIGHT_MODIFY_CHANNELS))
                        session.tt.doMakeChannel(channel) else session.tt.doJoinChannel(channel)
                } else session.tt.doUpdateChannel(channel)
            ) { ok, err ->
                if (ok) {
                    say(this, if (existing == null) "Channel created" else "Channel saved")
                    finish()
                } else info(this, "Channel", err)
            }
        }
    }

    /** Adds a switch pre-set from [channel]'s type flags and pairs it with [mask]. */
    private fun flag(channel: Channel, label: String, mask: Int): Pair<MaterialSwitch, Int> =
        toggle(col, label, channel.uChannelType and mask != 0) to mask

    companion object {
        /**
         * Builds the intent read by onServiceReady and build. A chanId not found in the session's
         * channels opens the screen in create mode under parentId.
         */
        fun intent(c: Context, sid: Int, chanId: Int, parentId: Int): Intent =
            Intent(c, ChannelEditActivity::class.java)
                .putExtra("sid", sid).putExtra("cid", chanId).putExtra("pid", parentId)
    }
}
