/*
 * How to use the app: a short text, reached from the server list menu.
 */
package org.telnovio.teamtalkgo.ui

import android.os.Bundle

class HelpActivity : BaseActivity() {
    override fun startsService() = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        title = "How to use"
        val c = formScreen()
        TEXT.forEach { (h, t) -> heading(c, h); text(c, t) }
    }

    companion object {
        val TEXT = listOf(
            "Servers" to "The home screen lists the servers you are connected to, your saved servers and the public servers. Search by name or address. Choose Add server to save one, or choose a server for its options: connect, edit, copy its link, export it or remove it.",
            "Connecting" to "Connect as normal to talk and listen, or as monitor to only follow who comes and goes. Tap a connected server to open it again. Links starting with tt:// and .tt files open in the app.",
            "Channels and users" to "In the Channels tab, choose a channel to join it or see its options, and a user for messages, volume and more. The Chat tab has the channel chat and your private conversations.",
            "Talking" to "Press the Talk button to start and again to stop, or hold it, as set under Settings, Talk button. The volume-down key and a headset button can work as the Talk button too. Voice activation sends your voice while you speak.",
            "Files and streaming" to "The Files tab lists the channel's files: upload, download or delete them. The Stream tab plays files, folders or links into the channel, and can stream your phone's audio.",
            "Music bots" to "Music bots join a server on their own and play music that users ask for by private message. Send the bot h for its commands.",
            "Settings" to "Settings has your nickname, sounds, speech, the microphone and more. Back up your settings and servers to a file from the menu, and restore them on another phone.",
        )
    }
}
