/*
 * Keeps an empty encoded text field and decodes Base64 input with Android's DEFAULT flags.
 */
package com.velsalor.internal;

import android.util.Base64;

public class EncodedTextDecoder {
    public static String decoded;
    public static String emptyEncodedText;

    static {
        new StringBuilder("");
        emptyEncodedText = "";
    }

    // Decodes a Base64 string
    public static String decode(String encoded) {
        // The decoded bytes are turned into text with the platform default charset.
        return new String(Base64.decode(encoded, Base64.DEFAULT));
    }
}
