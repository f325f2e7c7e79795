package com.dralelix.dquidpmp2.utils;

public class BTRouterUtils {

    private static final String TAG = "BTRouterUtils";

    /**
     * Formats the first 6 bytes in reverse order as colon-separated hex, e.g. 01 02 03 04 05 06
     * gives "06:05:04:03:02:01". Fewer than 6 bytes throws ArrayIndexOutOfBoundsException.
     */
    public static String getBDAddressFromRawData(byte[] data) {

        StringBuilder builder = new StringBuilder();
        // NOTE: an even more optimized version of this method can be used
        // the address is the first 6 bytes, in reverse order
        for (int i = 5; i >= 0; i--) {
            // calculate new part
            String newPart = String.format("%02X", data[i]);
            // append new part to the string builder
            builder.append(newPart);
            // if this is not the last iteration
            if (i != 0) {
                // append ':' as char in order to be more optimized
                builder.append(':');
            }
        }
        // return result
        return builder.toString();
    }

}
