package com.belvenix.js;

import java.io.IOException;
import java.io.Writer;

/**
 * An object that writes its own JavaScript/JSON form. {@link JSTranslater} calls
 * {@link #toJSON(Writer, JSTranslater)} in place of converting the object as a bean; the object
 * usually hands the part it wants to show back to the given translater.
 */
public interface IToJSON {

    /**
     * Writes through jsTrans keep the current indentation; passing this object back to jsTrans
     * throws UnconvertableException.
     */
    void toJSON(Writer out, JSTranslater jsTrans) throws UnconvertableException, IOException;
}
