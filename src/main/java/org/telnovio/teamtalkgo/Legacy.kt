/*
 * Gives the rest of the app single calls for call-state watching, speaker and Bluetooth call
 * routing, reading media-button key events, and screen-reader announcements, each picking the
 * platform API by SDK level. The Bluetooth calls work as a set: btOn selects a route (a
 * communication device on API 31 and up, SCO before that), btActive tells whether that route is in
 * effect, and btOff undoes both kinds. listenCalls returns an opaque Any that has to be handed
 * back to stopCalls.
 */
package org.telnovio.teamtalkgo

import android.content.Intent
import android.os.Build

// Wrappers around deprecated or version-specific platform APIs, kept in
// one place so callers don't need their own version checks.
object Legacy {

    // Watch call state with the deprecated PhoneStateListener. Returns the
    // listener, to be passed to stopCalls later.
    @Suppress("DEPRECATION")
    fun listenCalls(tm: android.telephony.TelephonyManager, onState: (Int) -> Unit): Any {
        // Passes on only the state number; the phone number argument is dropped.
        val l = object : android.telephony.PhoneStateListener() {
            @Deprecated("Android 8 to 11 only")
            override fun onCallStateChanged(state: Int, phoneNumber: String?) {
                onState(state)
            }
        }
        tm.listen(l, android.telephony.PhoneStateListener.LISTEN_CALL_STATE)
        return l
    }

    // Unregister a listener returned by listenCalls. Anything else is ignored.
    @Suppress("DEPRECATION")
    fun stopCalls(tm: android.telephony.TelephonyManager, l: Any) {
        if (l is android.telephony.PhoneStateListener) {
            tm.listen(l,
                      android.telephony.PhoneStateListener.LISTEN_NONE)
        }
    }

    // Turn the speakerphone off.
    @Suppress("DEPRECATION")
    fun speakerOff(am: android.media.AudioManager) {
        am.isSpeakerphoneOn = false
    }

    // Bluetooth SCO toggles, deprecated in favor of
    // setCommunicationDevice (31+).
    @Suppress("DEPRECATION")
    fun scoOn(am: android.media.AudioManager): Boolean = am.isBluetoothScoOn

    @Suppress("DEPRECATION")
    fun startSco(am: android.media.AudioManager) {
        am.startBluetoothSco()
        am.isBluetoothScoOn = true
    }

    @Suppress("DEPRECATION")
    fun stopSco(am: android.media.AudioManager) {
        // SCO is stopped only when the flag reads on, so calling this while SCO is idle does
        // nothing. The flag is cleared with it, so btActive and btOn see SCO as off.
        if (am.isBluetoothScoOn) { am.stopBluetoothSco(); am.isBluetoothScoOn = false }
    }

    // A Bluetooth device type that carries call audio. TYPE_BLE_HEADSET
    // arrives with Android 12, so the second test is only made on API 31
    // and up.
    private fun isBtCall(t: Int): Boolean =
        t == android.media.AudioDeviceInfo.TYPE_BLUETOOTH_SCO ||
        (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
            t == android.media.AudioDeviceInfo.TYPE_BLE_HEADSET)

    // Route call audio to a Bluetooth headset. On API 31+ returns false if
    // no suitable device is available or routing to it fails.
    fun btOn(am: android.media.AudioManager): Boolean {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // Picks the first listed device whose type passes isBtCall, so list order decides
            // between several headsets.
            val dev = am.availableCommunicationDevices
                .firstOrNull { isBtCall(it.type) } ?: return false
            // Communication mode is set before the device is checked or switched, and is put back
            // to normal below if switching fails.
            am.mode = android.media.AudioManager.MODE_IN_COMMUNICATION
            val cur = am.communicationDevice
            // Already routed to this device, so it returns true without setting it again.
            if (cur != null && cur.id == dev.id) return true
            if (am.setCommunicationDevice(dev)) return true
            am.mode = android.media.AudioManager.MODE_NORMAL
            return false
        } else {
            // On this path the result is always true, because starting SCO is a request and does
            // not check that a headset is connected.
            am.mode = android.media.AudioManager.MODE_IN_COMMUNICATION
            if (!scoOn(am)) startSco(am)
            return true
        }
    }

    fun btActive(am: android.media.AudioManager): Boolean {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            val cur = am.communicationDevice
            // True only when the current device is a Bluetooth call type; a wired headset or the
            // speaker gives false.
            return cur != null && isBtCall(cur.type)
        } else {
            return scoOn(am)
        }
    }

    fun btOff(am: android.media.AudioManager) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // Exceptions from clearing are swallowed, and stopSco still runs after it on every
            // version. The audio mode is left as it is.
            try { am.clearCommunicationDevice() } catch (ignored: Exception) {}
        }
        stopSco(am)
    }

    // Make a manifest receiver the app's media-button receiver, or undo it. The
    // AudioManager calls are deprecated in favour of a media session.
    @Suppress("DEPRECATION")
    fun mediaButtons(am: android.media.AudioManager, receiver: android.content.ComponentName, on: Boolean) {
        if (on) am.registerMediaButtonEventReceiver(receiver)
        else am.unregisterMediaButtonEventReceiver(receiver)
    }

    // The key event of an ACTION_MEDIA_BUTTON broadcast. The getter used
    // to read the intent changed on API 33 and the old one is deprecated.
    @Suppress("DEPRECATION")
    fun keyEvent(i: Intent): android.view.KeyEvent? =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            /**
             * The typed getter returns null when the extra is missing or is not a KeyEvent.
             */
            i.getParcelableExtra("android.intent.extra.KEY_EVENT",
                android.view.KeyEvent::class.java)
        else
            i.getParcelableExtra<android.view.KeyEvent>("android.intent.extra.KEY_EVENT")

    // Ask a screen reader to speak a message by sending a TYPE_ANNOUNCEMENT
    // event through the accessibility manager. Returns false if
    // accessibility is off or the platform rejected the event.
    @Suppress("DEPRECATION") // AccessibilityEvent.obtain is the pre-API 30 path
    fun announce(ctx: android.content.Context, text: String): Boolean {
        val am = ctx.getSystemService(android.content.Context.ACCESSIBILITY_SERVICE)
            as android.view.accessibility.AccessibilityManager
        // With accessibility off, no event is built or sent.
        if (!am.isEnabled) return false
        val ev = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
            android.view.accessibility.AccessibilityEvent(
                android.view.accessibility.AccessibilityEvent.TYPE_ANNOUNCEMENT)
        else
            android.view.accessibility.AccessibilityEvent.obtain(
                android.view.accessibility.AccessibilityEvent.TYPE_ANNOUNCEMENT)
        // The class name and package tell the accessibility service where the event came from.
        ev.className = "org.telnovio.teamtalkgo.Legacy"
        ev.packageName = ctx.packageName
        ev.text.add(text)
        return try {
            am.sendAccessibilityEvent(ev)
            true
        } catch (e: IllegalStateException) {
            false
        }
    }
}
