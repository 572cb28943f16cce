/*
 * Resolves the session named by the sid extra once the service is ready, closing the screen when
 * no such session exists and otherwise handing it to ready. Change events then reach changed only
 * for this session or for events with no session.
 */
package org.telnovio.teamtalkgo.ui

import org.telnovio.teamtalkgo.tt.Session
import org.telnovio.teamtalkgo.tt.TTService

/** Base for screens that operate on one [Session], resolved by the `sid` extra. */
abstract class SessionActivity : BaseActivity() {

    /**
     * A missing extra reads as 0.
     */
    protected val sid: Int get() = intent.getIntExtra("sid", 0)
    protected var s: Session? = null

    final override fun onServiceReady(service: TTService) {
        val session = service.sessions.firstOrNull { it.sid == sid }
        this.s = session
        if (session == null) finish() else ready(service, session)
    }

    /** Called with the resolved session; build the screen here. */
    abstract fun ready(svc: TTService, s: Session)

    /** Calls [changed] for events without a session or for this screen's session. */
    override fun onChanged(s: Session?) {
        if (s == null || s === this.s) changed()
    }

    /** Override to refresh the screen on server events. */
    open fun changed() {}
}
