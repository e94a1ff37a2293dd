/*
 * Holds the header, optional data and expected response length of a command APDU, built from a
 * Command plus explicit values. toBytes serializes them as CLA, INS, P1, P2, then Lc and the data
 * when data is present, then Le.
 */
package ru.tinkoff.core.nfc.model;

public class CommandApdu {

    private final int commandClass;
    private final int instruction;
    private final int param1;
    private final int param2;
    private final int responseLength;

    private int dataLength;
    private byte[] data;

    public CommandApdu(Command command, int param1, int param2, int responseLength) {
        this.commandClass = command.getCommandClass();
        this.instruction = command.getInstruction();
        this.param1 = param1;
        this.param2 = param2;
        this.responseLength = responseLength;
    }

    public CommandApdu(Command command, byte[] data, int responseLength) {
        this.commandClass = command.getCommandClass();
        this.instruction = command.getInstruction();
        this.param1 = command.getParam1();
        this.param2 = command.getParam2();
        // Keeps only the low 8 bits of the length: 200 becomes -56, which toBytes writes back as
        // 0xC8.
        this.dataLength = (byte) data.length;
        this.data = data;
        this.responseLength = responseLength;
    }

    //-----------------------------------------------------------------------------------------------------------
    //ПУБЛИЧНЫЙ API
    //-----------------------------------------------------------------------------------------------------------

    public byte[] toBytes(){
        // The header is four bytes. With no data only Le is added, 5 bytes in total, while 3 data
        // bytes add Lc, the data and Le: 4 + 1 + 3 + 1 = 9.
        int resultLength = 4;

        if(data == null || data.length == 0){
            resultLength++;
        } else {
            resultLength += 1 + data.length + 1;
        }

        byte[] result = new byte[resultLength];
        result[0] = (byte)commandClass;
        result[1] = (byte)instruction;
        result[2] = (byte)param1;
        result[3] = (byte)param2;

        int index = 4;
        if(data != null && data.length != 0){
            result[4] = (byte)dataLength;
            System.arraycopy(data, 0, result, 5, data.length);
            index = 5 + data.length;
        }

        // The new array holds zero here, so this stores the low 8 bits of responseLength, and 256
        // is written as 0x00.
        result[index] += responseLength;
        return result;
    }
}
