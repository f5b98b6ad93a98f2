package app.callback;

import sdk.pos.core.device.DeviceInfo;

/**
 * Both methods are void, so neither reports success to the caller.
 */
public interface ConnectionHandler {

    void reset();

    void send(DeviceInfo info);
}
