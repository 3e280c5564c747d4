package com.belvenix.velocity;

import java.io.InputStream;
import java.io.Reader;
import java.util.Map;

/**
 * Makes stream values of a record usable in templates: an InputStream or Reader value is put in
 * the context as its text, so the template can insert it.
 */
public class IOWrapper {

    /**
     * Only InputStream and Reader values are added. Each is read to its end and is not closed
     * here.
     */
    public static void installWrappersToContext(Map context, Map record) throws Exception {
        if (record == null) return;
        for (Object key : record.keySet()) {
            Object value = record.get(key);
            if (value instanceof InputStream) {
                // Stream bytes are decoded as UTF-8.
                context.put(key, new String(((InputStream) value).readAllBytes(), java.nio.charset.StandardCharsets.UTF_8));
            } else if (value instanceof Reader) {
                StringBuilder sb = new StringBuilder();
                char[] buf = new char[4096];
                int n;
                while ((n = ((Reader) value).read(buf)) > 0) sb.append(buf, 0, n);
                context.put(key, sb.toString());
            }
        }
    }
}
