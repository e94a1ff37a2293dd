package ru.tinkoff.core.nfc.connection;

import a.a.a.b_2;

import android.nfc.Tag;
import android.nfc.tech.IsoDep;

import java.io.IOException;

import ru.tinkoff.core.log.Logger;

public class NfcEmvConnection extends AbstractEmvConnection {
    private static final String TAG = NfcEmvConnection.class.getSimpleName();

    private final IsoDep isoDep;

    public NfcEmvConnection(Tag tag) throws IOException {
        isoDep = IsoDep.get(tag);
        isoDep.connect();
    }

    @Override
    public byte[] transceive(byte[] buffer) throws IOException {
        Logger.d(TAG, "Request: " + b_2.a(buffer));

        byte[] response = isoDep.transceive(buffer);

        Logger.d(TAG, "Response: " + b_2.a(response));

        return response;
    }
}
