/*
 * A single-method hook that takes bytes and returns transformed bytes.
 */
package app.callback;

public interface ByteTransformer {

    byte[] transform(byte[] bytes);
}
