/*
 * Maps each CommandId to the code and sub-code byte pair the POS expects. init fills one shared
 * EnumMap, so it has to run before getCommands is read; until then the map is empty and every
 * lookup gives null. Commands are grouped by code, and each sub-code numbers an operation within
 * that group, for example connect and disconnect as 01/01 and 01/02.
 */
package sdk.pos.core.command;

import java.util.EnumMap;
import java.util.Map;

/**
 * The code and sub-code of each command the POS understands.
 */
public class CommandTable {

    public enum CommandId {
        CMD_COMM_CONNECT, CMD_COMM_DISCONNECT, CMD_INCREASE_KSN, CMD_PARAM_SET_DATA,
        CMD_PARAM_GET_DATA, CMD_ENCRYPT_DATA, CMD_TRANS_START, CMD_TRANS_COMPLETE
    }

    private static final Map<CommandId, CommandTable> COMMANDS = new EnumMap<>(CommandId.class);

    private final byte code;
    private final byte subCode;

    private CommandTable(int code, int subCode) {
        // Narrowing to byte keeps the low eight bits; every value passed by init fits in one byte,
        // so nothing is lost.
        this.code = (byte) code;
        this.subCode = (byte) subCode;
    }

    /**
     * Calling it again replaces each entry with an equal one, so repeated calls leave the table
     * unchanged.
     */
    public static synchronized void init() {
        COMMANDS.put(CommandId.CMD_COMM_CONNECT, new CommandTable(0x01, 0x01));
        COMMANDS.put(CommandId.CMD_COMM_DISCONNECT, new CommandTable(0x01, 0x02));
        COMMANDS.put(CommandId.CMD_INCREASE_KSN, new CommandTable(0x02, 0x01));
        COMMANDS.put(CommandId.CMD_PARAM_SET_DATA, new CommandTable(0x03, 0x01));
        COMMANDS.put(CommandId.CMD_PARAM_GET_DATA, new CommandTable(0x03, 0x02));
        COMMANDS.put(CommandId.CMD_ENCRYPT_DATA, new CommandTable(0x04, 0x01));
        COMMANDS.put(CommandId.CMD_TRANS_START, new CommandTable(0x05, 0x01));
        COMMANDS.put(CommandId.CMD_TRANS_COMPLETE, new CommandTable(0x05, 0x02));
    }

    public static Map<CommandId, CommandTable> getCommands() {
        return COMMANDS;
    }

    public byte getCode() {
        return code;
    }

    public byte getSubCode() {
        return subCode;
    }
}
