package com.belvenix.io;

import java.io.StringReader;

/**
 * Reads several strings one after the other, as if they were one text.
 */
public class SequenceReader extends StringReader {

    /**
     * The parts are joined once, here. With no parts the reader is empty.
     */
    public SequenceReader(String... parts) {
        super(String.join("", parts));
    }
}
