/*
 * Converts bytes to uppercase hexadecimal, two characters per byte; an empty input gives an empty
 * string.
 */
package com.dralelix.sdk.utils;

import java.util.Collection;

public class StringUtils {

    final protected static char[] hexArray = "0123456789ABCDEF".toCharArray();

    public static String bytesToHex(byte[] bytes) {
        char[] hexChars = new char[bytes.length * 2];
        for (int j = 0; j < bytes.length; j++) {
            // Masking drops the sign, so byte -1 becomes 0xFF and is written as "FF", high nibble
            // first.
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = hexArray[v >>> 4];
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
        }
        return new String(hexChars);
    }

    public static String bytesToHex(final Collection<? extends Byte> bytes) {
        byte[] primitiveBytes = ByteUtils.getPrimitiveArray(bytes);
        return bytesToHex(primitiveBytes);
    }
}
