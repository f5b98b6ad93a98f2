/*
 * A single callback hook with no arguments and no return value.
 */
package app.callback;

public interface DisconnectListener {

    void onDisconnect();
}
