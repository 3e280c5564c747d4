package com.belvenix.tools;

import com.belvenix.base.Base;
import com.belvenix.datasource.DSRequest;
import com.belvenix.datasource.DSResponse;
import com.belvenix.datasource.DataSource;
import com.belvenix.datasource.DataSourceManager;
import com.belvenix.datasource.ValidationContext;
import com.belvenix.hibernate.HB;
import com.belvenix.log.Logger;
import com.belvenix.sql.SQLDataSource;
import com.belvenix.sql.SQLMetaData;
import com.belvenix.sql.SQLTableCreator;
import com.belvenix.xml.XML;

import java.io.FileReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;

import org.hibernate.tool.hbm2ddl.SchemaExport;
import org.hibernate.tool.schema.TargetType;

/**
 * Imports DataSources into their SQL database: creates (or drops and recreates) the table of an
 * SQL DataSource and loads its test data (the file its testFileName or dbImportFileName names:
 * XML records, CSV or JSON). The static flags say how, unless an import passes its own
 * {@link ImportOptions}.
 */
public class SQLImport extends Base {

    private static Logger log = new Logger(SQLImport.class.getName());

    /** Create tables only: load no test data. */
    public static boolean schemaOnly = false;
    /** Drop a DataSource's table before creating it. */
    public static boolean dropTables = false;
    /** Create the table even when it exists (with dropTables: replace it); else only a missing one. */
    public static boolean createTables = false;

    /** How one import runs, instead of the static flags. */
    public static class ImportOptions {
        public final boolean dropTables;
        public final boolean createTables;
        public final boolean schemaOnly;

        public ImportOptions(boolean dropTables, boolean createTables, boolean schemaOnly) {
            this.dropTables = dropTables;
            this.createTables = createTables;
            this.schemaOnly = schemaOnly;
        }
    }

    public static boolean processDataSource(String dsName) throws Exception {
        return processDataSource(dsName, null);
    }

    public static boolean processDataSource(String dsName, ValidationContext vc) throws Exception {
        return processDataSource(dsName, vc, null, new ImportOptions(dropTables, createTables, schemaOnly));
    }

    /**
     * Imports one DataSource: false when there is no such DataSource or it is neither an SQL nor a
     * Hibernate DataSource (whose schema {@link #recreateHibernateSchema} makes; only its test
     * data is loaded here). <code>dbName</code>, when given, is the database to check the table
     * in instead of the DataSource's own.
     */
    public static boolean processDataSource(String dsName, ValidationContext vc, String dbName, ImportOptions options)
            throws Exception {
        DataSource ds = vc != null ? vc.getType(dsName) : DataSourceManager.getDataSource(dsName, null);
        if (ds == null) {
            log.warn("No DataSource '" + dsName + "' to import");
            return false;
        }
        if (ds instanceof SQLDataSource) {
            SQLDataSource sqlDS = (SQLDataSource) ds;
            if (dbName == null) dbName = ds.getConfig().getString("dbName");
            if (dbName == null) dbName = config.getString("sql.defaultDatabase");
            SQLMetaData metaData = new SQLMetaData(dbName);
            boolean exists = metaData.tableExists(ds.getTableName(), null)
                          || metaData.tableExists(ds.getTableName().toUpperCase(), null);
            if (options.createTables || !exists) {
                log.info("Creating table for DataSource '" + dsName + "'" + (options.dropTables && exists ? " (replacing it)" : ""));
                SQLTableCreator.createTable(sqlDS, options.dropTables && exists);
            }
        } else if (!"hibernate".equals(ds.getType())) {
            log.warn("DataSource '" + dsName + "' is neither an SQL nor a Hibernate DataSource: not imported");
            return false;
        }
        return options.schemaOnly || importData(ds);
    }

    /**
     * Adds the records of the DataSource's test data file to it: false when it has none or a
     * record is refused.
     */
    public static boolean importData(DataSource ds) throws Exception {
        String fileName = ds.getTestFileName();
        if (fileName == null) return false;
        List records;
        if (fileName.endsWith(".xml")) {
            Object data = XML.toDSRecords(fileName);
            if (data instanceof Map) {
                // a root element holding the records (<List><dsName>...</dsName>...</List>)
                Map root = (Map) data;
                data = root.size() == 1 ? root.values().iterator().next() : root;
            }
            records = data instanceof List ? (List) data : new ArrayList();
            if (data instanceof Map) records.add(data);
        } else {
            DataImport dataImport = fileName.endsWith(".csv") ? new DataImport()
                                  : new DataImport(DataImport.ImportFormat.JSON, null);
            try (Reader in = new FileReader(fileName)) {
                records = dataImport.importToRows(in, null, dataImport.getTranslators(null, ds));
            }
        }
        log.info("Importing " + records.size() + " test records from " + fileName + " into " + ds.getName());
        for (Object record : records) {
            DSRequest add = new DSRequest(ds.getName(), "add");
            add.setValues((Map) record);
            DSResponse resp = add.execute();
            if (resp.getStatus() < 0) {
                log.warn("Test record refused by " + ds.getName() + ": " + record + " (" + resp.getData() + ")");
                return false;
            }
        }
        return true;
    }

    /** Drops and creates the tables of every mapped Hibernate class. */
    public static void recreateHibernateSchema() throws Exception {
        new SchemaExport().create(EnumSet.of(TargetType.DATABASE), HB.getMetadata());
    }
}
