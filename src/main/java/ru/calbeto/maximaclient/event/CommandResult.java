/*
 * Reports a command's outcome, keyed by a long id, as an envelope with code 10. The payload is the
 * result object, alongside an error flag and a message.
 */
package ru.calbeto.maximaclient.event;

public class CommandResult extends Envelope {


    public long commandId = 0;
    public boolean hasError = false;
    public String errorMessage;

    /**
     * Success shortcut: no error and an empty message, never a null one.
     */
    public CommandResult(long id, Object p) {
        this(id, p, false, "");
    }

    public CommandResult(long id,Object p, boolean e, String s) {
        super(10, p);

        commandId = id;
        hasError = e;
        errorMessage = s;
    }



    @Override
    public String toString() {
        // The last part comes from Envelope.toString, so a null payload shows as NULL.
        return String.format("idCommand: %d, hasError: %s, errorMessage: %s, super: %s"
                , this.commandId
                , this.hasError
                , this.errorMessage

                , super.toString());
    }

}
