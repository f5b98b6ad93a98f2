/*
 * Holds one connection's connect, send and receive timeouts in milliseconds, 20 s each until
 * setTimeout sets all three to one value.
 */
package app.usb.host;

/**
 * The timeouts, in milliseconds, that a connection's connect, send and receive wait.
 */
abstract class CommBase {

    /**
     * Protected because the TCP connect passes it straight to Socket.connect.
     */
    protected int connectTimeout = 20000;
    private int sendTimeout = 20000;
    private int recvTimeout = 20000;

    public void setTimeout(int timeout) {
        connectTimeout = timeout;
        sendTimeout = timeout;
        recvTimeout = timeout;
    }

    protected int getSendTimeout() {
        return sendTimeout;
    }

    protected int getRecvTimeout() {
        return recvTimeout;
    }
}
