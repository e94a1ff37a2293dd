package ru.calbeto.util;

/**
 * Format: the text reversed character by character ("abc" gives "cba"). The transform is its own
 * inverse, so an asset is made by reversing the text it must yield. (initial_params =
 * reverse(Base64(UTF-8 JSON)), read back with transform, then StringCodec.decode.)
 */
public final class TextTransform {

    private TextTransform() {
    }

    public static String transform(String text) {
        return new StringBuilder(text).reverse().toString();
    }
}
