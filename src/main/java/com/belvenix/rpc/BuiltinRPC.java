package com.belvenix.rpc;

import com.belvenix.base.Base;
import com.belvenix.datasource.DSRequest;
import com.belvenix.datasource.DataSource;
import com.belvenix.datasource.DataSourceManager;
import com.belvenix.datasource.ValidationContext;
import com.belvenix.js.JSTranslater;
import com.belvenix.log.Logger;
import com.belvenix.store.DataStructCache;
import com.belvenix.xml.XML;

import java.io.File;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Server operations the framework offers itself (beside DataSource operations). */
public class BuiltinRPC extends Base {

    protected static Logger log = new Logger(BuiltinRPC.class.getName());

    /**
     * The XML of a definition (a screen, a DataSource) as JavaScript: its records, as the XML
     * conversion reads them, in JS notation. With missingDSIsNotFatal a reference to an unknown
     * DataSource is skipped rather than failing.
     */
    public static String xmlToJsString(String xml, boolean missingDSIsNotFatal, DSRequest dsRequest) throws Exception {
        ValidationContext vc = new ValidationContext();
        try {
            // Only Boolean.TRUE is put; with the flag off the key is absent rather than false.
            if (missingDSIsNotFatal) vc.put("missingDSIsNotFatal", Boolean.TRUE);
            vc.setDSRequest(dsRequest);
            Object records = XML.toDSRecords(new StringReader(xml), vc);
            return JSTranslater.instance().toJS(records);
        } finally {
            // Runs on success and on a parse failure alike, so the validation context is always
            // freed.
            vc.freeResources();
        }
    }

    /**
     * The DataSources defined in the project's DataSource folders, each as a Map of dsName and
     * dsType (its serverType, "generic" when none).
     */
    public static List getDefinedDataSourcesAsList() throws Exception {
        List result = new ArrayList();
        // A name found in several folders is listed once per folder, in the order listFiles gives.
        for (String dir : DataStructCache.getInstanceDirs("datasources")) {
            File[] files = new File(dir).listFiles();
            // listFiles returns null for a missing folder or one that cannot be read; such a
            // folder is skipped.
            if (files == null) continue;
            for (File f : files) {
                String name = f.getName();
                if (!name.endsWith(".ds.xml")) continue;
                // For example, "orders.ds.xml" gives "orders".
                String dsName = name.substring(0, name.length() - ".ds.xml".length());
                Map entry = new LinkedHashMap();
                entry.put("dsName", dsName);
                try {
                    DataSource ds = DataSourceManager.get(dsName);
                    entry.put("dsType", ds == null ? null : ds.getType());
                    DataSourceManager.free(ds);
                } catch (Exception e) {
                    log.warn("DataSource " + dsName + " could not be loaded: " + e);
                    entry.put("dsType", null);
                }
                result.add(entry);
            }
        }
        return result;
    }
}
