// Stand-in for the Tinkoff core library (ru.tinkoff.core), which no registry reachable here serves: ru.tinkoff.core.nfc.connection.AbstractEmvConnection.
package ru.tinkoff.core.nfc.connection;

import java.io.IOException;

/** A connection to an EMV card: sends one command APDU and returns the card's response. */
public abstract class AbstractEmvConnection {
    public abstract byte[] transceive(byte[] command) throws IOException;
}
