/*
 * Abstracts a byte channel: connect opens it, isOpen reports its state, write sends a raw message,
 * and read waits up to the given timeout for one.
 */
package ecr.channel;

public interface Transport {

	/**
     * Establishes a connection.
     *
     */
    public void connect();

    /**
     * Checks if transport is connected.
     *
     * @return true if transport is connected and false if transport is
     *         disconnected.
     */
    public boolean isOpen();

    /**
     * Write action. Writes raw message to channel.
     *
     * @param message
     *            raw message
     */
    public void write(byte[] message);

    /**
     * Reads a message from the channel.
     *
     * @param timeout
     *            read timeout
     * @return message read from the channel
     */
    public byte[] read(int timeout);
}
