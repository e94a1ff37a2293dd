// Stand-in for the Tinkoff core library (ru.tinkoff.core), which no registry reachable here serves: ru.tinkoff.core.nfc.model.Command.
package ru.tinkoff.core.nfc.model;

/**
 * Header bytes of the EMV command APDUs (class, instruction, parameters 1 and 2, from ISO 7816-4
 * and EMV Book 3). CommandApdu takes the parameters from here when it is given command data.
 */
public enum Command {
    SELECT(0x00, 0xA4, 0x04, 0x00),
    READ_RECORD(0x00, 0xB2, 0x00, 0x00),
    GET_PROCESSING_OPTIONS(0x80, 0xA8, 0x00, 0x00),
    GET_DATA(0x80, 0xCA, 0x00, 0x00);

    private final int commandClass;
    private final int instruction;
    private final int param1;
    private final int param2;

    Command(int commandClass, int instruction, int param1, int param2) {
        this.commandClass = commandClass;
        this.instruction = instruction;
        this.param1 = param1;
        this.param2 = param2;
    }

    public int getCommandClass() {
        return commandClass;
    }

    public int getInstruction() {
        return instruction;
    }

    public int getParam1() {
        return param1;
    }

    public int getParam2() {
        return param2;
    }
}
