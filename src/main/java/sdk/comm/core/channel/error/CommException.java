/*
 * Carries the numeric reason for a failed link operation and puts it in the message as "comm error
 * N".
 */
package sdk.comm.core.channel.error;

/**
 * A failed link operation. Reasons used: 1 connect, 2 send, 3 receive.
 */
public class CommException extends Exception {

    private static final long serialVersionUID = 1L;

    private final int reason;

    public CommException(int reason) {
        super("comm error " + reason);
        this.reason = reason;
    }

    public int getReason() {
        return reason;
    }
}
