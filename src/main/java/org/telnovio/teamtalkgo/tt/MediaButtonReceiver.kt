/*
 * The headset button as the Talk button: a media-button press toggles talk on the active session
 * while the headset_ptt setting is on.
 */
package org.telnovio.teamtalkgo.tt

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.view.KeyEvent
import org.telnovio.teamtalkgo.Legacy

class MediaButtonReceiver : BroadcastReceiver() {
    override fun onReceive(c: Context, i: Intent) {
        val svc = TTService.instance ?: return
        if (i.action != Intent.ACTION_MEDIA_BUTTON || !svc.prefs.headsetPtt) return
        val k = Legacy.keyEvent(i) ?: return
        // One toggle per press: the first down event, not its repeats or the release.
        if (k.action != KeyEvent.ACTION_DOWN || k.repeatCount > 0) return
        if (k.keyCode != KeyEvent.KEYCODE_HEADSETHOOK && k.keyCode != KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE) return
        val s = svc.activeSession ?: return
        svc.setTx(s, !svc.isTransmitting(s))
    }
}
