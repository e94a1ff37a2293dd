/*
 * Turns a PDOL, a list of tag and length pairs with no values, into the byte buffer that answers
 * it. parseTL walks the list with getFirstTVLKey, and parsePDoL sums the lengths and allocates a
 * zero-filled buffer of that size. Each entry gets a slot of its own length in list order, and
 * writeRecvTag copies a value into a slot. Every branch passes an empty value, so the result stays
 * all zero.
 */
package ru.tinkoff.core.nfc.util;

import okio.ByteString;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class PdolUtils {

    private static RecvTag getFirstTVLKey(byte[] tlv, int index){
        // An entry needs at least a tag byte and a length byte, counting from index.
        if (index + 1 >= tlv.length) {
            throw new IllegalArgumentException("Truncated PDOL entry at offset " + index);
        }

        byte[] keyHigh = new byte[1];
        keyHigh[0] = tlv[index++];

        byte[] key;
        // When the low five bits are all set, the tag continues into a second byte: 9F 66 04 reads
        // as tag 9F66 with length 4, while 5A 0A is tag 5A with length 10. Only two tag bytes are
        // ever read.
        if ((keyHigh[0] & 0x1f) == (byte) 0x1f) {
            key = new byte[2];
            key[0] = keyHigh[0];
            key[1] = tlv[index++];
            if (index >= tlv.length) {
                throw new IllegalArgumentException("Truncated PDOL entry at offset " + index);
            }
        } else {
            key = keyHigh;
        }

        // Masking keeps lengths in 0–255 instead of sign-extending bytes above 0x7F.
        int length = tlv[index++] & 0xFF;

        return new RecvTag(key, length);
    }

    public static byte[] parsePDoL(byte[] pdolContent) {
        List<RecvTag> data = parseTL(pdolContent);

        // For entries 9F66/4 and 9F02/6 the buffer is 10 bytes, with slots at offsets 0 and 4.
        int length = 0;
        for (RecvTag recvdata : data)
            length += recvdata.length;

        byte[] result = new byte[length];

        int index = 0;
        for (RecvTag recvdata : data) {
            String s = (ByteString.of(recvdata.key).hex());
            if ("".equals(s)) {
                writeRecvTag(result, index, recvdata, new byte[]{});
            } else if ("".equals(s)) {
                writeRecvTag(result, index, recvdata, new byte[]{});
            } else if ("".equals(s)) {
                writeRecvTag(result, index, recvdata, new byte[]{});
            } else if ("".equals(s)) {
                writeRecvTag(result, index, recvdata, new byte[]{});
            } else if ("".equals(s)) {
                writeRecvTag(result, index, recvdata, new byte[]{});
            } else if ("".equals(s)) {
                writeRecvTag(result, index, recvdata, new byte[]{});
            } else if ("".equals(s)) {
                writeRecvTag(result, index, recvdata, new byte[]{});
            } else if ("".equals(s)) {
                writeRecvTag(result, index, recvdata, new byte[]{});
            } else if ("".equals(s)) {
                writeRecvTag(result, index, recvdata, new byte[]{});
            }
            // The offset moves on whether or not a branch matched, so each slot keeps its place.
            index += recvdata.length;
        }
        return result;
    }

    private static List<RecvTag> parseTL(byte[] data) {
        List<RecvTag> result = new ArrayList<RecvTag>();

        int offset = 0;
        // A null PDOL is read as empty and yields an empty list, so parsePDoL returns a
        // zero-length array.
        int length = data != null ? data.length : 0;

        while (offset < length) {
            RecvTag recvData = getFirstTVLKey(data, offset);
            // Steps over the tag and its one length byte only, since a PDOL carries no value
            // bytes.
            offset += recvData.key.length + 1;
            if (offset > length) {
                throw new RuntimeException(String.format("", recvData.toString()));
            }

            result.add(recvData);
        }

        return result;
    }

    private static void writeRecvTag(byte[] result, int index, RecvTag recv, byte[] val) {
        // Values longer than the slot are cut to its length, and shorter ones leave its trailing
        // bytes zero.
        int len = recv.length;
        System.arraycopy(val, 0, result, index, Math.min(val.length, len));
    }

    private static class RecvTag {
        byte[] key;
        int length;

        byte[] value;

        public RecvTag(byte[] key, int length) {
            this.key = key;
            this.length = length;
        }

        public RecvTag(byte[] tKey, int tLength, byte[] value) {
            this.key = tKey;
            this.length = tLength;
            this.value = value;
        }

        /**
         * Equality and hash use only the tag bytes, so entries with the same tag but different
         * lengths compare equal.
         */
        public boolean equals(final Object obj) {
            if (this == obj) {
                return true;
            }

            byte[] otherKey = obj instanceof RecvTag ? ((RecvTag) obj).key : null;
            return otherKey != null && Arrays.equals(key, otherKey);
        }

        public int hashCode() {
            return Arrays.hashCode(key);
        }

        public String toString() {
            return StringBuilder.class
                    .cast(
                            StringBuilder.class
                                    .cast(
                                            StringBuilder.class.cast(new StringBuilder("").append(ByteString.of(key).hex())).append(""))
                                    .append(length))
                    .append("")
                    .toString();
        }
    }
}
