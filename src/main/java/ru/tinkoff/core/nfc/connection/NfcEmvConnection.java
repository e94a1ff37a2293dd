/*
 * Opens an IsoDep channel to a discovered NFC tag on construction, then sends raw command bytes
 * through it and logs each request and response as hex at debug level.
 */
package ru.tinkoff.core.nfc.connection;

import okio.ByteString;

import android.nfc.Tag;
import android.nfc.tech.IsoDep;

import java.io.IOException;

import ru.tinkoff.core.log.Logger;

public class NfcEmvConnection extends AbstractEmvConnection {
    private static final String TAG = NfcEmvConnection.class.getSimpleName();

    private final IsoDep isoDep;

    public NfcEmvConnection(Tag tag) throws IOException {
        isoDep = IsoDep.get(tag);
        // If the connection fails, the IOException comes out of the constructor.
        isoDep.connect();
    }

    @Override
    public byte[] transceive(byte[] buffer) throws IOException {
        Logger.d(TAG, "Request: " + ByteString.of(buffer).hex());

        byte[] response = isoDep.transceive(buffer);

        Logger.d(TAG, "Response: " + ByteString.of(response).hex());

        return response;
    }
}
