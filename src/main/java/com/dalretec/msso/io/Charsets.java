package com.dalretec.msso.io;

import java.nio.charset.Charset;

/**
 * The character sets the client uses.
 */
public final class Charsets {
    public static final Charset UTF8 = Charset.forName("UTF-8");
    public static final Charset ASCII = Charset.forName("US-ASCII");

    private Charsets() {
    }
}
