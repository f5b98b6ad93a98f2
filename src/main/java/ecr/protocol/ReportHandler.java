/*
 * Turns a report frame's payload into the response bytes sent back.
 */
package ecr.protocol;

public interface ReportHandler {
    byte[] handle(byte[] data);
}
