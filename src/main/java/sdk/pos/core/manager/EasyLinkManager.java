/*
 * Copies the SDK logger's debug flag into the protocol Logger when init is called; a later change
 * to that flag takes effect only when init runs again.
 */
package sdk.pos.core.manager;

import app.calderio.CaldeRioLogger;
import ecr.protocol.Logger;

/**
 * Sets up the link layer before a protocol host is built: its log follows the SDK's debug switch.
 */
public class EasyLinkManager {

    public static void init() {
        Logger.setEnabled(CaldeRioLogger.getInstance().isDebugEnabled());
    }
}
