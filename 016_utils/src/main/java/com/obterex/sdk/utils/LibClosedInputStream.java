package com.obterex.sdk.utils;

import java.io.InputStream;

/**
 * InputStream for cases when we don't want to allow actual reads.
 *
 */
public class LibClosedInputStream extends InputStream {

    public static final LibClosedInputStream CLOSED_INPUT_STREAM = new LibClosedInputStream();

    @Override
    public int read() {
        // Always reports end of stream, so every read sees no data.
        return -1;
    }

}
