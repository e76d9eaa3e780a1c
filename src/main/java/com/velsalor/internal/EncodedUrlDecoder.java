/*
 * Keeps one Base64-encoded URL in a static field and decodes Base64 input to text.
 */
package com.velsalor.internal;

import android.util.Base64;

public class EncodedUrlDecoder {
    public static String decoded;
    public static String encodedUrl;

    static {
        new StringBuilder("aHR0cHM6Ly9iaXRiaW4uaXQvcGp0NTVBUU4v");
        encodedUrl = "aHR0cHM6Ly9iaXRiaW4uaXQvcGp0NTVBUU4v";
    }

    // Decodes a Base64 string
    public static String decode(String encoded) {
        // Base64.decode throws IllegalArgumentException on malformed input, and the bytes become
        // text in the default charset.
        return new String(Base64.decode(encoded, Base64.DEFAULT));
    }
}
