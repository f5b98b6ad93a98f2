/*
 * One command the callback returns for the waitCmd reply, serialized by Gson.
 */
package app.model.emv;

import java.io.Serializable;

public class Command implements Serializable {

    private String cmd;

    public Command() {
    }

    public String getCmd() {
        return cmd;
    }
}
