/* Stand-in for the voice SDK (dk.bearware) and its in-process server, written from this app's
 * callers, not from the maker's code. The behaviour is described in TeamTalkBase.java. */
package dk.bearware;

public interface ClientEvent {
    int CLIENTEVENT_CON_SUCCESS = 10, CLIENTEVENT_CON_FAILED = 20, CLIENTEVENT_CON_LOST = 30,
        CLIENTEVENT_CMD_ERROR = 210, CLIENTEVENT_CMD_SUCCESS = 220, CLIENTEVENT_CMD_MYSELF_LOGGEDIN = 230,
        CLIENTEVENT_CMD_MYSELF_KICKED = 250, CLIENTEVENT_CMD_USER_LOGGEDIN = 260, CLIENTEVENT_CMD_USER_LOGGEDOUT = 270,
        CLIENTEVENT_CMD_USER_UPDATE = 280, CLIENTEVENT_CMD_USER_JOINED = 290, CLIENTEVENT_CMD_USER_LEFT = 300,
        CLIENTEVENT_CMD_USER_TEXTMSG = 310;
}
