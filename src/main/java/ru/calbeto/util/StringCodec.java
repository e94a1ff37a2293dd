package ru.calbeto.util;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

/**
 * Format: standard Base64 (RFC 4648, '+' and '/', '=' padding; line breaks are skipped) of UTF-8
 * text. decode returns that text. Invalid Base64 throws IllegalArgumentException.
 */
public final class StringCodec {

    private StringCodec() {
    }

    public static String decode(String text) {
        return new String(Base64.decode(text, Base64.DEFAULT), StandardCharsets.UTF_8);
    }
}
