package com.config.utilities;

import java.util.regex.Pattern;

public class HTMLHelper {
    private static final Pattern TAG = Pattern.compile("<\\s*/?\\s*[a-zA-Z][a-zA-Z0-9]*(\\s[^<>]*)?/?\\s*>");

    /**
     * True when the text holds an HTML tag such as {@code <br>}, {@code <b>} or {@code <font ...>}.
     */
    public static boolean isHtml(String text) {
        return text != null && TAG.matcher(text).find();
    }
}
