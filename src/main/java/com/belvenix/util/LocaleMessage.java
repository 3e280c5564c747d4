package com.belvenix.util;

import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * A message looked up per locale: the key in a resource bundle, resolved when the reader's
 * locale is known (SQL display values, for example, take the client's locale).
 */
public class LocaleMessage {

    private final String bundleName;
    private final String key;

    public LocaleMessage(String bundleName, String key) {
        this.bundleName = bundleName;
        this.key = key;
    }

    /** The message for locale (the default locale when null); the key itself when the bundle has none. */
    public String getMessage(Locale locale) {
        try {
            // A missing bundle and a missing key both throw MissingResourceException. Both cases
            // are caught below, so an untranslated message shows its key.
            return ResourceBundle.getBundle(bundleName, locale != null ? locale : Locale.getDefault()).getString(key);
        } catch (MissingResourceException e) {
            return key;
        }
    }
}
