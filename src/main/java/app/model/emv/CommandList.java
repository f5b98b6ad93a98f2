/*
 * Payload of the waitCmd reply; cmdList may be null and is then written as JSON null.
 */
package app.model.emv;

import java.io.Serializable;
import java.util.ArrayList;

public class CommandList implements Serializable {

    ArrayList<Command> cmdList;

    public CommandList() {

    }

    public void setCmdList(ArrayList<Command> cmdList) {
        this.cmdList = cmdList;
    }
}
