/*
 * Builds an editable form from the server's current properties once the session is resolved, and
 * sends the edited object back as a server update. One ServerProperties object is read when the
 * form is built, shown through fields and toggles, and overwritten from them when Save is pressed,
 * so properties with no field go back unchanged. Two further buttons ask the server to save its
 * configuration to disk and to report statistics, each answering through a callback of the session
 * command.
 */
package org.telnovio.teamtalkgo.ui

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.InputType
import android.widget.EditText
import android.widget.LinearLayout

import dk.bearware.ServerProperties

import org.telnovio.teamtalkgo.tt.Session
import org.telnovio.teamtalkgo.tt.TTService

/** Server administration: properties, save, statistics. */
class ServerPropsActivity : SessionActivity() {

    private lateinit var col: LinearLayout
    /**
     * Set on the first ready call, so a repeated call adds no second copy of the form.
     */
    private var built = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        title = "Server properties"
        col = formScreen()
    }

    override fun ready(svc: TTService, s: Session) {
        if (built) return
        built = true
        val p = ServerProperties()
        // Fills p from the client's current view of the server; the same object is later edited
        // and sent by Save.
        s.tt.getServerProperties(p)

        heading(col, "General")
        val name = col.field("Server name", p.szServerName)
        // Prefers the raw message text and falls back to szMOTD when the raw one is null.
        val motd = col.field("Message of the day", p.szMOTDRaw ?: p.szMOTD, multiline = true)
        text(col, "Server version: ${p.szServerVersion}")

        heading(col, "Connection and limits")
        val maxUsers = col.field("Maximum users", p.nMaxUsers.toString(), InputType.TYPE_CLASS_NUMBER)
        val tcpPort = col.field("TCP port", p.nTcpPort.toString(), InputType.TYPE_CLASS_NUMBER)
        val udpPort = col.field("UDP port", p.nUdpPort.toString(), InputType.TYPE_CLASS_NUMBER)
        val userTimeout = col.field("User timeout in seconds", p.nUserTimeout.toString(), InputType.TYPE_CLASS_NUMBER)
        val loginAttempts = col.field("Maximum login attempts before ban (0 for no limit)", p.nMaxLoginAttempts.toString(), InputType.TYPE_CLASS_NUMBER)
        val maxIp = col.field("Maximum logins per IP address (0 for no limit)", p.nMaxLoginsPerIPAddress.toString(), InputType.TYPE_CLASS_NUMBER)
        val loginDelay = col.field("Login delay in milliseconds", p.nLoginDelayMSec.toString(), InputType.TYPE_CLASS_NUMBER)

        // Bandwidth fields are shown and entered in KiB/s; the properties hold bytes/s.
        heading(col, "Bandwidth limits in KB per second (0 for no limit)")
        // Integer division rounds down: 100000 bytes/s shows as 97, and saving it unchanged writes
        // back 97 × 1024 = 99328.
        val voice = col.field("Voice", (p.nMaxVoiceTxPerSecond / 1024).toString(), InputType.TYPE_CLASS_NUMBER)
        val mediaFile = col.field("Media files", (p.nMaxMediaFileTxPerSecond / 1024).toString(), InputType.TYPE_CLASS_NUMBER)
        val video = col.field("Video", (p.nMaxVideoCaptureTxPerSecond / 1024).toString(), InputType.TYPE_CLASS_NUMBER)
        val desktop = col.field("Desktop", (p.nMaxDesktopTxPerSecond / 1024).toString(), InputType.TYPE_CLASS_NUMBER)
        val total = col.field("Total", (p.nMaxTotalTxPerSecond / 1024).toString(), InputType.TYPE_CLASS_NUMBER)

        heading(col, "Logging and saving")
        val autoSave = toggle(col, "Save server changes automatically", p.bAutoSave)
        // Log-event flag bits of uServerLogEvents.
        val logFlags = listOf(
            "User connected" to 1,
            "User disconnected" to 2,
            "User logged in" to 4,
            "User logged out" to 8,
            "Login failed" to 16,
            "User timed out" to 32,
            "User kicked" to 64,
            "User banned" to 128,
            "Ban removed" to 256,
            "User status updated" to 512,
            "User joined channel" to 1024,
            "User left channel" to 2048,
            "User moved" to 4096,
            "Private text messages" to 8192,
            "Channel text messages" to 32768,
            "Broadcast messages" to 65536,
            "Channel created" to 131072,
            "Channel updated" to 262144,
            "Channel removed" to 524288,
            "File uploaded" to 1048576,
            "File downloaded" to 2097152,
            "File deleted" to 4194304,
            "Server updated" to 8388608,
            "Server configuration saved" to 16777216,
        )
        // Each switch starts checked when its bit is set in uServerLogEvents, and is kept paired
        // with its flag so Save can rebuild the mask.
        val logToggles = logFlags.map { (label, flag) ->
            toggle(col, "Log: $label", p.uServerLogEvents and flag != 0) to flag
        }

        col.button("Save") {
            p.szServerName = name.text.toString()
            p.szMOTDRaw = motd.text.toString()
            // Both message fields receive the same entered text.
            p.szMOTD = p.szMOTDRaw
            p.nMaxUsers = readInt(maxUsers)
            p.nTcpPort = readInt(tcpPort)
            p.nUdpPort = readInt(udpPort)
            p.nUserTimeout = readInt(userTimeout)
            p.nMaxLoginAttempts = readInt(loginAttempts)
            p.nMaxLoginsPerIPAddress = readInt(maxIp)
            p.nLoginDelayMSec = readInt(loginDelay)
            // Shifting left by 10 multiplies by 1024, turning KiB/s back into bytes/s: 64 becomes
            // 65536.
            p.nMaxVoiceTxPerSecond = readInt(voice) shl 10
            p.nMaxMediaFileTxPerSecond = readInt(mediaFile) shl 10
            p.nMaxVideoCaptureTxPerSecond = readInt(video) shl 10
            p.nMaxDesktopTxPerSecond = readInt(desktop) shl 10
            p.nMaxTotalTxPerSecond = readInt(total) shl 10
            p.bAutoSave = autoSave.isChecked
            // Starts from the server's bits without those in logFlags, so a bit with no switch is
            // sent back unchanged.
            var logEvents = logFlags.fold(p.uServerLogEvents) { m, (_, flag) -> m and flag.inv() }
            for ((sw, flag) in logToggles) if (sw.isChecked) logEvents = logEvents or flag
            p.uServerLogEvents = logEvents
            // On success the screen reports the update and closes; on failure it shows the error
            // text and stays open.
            s.cmd(s.tt.doUpdateServer(p)) { ok, err ->
                if (ok) { say(this, "Server updated"); finish() } else info(this, "Server properties", err)
            }
        }
        col.button("Save the server configuration to disk") {
            s.cmd(s.tt.doSaveConfig()) { ok, err -> say(this, if (ok) "Server configuration saved" else err) }
        }
        col.button("Server statistics") {
            s.cmd(s.tt.doQueryServerStats()) { ok, err ->
                if (!ok) { say(this, err); return@cmd }
                // If no statistics are stored in the session, nothing is shown.
                val st = s.serverStats ?: return@cmd
                // Values are whole units by integer division: an uptime of 5400000 ms shows as 1
                // hour.
                info(
                    this, "Server statistics",
                    "Users online now: ${s.users.size}\n" +
                        "Uptime: ${st.nUptimeMSec / 3_600_000} hours\n" +
                        "Total sent: ${st.nTotalBytesTX / (1024 * 1024)} MB\n" +
                        "Total received: ${st.nTotalBytesRX / (1024 * 1024)} MB",
                )
            }
        }
    }

    /**
     * Empty or non-numeric text becomes 0, which for the fields labelled so means no limit.
     */
    private fun readInt(f: EditText): Int =
        f.text.toString().toIntOrNull() ?: 0

    companion object {
        /**
         * The sid extra names the session that SessionActivity looks up.
         */
        fun intent(c: Context, sid: Int) = Intent(c, ServerPropsActivity::class.java).putExtra("sid", sid)
    }
}
