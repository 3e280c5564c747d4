/*
 * Builds and runs the DDL that creates the table behind an SQL data source, together with its
 * sequences and, optionally, its foreign keys. createTable first borrows a connection only to read
 * the JDBC URL, and refuses to run against production-looking databases unless config flags allow
 * it. It then assembles one CREATE TABLE statement: column types come from dsFieldToSQLColumn,
 * primary-key and unique clauses come from sqlForConstraint, and MySQL gets an engine suffix.
 * Sequences are made through buildSequences before the table is dropped and created. Oracle
 * standalone sequences from the config follow, and createForeignKeys runs last when the config
 * asks for it.
 */
package com.belvenix.sql;

import com.belvenix.base.Base;
import com.belvenix.datasource.DSField;
import com.belvenix.datasource.DataSource;
import com.belvenix.datasource.DataSourceManager;
import com.belvenix.log.Logger;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections4.map.LinkedMap;

/**
 * Holds only static helpers; the config object read throughout is inherited from Base rather than
 * declared here.
 */
public class SQLTableCreator extends Base {

    /**
     * Shared by every static method here, so log output from all the steps carries this class
     * name.
     */
    private static Logger log =
        new Logger(SQLTableCreator.class.getName());

    /**
     * Simplest entry point: no debug logging, statements are actually executed, and
     * recreateSequences is passed as true.
     */
    public static void createTable(SQLDataSource ds, boolean dropTables) throws Exception {
        createTable(ds, dropTables, false, true);
    }

    /**
     * Same as the five-argument form, with recreateSequences fixed to true.
     */
    public static void createTable(SQLDataSource ds, boolean dropTables, boolean debug, boolean doWork) throws Exception {
        createTable(ds, dropTables, debug, doWork, true);
    }
        
    /**
     * dropTables drops any existing table first and lets buildSequences replace sequences that
     * already exist; debug adds log lines; doWork false skips the drop, the create and the foreign
     * keys. Throws when no database name can be found, when a production guard trips, or when no
     * field yields a column.
     */
    public static void createTable(SQLDataSource ds, boolean dropTables, boolean debug, boolean doWork, boolean recreateSequences) throws Exception {

        // Try to establish whether we're connecting to the production www server, so that its
        // data is not overwritten by accident.
        Connection conn = null;
        String dbURL = null;
        // The connection is needed only for its metadata URL; the finally block hands it back even
        // when getMetaData or getURL throws.
        try {
            conn = SQLConnectionManager.getConnection(ds.getDriver().getDBName());
            dbURL = conn.getMetaData().getURL();
        } finally {
            SQLConnectionManager.free(conn);
        }
        // The raw datasource config supplies dbName, unique, supportTransactions, sequences and
        // createForeignKeys further down.
        Map dsConfig = ds.getConfig();
		
		// ensure we were given an actual database
        String databaseName = (String)dsConfig.get("dbName");
        if (databaseName == null) {
            // get default database from server.properties
            databaseName = config.getString("sql.defaultDatabase");
		}
        // Reached only when neither the datasource's dbName nor sql.defaultDatabase is set, so
        // nothing has been dropped or created yet.
        if (databaseName == null) {
            throw new Exception("config file for datasource: "+ds.getName()+" does not define a database and no default has been specified in the master config file. Unable to continue");
		}

        // With wwwProduction set, any database name other than "webdemos" is refused unless
        // allowWWWProductionDSImport is true; "webdemos" always passes this check.
        if(config.getBoolean("wwwProduction", false) && !databaseName.equals("webdemos")) {
            // on production, only the webdemos db may be updated unless allowWWWProductionDSImport is true.
            if(!config.getBoolean("allowWWWProductionDSImport", false)) {
                throw new Exception("Refusing DataSource import for non-webdemos production table.");
            }
        }
        if (dbURL != null && dbURL.contains("//www") && !dbURL.contains("-test") ) {
            if (!(config.getBoolean("allowWWWProductionDSImport", false))) {
                throw new Exception("Processing DataSource '"+ds.getName()+"' would "
                                    +"alter production www data (JDBC URL: "+dbURL+") - "
                                    +"cowardly refusing to process this DataSource - to "
                                    +" override, set allowWWWProductionDSImport: true in server.properties");
            }
        }

		// refuse to alter non-Oracle wrath databases unless explicitly allowed
		if (dbURL != null && dbURL.contains("wrath") && !dbURL.contains(":oracle:")) {
			// An Oracle URL that contains "wrath" also contains ":oracle:", so it passes without
			// allowWrathProductionDSImport.
			if (!(config.getBoolean("allowWrathProductionDSImport", false))) {
                throw new Exception("Processing DataSource '"+ds.getName()+"' would "
                                    +"alter production wrath data (JDBC URL: "+dbURL+") - "
                                    +"cowardly refusing to process this DataSource - to "
                                    +" override, set allowWrathProductionDSImport: true in server.properties");
			}
		}

        // The same possibly quoted name is used in the DROP, in the CREATE and in the MySQL
        // information_schema lookup below.
        String tableName    = ds.getTable().getNameQuotedIfNecessary(ds);
        String tableDrop   = "DROP TABLE " + tableName;
        StringBuffer tableBuild  = new StringBuffer();
        // On HSQLDB the table is declared CACHED; every other database gets a plain CREATE TABLE.
        DBType dbType        = ds.getDriver().getDBType();
        // General case
        tableBuild.append("CREATE "+ (dbType == DBType.HSQLDB? "CACHED ":"") +"TABLE " + tableName +" (");
        // Serves two purposes: it decides whether ", " must come before the next column, and it
        // shows afterwards whether any column was emitted at all.
        boolean gotColumn = false;

        // this strategy removes duplicate field names (eg: on a datasource that extends another, so all
        // its fields are already in its own field list).
        Set<String> noDups = new LinkedHashSet<String>(ds.getFieldNames());
        // LinkedHashSet keeps the first-seen order of field names, so the columns come out in
        // field-declaration order with repeats dropped.
        Iterator fieldIter = noDups.iterator();
        while (fieldIter.hasNext()) {
            String fieldName = (String)fieldIter.next();
            DSField field = ds.getField(fieldName);
			{
				// skip fields that belong to a different table
				String fieldTable = (String)field.get("tableName");
				// A field with no tableName belongs to this table; only a field that names some
				// other table is left out.
				if (fieldTable != null && !fieldTable.equals(ds.getTable().getName())) {
					continue;
				}
			}
            String columnName = ds.getColumnName(fieldName);
            String sqlColumn = dsFieldToSQLColumn(ds, fieldName, dbType);
            // Null means the field is not stored as its own column (derived, custom SQL, included
            // from elsewhere, ignored and so on), so it gets no column and no separator.
            if (sqlColumn == null) 
            {
                continue;
            }
			// separate all columns, except the first, by a ", "
            if (gotColumn) 
            {
                tableBuild.append(", ");
            }
            gotColumn = true;
            tableBuild.append(ds.escapeColumnName(columnName) + " " + sqlColumn);
        }
        if (!gotColumn) 
        {
            // Thrown before any sequence, drop or create has been issued, so a datasource in which
            // every field is skipped leaves the database untouched.
            throw new Exception("Empty table definition");
        }

        // Primary keys. Cache constructs a primary key implicitly from a field named ID. Don't add
        // this explicit constraint in that case (which would be flagged as a duplicate by Cache,
        // causing table creation to fail).
        List primaryKeys = ds.getPrimaryKeys();
        if (primaryKeys.size() > 0) 
        {
            // Cache makes its own key from a column whose native name is ID or %ID. Such keys are
            // taken out of the list so that Cache does not reject a second, explicit primary key.
            if (dbType == DBType.Cache) 
            {
                Iterator keyIter = primaryKeys.iterator();
                while (keyIter.hasNext()) 
                {
                    String key = (String) keyIter.next();
                    DSField dsField = ds.getField(key);
                    String nativeName = dsField.getNativeName();
                    if (nativeName == null) nativeName = key;
                    if (nativeName.equals("ID") || nativeName.equals("%ID")) 
                    {
                        keyIter.remove(); // always let Cache use ID as a primary key
                    }
                }
            }
            
            // Checked again because the Cache removal can empty the list: a lone key whose native
            // name is "ID" leaves no PRIMARY KEY clause at all.
            if (primaryKeys.size() > 0)
			{
                // No name is passed, so the name comes from indexNameForTable; a table named
                // orders gets a constraint named orders_UI.
                tableBuild.append(", " + sqlForConstraint(ds, primaryKeys, "PRIMARY KEY", dbType));
			}
        }

        // Unique constraints.
        Map constraints = (Map)dsConfig.get("unique");
        // The "unique" config maps a constraint name to a map with optional "type" (default
        // UNIQUE) and a "fields" list. For example, uq_email with fields [email] appends ",
        // CONSTRAINT uq_email UNIQUE (email)", with the names escaped by escapeColumnName.
        if (constraints != null) {
            Iterator constraintIter = constraints.keySet().iterator();
            while (constraintIter.hasNext()) {
                String constraintID = (String)constraintIter.next();
                Map constraint = (Map)constraints.get(constraintID);
                String constraintType = (String)constraint.get("type");
                if (constraintType == null) constraintType = "UNIQUE";
                List constraintFields = (List)constraint.get("fields");
                String sqlConstraint = sqlForConstraint(ds, constraintFields, constraintType, constraintID, dbType);
                tableBuild.append(", " + sqlConstraint);
            }
        }
        tableBuild.append(")");

        // Mysql specific goo: use InnoDB instead of ISAM 
        if (dbType == DBType.MySQL) {
            // InnoDB is used when sql.mysql.alwaysUseInnoDB is set or when supportTransactions
            // equals the string "true"; only that exact string turns it on.
            boolean innoDB = config.getBoolean("sql.mysql.alwaysUseInnoDB");
            if (!innoDB && "true".equals(dsConfig.get("supportTransactions"))) {
                innoDB = true;
            }
            if (innoDB) {
                tableBuild.append(" ENGINE=InnoDB");
            }
        }

        // Handle sequence creation.  If we're creating a table, create the underlying
        // sequences at the same time.
        if (dbType == DBType.Oracle || dbType == DBType.PostgreSQL || dbType == DBType.Firebird) {
            // Runs before the drop and the create. Firebird gets a bare CREATE SEQUENCE, while
            // Oracle and PostgreSQL get increment and start clauses inside buildSequences.
            buildSequences(ds, dropTables, doWork, debug, dbType);
        }

        if (debug) 
        {
            if (dropTables) 
            {
                log.info("rebuilding table: "+tableName);
            }
        }

        // try a drop on the table
        if (doWork && dropTables) 
        {
        	// there is a possibility with a drop and recreate that we will drop but then
        	// fail to recreate - for now, we accept that risk
            try 
            {
                // The cascade options let the drop go ahead even when other tables' constraints
                // depend on this table: Oracle uses CASCADE CONSTRAINTS, HSQLDB and PostgreSQL use
                // CASCADE.
                if (dbType == DBType.Oracle) 
                {
                    tableDrop = tableDrop + " CASCADE CONSTRAINTS";
                }

				if (dbType == DBType.HSQLDB || dbType == DBType.PostgreSQL) 
				{
					tableDrop = tableDrop + " CASCADE";
				}
                
                if (debug) log.debug("issuing table drop command: " + tableDrop);

				// turn off foreign key enforcement before allowing the drop.  Better to have 
				// deliberately dirty data than an error.
				if (dbType == DBType.MySQL) 
				{
					// Foreign-key checks stay off on this connection session afterwards; the only
					// statement in this file that turns them back on is at the end of
					// createForeignKeys.
					ds.executeNativeUpdate("SET foreign_key_checks = 0", null);
				} 
				else if (dbType == DBType.SQLServer) 
				{
					// On SQL Server this switches off constraint checking on every table in the
					// database, not just this one.
					ds.executeNativeUpdate("EXEC sp_msforeachtable \"ALTER TABLE ? NOCHECK CONSTRAINT all\"");
				}

                // Any SQLException from here to the end of the try, including one raised because
                // the table is missing, is swallowed by the catch below. Other exception types
                // still propagate.
                ds.executeNativeUpdate(tableDrop, null);
                log.warn("DROP TABLE COMPLETE"); 

                // For Oracle/PostgreSQL, we need to drop sequences that were declared inline with the table
                // (so we don't have to drop them manually).
                if ((dbType == DBType.Oracle || dbType == DBType.PostgreSQL)) {

                    Map sequences = (Map)dsConfig.get("sequences");

                    // If this is an oracle table and there are sequences to drop, do that now.
                    if (dbType == DBType.Oracle && sequences != null) {
                        // Only Oracle drops the sequences named in the config's "sequences" map;
                        // the same map is read again after the create to rebuild them.
                        Iterator sequenceIter = sequences.keySet().iterator();
                        while (sequenceIter.hasNext()) {
                            String sequenceName = (String)sequenceIter.next();
                            String sequenceDelete = "DROP SEQUENCE " + ds.escapeColumnName(sequenceName);
                            if (debug) log.error("dropping sequence via: " + sequenceDelete);
                            ds.executeNativeUpdate(sequenceDelete, null);
                        }
                    }
                }

            } catch (SQLException ex) { 
                // this table may not have existed
			}
        }

        // Create the table. Will fail out if a table with the same name already exists.
        if (debug) log.debug("issuing table create command: " + tableBuild);
        if (doWork) {
            // if we're going to fail out due to child tables still having foreign key constraints,
            // drop those constraints first (Note this only works for MySQL)
            Map droppedFKs = new HashMap();
            // MySQL only: the KEY_COLUMN_USAGE lookup finds constraints in child tables that point
            // at this table, so that the create is not blocked by them.
            if (dbType == DBType.MySQL) {
                List fks = ds.executeNativeQuery("SELECT table_name, constraint_name FROM " +
                                                 "  information_schema.KEY_COLUMN_USAGE WHERE " +
                                                 " referenced_table_name = '" + tableName + "'");
                for (int i = 0; i < fks.size(); i++) {
                    Map record = (Map)fks.get(i);
                    // KEY_COLUMN_USAGE has one row per column, so a two-column foreign key comes
                    // back twice; droppedFKs makes sure each constraint name is dropped only once.
                    if (droppedFKs.get(record.get("CONSTRAINT_NAME")) == null) {
                        droppedFKs.put(record.get("CONSTRAINT_NAME"), true);
                        try {
                            ds.executeNativeUpdate("ALTER TABLE " + record.get("TABLE_NAME") + 
                                                   " DROP FOREIGN KEY " + record.get("CONSTRAINT_NAME"));
                        } catch (Exception ex) {
                            // A failed drop is logged and ignored, so the create below is still
                            // tried.
                            log.warn("Exception while dropping remote foreign keys - ignoring", ex);
                        }
                    }
                }
            }
            // Throws if the table still exists, for example when dropTables was false or when the
            // drop failed silently above.
            ds.executeNativeUpdate(tableBuild.toString(), null);
        }

        // Create external sequences (for use with Oracle) to act like MySQL autoincrement.
        // No checking that the sequence does not already exist.
        Map sequences = (Map)dsConfig.get("sequences");
        // Unlike the create above, this step is not gated on doWork. Each entry gives START WITH
        // and INCREMENT BY, both defaulting to 1 and parsed through toString, so numbers and
        // numeric strings both work. For example, startWith 100 gives "CREATE SEQUENCE <name>
        // START WITH 100 INCREMENT BY 1", and a non-numeric value throws NumberFormatException.
        if (dbType == DBType.Oracle && sequences != null) {
            Iterator sequenceIter = sequences.keySet().iterator();
            while (sequenceIter.hasNext()) {
                String sequenceName = (String)sequenceIter.next();
                Map sequenceDef = (Map)sequences.get(sequenceName);
                Integer startWith = new Integer(1);
                if (sequenceDef.get("startWith") != null) {
                    startWith = Integer.valueOf(sequenceDef.get("startWith").toString());
                }
                Integer incrementBy = new Integer(1);
                if (sequenceDef.get("incrementBy") != null) {
                    incrementBy = Integer.valueOf(sequenceDef.get("incrementBy").toString());
                }
                String sequenceCreate = "CREATE SEQUENCE " + ds.escapeColumnName(sequenceName) +
                    " START WITH " + startWith +
                    " INCREMENT BY " + incrementBy;
                if (debug) log.debug("creating standalone sequence via: " + sequenceCreate);
                ds.executeNativeUpdate(sequenceCreate, null);
            }
        }

        // Like supportTransactions, createForeignKeys must be the exact string "true".
        if (doWork && "true".equals(dsConfig.get("createForeignKeys"))) {
            createForeignKeys(ds, dbType);
        }

    }

    // given a dsfield, provide a string that describes the sql column creation.
    public static String dsFieldToSQLColumn(SQLDataSource ds, String fieldName, DBType dbType) throws Exception {

        // Returns the column type followed by any default and "not null" clauses, for example
        // "varchar(255) default '' not null". Returns null when the field has no physical column
        // in this table; the checks below list those cases in order.
        DSField dsfield = ds.getField(fieldName);

        //This gets aliased fields and duplicate primary key fields.
        if (dsfield.isDerived()) return null;
        // An inherited field is skipped only when the datasource's inheritance mode is NONE; in
        // any other mode it still gets a column.
        if (ds.isPureInherited(dsfield) 
            && DataSource.DSInheritanceMode.NONE.equals(ds.getInheritanceMode())) return null;
        //This gets fields using customSQL fragments
        if (dsfield.getBoolean("customSQL")) return null;
        //This gets lookup fields
        if (dsfield.get("customSelectExpression") != null) return null;
        if (dsfield.get("includeFrom") != null) return null;
		// inapplicable fields are never persisted in a relational DB
        if (dsfield.isInapplicable()) return null;
		// fields marked ignore are also not persisted
		if (dsfield.ignore()) return null;

        String type = dsfield.getType();
        // A missing or empty type falls through to the string branch as text, with a length of 255
        // unless one is set.
        if (type ==null || "".equals(type)) {
            type = "text";
        }
        dsfield.getTitle();
        // -1 means "no length given"; the string branch later turns it into 255.
        long length = -1;
        boolean boolInt = false;
        if (dsfield.getLength() != null) {
            length = dsfield.getLength().longValue();
        }
        // The boolean storage strategy picks the type. number or integer gives an integer column
        // and sets boolInt. A strategy starting with singleChar gives text of length 1. Any other
        // strategy leaves the type as boolean, which the last branch widens to text of at least
        // length 6.
        if (type.equals("boolean")) {
            String sqlType = (String)dsfield.getProperty("sqlStorageStrategy");
            if (sqlType != null) {
                if (sqlType.equals("number") || sqlType.equals("integer")) {
                    type = "integer";
                    boolInt = true;
                } else if (sqlType.startsWith("singleChar")) {
                    type = "text";
                    length = 1;
                }
            }
        }
        
        String result = "";
        // Integer-like types. A multiple field with a storage strategy or multipleStorage is
        // stored as delimited text, so it gets varchar instead.
        if (SQLDataSource.typeIsNumeric(type) &&
            !(SQLDataSource.typeIsDecimal(type))) {

            // Special handling for multiple fields, that are stored as delimited text.
            if (dsfield.isMultiple() && (dsfield.getProperty("sqlStorageStrategy") != null ||
                                         dsfield.getMultipleStorage() != null)) {
                String sqlType = (String)dsfield.getProperty("sqlStorageStrategy");
                if (sqlType == null) sqlType = "text";
                if ("text".equals(sqlType)) {
                    // For example, length 100 gives varchar(100); with no length the result is
                    // varchar(255).
                    if (length > 0) {
                        result += "varchar("+length+")";
                    } else {
                        result += "varchar(255)";
                    }
                } else {
                    log.warn("sqlStorage specified for multiple field "+fieldName+" however is not 'text', but "+sqlType+" which is unhandled.Ignoring");
                }
                

            // normal treatment of non-multiple numerics
            } else {
                // boolInt columns stay narrow: number on Cache, integer everywhere else. Other
                // integers get a per-database type, with bigint on PostgreSQL, SQL Server,
                // Firebird, Generic and DB2.
                if (boolInt) {
                    result += (dbType == DBType.Cache) ? "number" : "integer";
                } else if (dbType == DBType.Oracle) {
                    result += "integer";
                } else if (dbType == DBType.Cache) {
                    result += "number";
                } else if (dbType == DBType.MySQL) {
                    result += "integer";
                } else if (dbType == DBType.PostgreSQL) {
                    result += "bigint";
                } else if (dbType == DBType.SQLServer) {
                    result += "bigint";
                } else if (dbType == DBType.Firebird) {
                    result += "bigint";
                } else if (dbType == DBType.Generic) {
                    result += "bigint";
                } else if (dbType == DBType.DB2) {
                    result += "bigint";
                } else if (dbType == DBType.HSQLDB) {
                    result += "integer";
                }
                if ("sequence".equals(type) ||
                    ("integer".equals(type) && dsfield.isAutoGenerated())) {
                    if (dbType == DBType.MySQL) {
                        result += " auto_increment";
                    } else if (dbType == DBType.Oracle ||
                               dbType == DBType.PostgreSQL ||
                               dbType == DBType.Firebird) {
                        result += " default 0";
                    } else if (dbType == DBType.SQLServer) {
                        result += " identity (1, 1)";
                    } else if (dbType == DBType.DB2) {
                        result += " GENERATED BY DEFAULT AS IDENTITY (START WITH 1, INCREMENT BY 1, CACHE 20)";
                    } else if (dbType == DBType.HSQLDB) {
                        result += " GENERATED BY DEFAULT AS IDENTITY(START WITH 1, INCREMENT BY 1)";
                    } else if (dbType == DBType.Informix) {
                        result += "serial8";
                    }
                } else {
                    // Informix has no branch in the chain above, so for non-boolInt integers this
                    // is the only type text it gets.
                    if (dbType == DBType.Informix && !boolInt) {
                        // Informix seems to need the full integer size...
                        result += "int8";
                    }
                    
                    // This allows NULL values to be inserted.
                    if (!dsfield.isPrimaryKey()) {
                        // Primary keys get no default clause; every other integer column is given
                        // an explicit null default.
                        result += " default null";
                    }
                }
            }
        }
        else if (SQLDataSource.typeIsDecimal(type)) {
            // Special handling for multiple fields, that are stored as delimited text.
            if (dsfield.isMultiple() && (dsfield.getProperty("sqlStorageStrategy") != null ||
                                         dsfield.getMultipleStorage() != null)) {
                
                String sqlType = (String)dsfield.getProperty("sqlStorageStrategy");
                if (sqlType == null) sqlType = "text";
                
                if ("text".equals(sqlType)) {
                    if (length > 0) {
                        result += "varchar("+length+")";
                    } else {
                        result += "varchar(255)";
                    }
                } else {
                    log.warn("sqlStorage specified for multiple field "+fieldName+" however is not 'text', but "+sqlType+" which is unhandled.Ignoring");
                }
                
                // normal treatment of non-multiple decimals
            } else {
                // floating-point values default to 0.0 rather than null.
                
                if (dbType == DBType.MySQL || dbType == DBType.DB2 || dbType == DBType.HSQLDB || dbType == DBType.Cache) {
                    // Unlike integers, non-multiple decimals default to 0.0 rather than null, with
                    // a double, real or float type depending on the database.
                    result += "double default 0.0";
                } else if (dbType == DBType.PostgreSQL) {
                    result += "real default 0.0";
                } else if (dbType == DBType.Oracle || dbType == DBType.SQLServer|| dbType == DBType.Firebird || dbType == DBType.Generic || dbType == DBType.Informix) {
                    result += "float default 0.0";
                }
            }
        }
        else if (type.equals("date") || type.equals("datetime") || type.equals("time") || type.equals("modifierTimestamp") ||
                 type.equals("creatorTimestamp")) {
            // overridden records whether a storage strategy has already written the type; if it
            // has not, the per-database fallback below decides.
            boolean overridden = false;
            if (type.equals("date")) {
                
                // Without a strategy, a multiple date stored via multipleStorage becomes
                // varchar(length, or 256 when length is missing or zero). Otherwise the driver's
                // defaultDateType is used when it is set; when neither applies, the fallback below
                // decides.
                String sqlType = (String)dsfield.getProperty("sqlStorageStrategy");
                if (sqlType == null) {
                    log.debug("field "+dsfield.getName()+" is date, sqlType is null, multipleStorage= "+dsfield.getMultipleStorage()+"/"+dsfield.getProperty("multipleStorage"));
                    if (dsfield.getMultipleStorage() != null && dsfield.isMultiple()) {
                        result += "varchar(";
                        if ((dsfield.getLength() != null) && dsfield.getLength() > 0) {
                            result += dsfield.getLength();
                        } else {
                            result += "256";
                        }
                        result += ")"; overridden = true;
                    } else {
                        String defaultDateType = ds.getDriver().getSqlConfig().getString("defaultDateType");
                        if (defaultDateType != null) {
                            result += defaultDateType; overridden = true;
                        }
                    }
                    
                } else if (sqlType.equals("nativeDate")) {
                    result += "date"; overridden = true;
                } else if (sqlType.equals("number") || sqlType.equals("integer")) {
                    // A date stored as a number gets a per-database integer type. Oracle and Cache
                    // use number, MySQL and HSQLDB use integer, and Informix uses int8.
                    if (dbType == DBType.Oracle || dbType == DBType.Cache) {
                        result += "number";
                    } else if (dbType == DBType.MySQL) {
                        result += "integer";
                    } else if (dbType == DBType.PostgreSQL) {
                        result += "bigint";
                    } else if (dbType == DBType.SQLServer || dbType == DBType.Firebird || dbType == DBType.Generic) {
                        result += "bigint";
                    } else if (dbType == DBType.DB2) {
                        result += "bigint";
                    } else if (dbType == DBType.HSQLDB) {
                        result += "integer";
                    } else if (dbType == DBType.Informix) {
                        result += "int8";
                    }
                    
                    overridden = true;
                } else if (sqlType.equals("text")) {
                    result += "varchar(";
                    String format = (String)dsfield.getProperty("sqlDateFormat");
                    if (format == null) {
                        if (dsfield.isMultiple() && dsfield.getLength() != null && dsfield.getLength() != 0) {
                            result += dsfield.getLength();
                        } else {
                            result += "10";
                        }
                    } else {
                        // The column width is the format's length; for example, sqlDateFormat
                        // "yyyy-MM-dd" gives varchar(10), the same as the default.
                        result += format.length();
                    }
                    result += ")"; overridden = true;
                } else {
                    // Any other strategy value is used as the column type word for word.
                    result += sqlType; overridden = true;
                } 
                
            } // end if date
            
            if (type.equals("datetime") || type.equals("modifierTimestamp") || type.equals("creatorTimestamp")) {
                
                // The two timestamp types are treated as datetime from here on, so the fallback
                // below handles all three in the same way.
                type = "datetime";
                String sqlType = (String)dsfield.getProperty("sqlStorageStrategy");
                if (sqlType == null) {
                    
                    if (dsfield.getMultipleStorage() != null && dsfield.isMultiple()) {
                        result += "varchar(";
                        if ((dsfield.getLength() != null) && dsfield.getLength() > 0) {
                            result += dsfield.getLength();
                        } else {
                            result += "256";
                        }
                        result += ")"; overridden = true;
                    }
                    
                } else if (sqlType.equals("number") || sqlType.equals("integer")) {
                    
                    if (dbType == DBType.Oracle || dbType == DBType.Cache) {
                        result += "number";
                    } else if (dbType == DBType.MySQL) {
                        result += "bigint";
                    } else if (dbType == DBType.PostgreSQL) {
                        result += "bigint";
                    } else if (dbType == DBType.SQLServer) {
                        result += "bigint";
                    } else if (dbType == DBType.DB2) {
                        result += "bigint";
                    } else if (dbType == DBType.HSQLDB) {
                        result += "bigint";
                    } else if (dbType == DBType.Firebird) {
                        result += "bigint";
                    } else if (dbType == DBType.Generic) {
                        result += "bigint";
                    } else if (dbType == DBType.Informix) {
                        result += "int8";
                    }
                    overridden = true;
                } else if (sqlType.equals("text")) {
                    result += "varchar(";
                    String format = (String)dsfield.getProperty("sqlDateFormat");
                    if (format == null) {
                        if (dsfield.isMultiple() && dsfield.getLength() != null && dsfield.getLength() != 0) {
                            result += dsfield.getLength();
                        } else {
                            // 23 is the width of a text datetime such as "yyyy-MM-dd
                            // HH:mm:ss.SSS". Unlike date, an unrecognised datetime strategy leaves
                            // overridden false and falls back.
                            result += "23";
                        }
                    } else {
                        result += format.length();
                    }
                    result += ")"; overridden = true;
                }
            }
            
            // A time column is only overridden when it is multiple. In that case it uses the
            // strategy verbatim, or varchar(length, or 256) when there is none.
            if (type.equals("time") && dsfield.isMultiple()) {
                
                String sqlType = (String)dsfield.getProperty("sqlStorageStrategy");
                if (sqlType != null) {
                    result += sqlType; overridden = true;
                } else {
                    sqlType = "text";
                    result += "varchar(";
                    if ((dsfield.getLength() != null) && dsfield.getLength() > 0) {
                        result += dsfield.getLength();
                    } else {
                        result += "256";
                    }
                    result += ")"; overridden = true;
                }
            }
            
            if (!overridden) {
                // MySQL uses the type name itself (date, datetime or time); for example, a
                // datetime that stores milliseconds on a driver that supports them becomes
                // datetime(3).
                if (dbType == DBType.MySQL) {
                    result += type;
                    if ("datetime".equals(type) && dsfield.shouldStoreMilliseconds() &&
                        ds.getDriver().supportsMilliseconds()) {
                        result += "(3)";
                    }
                } else if (dbType == DBType.HSQLDB && (!"time".equals(type))) {
                    // HSQLDB time skips this branch and reaches the timestamp branch below,
                    // because HSQLDB is listed there too.
                    result += type;
                } else if (dbType == DBType.SQLServer) {
                    // SQL Server uses datetime for date, time and datetime alike; the millisecond
                    // case turns it into datetime2(3).
                    result += "datetime";
                    if ("datetime".equals(type) && dsfield.shouldStoreMilliseconds() &&
                        ds.getDriver().supportsMilliseconds()) {
                        // datetime2 is good for additional precision if we've asked for more of 
                        // the value to be kept
                        result += "2(3)";
                    }
                } else if (dbType == DBType.Oracle && !"datetime".equals(type)) {
                    // On Oracle, date and time both map to date, while datetime goes on to the
                    // timestamp branch, where it can become timestamp(3).
                    result += "date"; // map date and time to Oracle's date type
                } else if (dbType == DBType.HSQLDB || dbType == DBType.PostgreSQL || dbType == DBType.DB2
						   || dbType == DBType.Cache || dbType == DBType.Firebird || dbType == DBType.Generic
						   || dbType == DBType.Oracle) {
                    result += "timestamp";
                    if ("datetime".equals(type) && dsfield.shouldStoreMilliseconds() &&
                        ds.getDriver().supportsMilliseconds() &&
                        // precision is specified explicitly only for PostgreSQL and Oracle
                        (dbType == DBType.PostgreSQL || dbType == DBType.Oracle)) {
                        result += "(3)";
                    }
                } else if (dbType == DBType.Informix) {
                    // For example, Informix gives "datetime YEAR to SECOND", or "datetime YEAR to
                    // FRACTION(3)" when milliseconds are kept.
                    result += "datetime YEAR to ";
                    if ("datetime".equals(type) && dsfield.shouldStoreMilliseconds() &&
                        ds.getDriver().supportsMilliseconds()) {
                        result += "FRACTION(3)";
                    } else {
                        result += "SECOND";
                    }
                }
                
            }
        } else if (type.equals("binary") || type.equals("blob") || type.equals("imageFile")) {
            if (dbType == DBType.MySQL) {
                result += "longblob";
            } else if (dbType == DBType.PostgreSQL) {
                result += "bytea";
            } else if (dbType == DBType.Oracle || dbType == DBType.DB2) {
                result += "blob";
            } else if (dbType == DBType.Cache) {
                result += "binary";
            } else if (dbType == DBType.HSQLDB) {
                result += "blob(1G)";
            } else if (dbType == DBType.SQLServer) {
                result += "image";
            } else if (dbType == DBType.Firebird) {
                result += "BLOB";
            } else if (dbType == DBType.Generic) {
                // Generic databases take the binary column type from sql.generic.binary.type in
                // the config.
                result += config.getString("sql.generic.binary.type");
            } else if (dbType == DBType.Informix) {
                result += "blob";
            }
        
        } else {
            // treat 'boolean' like 'text'
            if (type.equals("boolean")) {
                // Booleans that are still unmapped are stored as text at least 6 long; a longer
                // declared length is kept.
                type = "text";
                if (length < 6) length = 6;
            }
            if (type.equals("creator")|| type.equals("modifier")) {
                type = "text";
            }
			
            // Any type not handled by an earlier branch, after the mappings above, is logged and
            // stored as text, so an unknown type never fails the create.
            if (!(type.equals("text") || type.equals("string")))
            {
                log.warn("Unrecognized type: '" + type + "' in datasource: "+ ds.getName() + " mapping to type text.");
                type = "text";
            }
            if (length == -1) {
                length = 255;
            }
            // Thresholds follow MySQL's text sizes: for example, length 1000 gives text, 100000
            // gives mediumtext and 20000000 gives longtext.
            if (dbType == DBType.MySQL) {
                if (length <= 255) {
                    result += "varchar(" + length + ")";
                } else if (length <= 65535) {
                    result += "text";
                } else if (length <= 16777215) {
                    result += "mediumtext";
                } else if (length <= 4294967295L) {
                    result += "longtext";
                }
            } else if (dbType == DBType.Oracle || dbType == DBType.DB2) {
                // Oracle and DB2 switch to clob above 4000, and PostgreSQL switches to text above
                // 4000.
                if (length <= 4000 && !type.equals("clob")) {
                    result += "varchar(" + length + ")";
                } else {
                    result += "clob";
                }
            } else if (dbType == DBType.PostgreSQL) {
                if (length <= 4000) {
                    result += "varchar(" + length + ")";
                } else {
                    result += "text";
                }
            } else if (dbType == DBType.SQLServer) {
                // 8000 is used as the upper bound for varchar; longer values use text
                if (length <= 8000) {
                    result += "varchar(" + length + ")";
                } else {
                    result += "text";
                }
            } else if (dbType == DBType.HSQLDB) {
                // HSQLDB always uses case-insensitive varchar with the full length, however large
                // it is.
                result += "varchar_ignorecase("+length+")";
            } else if (dbType == DBType.Firebird) {
                if (length <= 32767) {
                    result += "varchar(" + length + ")";
                } else {
                    result += "BLOB SUB_TYPE 1";
                }
            } else if (dbType == DBType.Informix) {
                // For example, on Informix 200 gives varchar(200), 1000 gives lvarchar(1000) and
                // 40000 gives text.
                if (length <= 255) {
                    result += "varchar(" + length + ")";
                } else if (length < 32739) {
                    result += "lvarchar(" + length + ")";
                } else {
                    result += "text";
                }
			} else {
                result += "varchar(" + length + ")";
            }

			// primary key and required text columns default to '' rather than null
			if (dsfield.isPrimaryKey() || dsfield.isRequired()) {
				// Cache writes the empty default with double quotes. MySQL columns longer than 255
				// (the TEXT types) get no default at all; for example, a required field of length
				// 1000 becomes plain "text".
				if (dbType == DBType.Cache) 
                {
					result += " default \"\"";
				} else if (dbType != DBType.MySQL || length <= 255) {
					result += " default ''";
				}
			} 

        }

        
        // Read as (primary key on MySQL or DB2) or defineSQLColumnAsNotNull. For example, a MySQL
        // text primary key ends up as "varchar(255) default '' not null".
        if (dsfield.isPrimaryKey() && (dbType == DBType.MySQL || dbType == DBType.DB2) || 
			dsfield.getBoolean("defineSQLColumnAsNotNull")) 
        {
            result += " not null";
        }

        return result;
        
    }

    /**
     * Used for the primary key, which has no configured name, so the other overload falls back to
     * indexNameForTable.
     */
    private static String sqlForConstraint(SQLDataSource ds, List fieldNames, String constraintType, DBType dbType) throws Exception {
        return sqlForConstraint(ds, fieldNames, constraintType, null, dbType);
    }

	private static String sqlForConstraint(SQLDataSource ds, List fieldNames, String constraintType, 
				String constraintName, DBType dbType) 
		throws Exception 
    {
        if (constraintName == null) {
            constraintName = indexNameForTable(ds.getTable().getName(), dbType);
        }
        log.debug("Creating constraint of type " + constraintType + " on fields " + fieldNames);
        String constraint;
        // Most databases put the name first, as in "CONSTRAINT <name> PRIMARY KEY (<cols>)".
        // Informix gets "PRIMARY KEY (<cols>) CONSTRAINT <name>", which is appended after the
        // column list.
        if (dbType != DBType.Informix) {
            constraint = "CONSTRAINT " + ds.escapeColumnName(constraintName) + " " + constraintType + " (";
        } else {
            constraint =  constraintType + " (";
        }
        Iterator fieldIter = fieldNames.iterator();
        while (fieldIter.hasNext()) {
            String fieldName = (String)fieldIter.next();
            String columnName = ds.getColumnName(fieldName);
            // A qualified column such as orders.id is cut down to id before escaping.
            if (columnName.contains(".")) {
                // leave only the column name of a qualified name
                columnName = columnName.substring(columnName.lastIndexOf(".")+1);
            }
            constraint = constraint + ds.escapeColumnName(columnName);
            if (fieldIter.hasNext()) {
                constraint = constraint + ", ";
            }
        }
        constraint = constraint + ")";
        if (dbType == DBType.Informix) {
            constraint = constraint + " CONSTRAINT "+ds.escapeColumnName(constraintName);
        }
        return constraint;
    }

    /**
     * The table's sequences map is keyed by column name, and SQLDriver.getSequenceName turns each
     * key into the sequence name. Oracle and DB2 get "INCREMENT BY 1 START WITH 1", PostgreSQL
     * gets "INCREMENT 1 START 1", and anything else gets a bare CREATE SEQUENCE.
     */
    private static void buildSequences(SQLDataSource ds, boolean dropTables, boolean doWork, boolean debug,
                                DBType dbType) throws Exception {
        Map sequences = ds.getTable().getSequences();
        Iterator sequenceIter = sequences.keySet().iterator();
        while (sequenceIter.hasNext()) {
            String columnName = (String)sequenceIter.next();
            String sequenceName = SQLDriver.getSequenceName(columnName, sequences, ds.getTable().getName(), ds.getDriver());
            String sequenceCreate = "CREATE SEQUENCE " + sequenceName;
            if (dbType == DBType.Oracle || dbType == DBType.DB2) {
                sequenceCreate += " INCREMENT BY 1 START WITH 1";
            }
            if (dbType == DBType.PostgreSQL) {
                sequenceCreate += " INCREMENT 1 START 1";
            }
            if (debug) log.debug("creating sequence named: " + sequenceName + " for column: " + columnName);
            if (doWork) {
                try {
                    ds.executeNativeUpdate(sequenceCreate, null);
                } catch (SQLException se) {
                    // if we're recreating tables, assume it's from the same datasource
                    // and that the most intuitive choice is to nuke any old sequences.
                    if (dropTables) {
                        try {
                            if (debug) log.debug("sequence exists, destroying and re-creating...");
                            ds.executeNativeUpdate("DROP SEQUENCE " + sequenceName, null);
                            ds.executeNativeUpdate(sequenceCreate, null);
                        } catch (SQLException se2) {
                            // throw the original if the drop fails
                            log.debug("unable create sequence: " + sequenceName);
                            throw se;
                        }
                    }
                }
            } else {
                // With doWork false nothing runs; the statement is only logged.
                log.debug("create command: " + sequenceCreate);
            }
        }
    }

    private static void createForeignKeys(SQLDataSource ds, DBType dbType) throws Exception {

        // get names and column names of each datasource we reference            
        Map<String,List<Map<String,String>>> fks = new LinkedMap();
        Iterator fieldIter = ds.getFieldNames().iterator();
        while (fieldIter.hasNext()) {
            
            DSField field = ds.getField((String)fieldIter.next());

            // fields with the foreignKey attribute will result in explicit constraints
            // being created. That value must be a qualified name, for example,
            // "employees.uid".
            String fkDec = field.getForeignKey();
            if (fkDec == null) continue;

            // extract the ds name and field name
            String[] fkElems = fkDec.split("\\.");
            // Only "datasource.field" values are used: "employees.uid" works, while "uid" or
            // "a.b.c" are skipped without notice.
            if (fkElems.length != 2) continue;

            // build a map of foreign key columns
            if (fks.containsKey(fkElems[0]) == false) {
                fks.put(fkElems[0], new ArrayList<Map<String,String>>());
            }
            List keyFields = fks.get(fkElems[0]);
            Map<String,String>keyField = new HashMap<String, String>();
            keyField.put("from", field.getName());
            keyField.put("to", fkElems[1]);
            keyFields.add(keyField);
        }

        // don't do anything if we didn't find anything
        if (fks.keySet().size() == 0) return;

        // turn off foreign key enforcement while the constraints are added
        if (dbType == DBType.MySQL) ds.executeNativeUpdate("SET foreign_key_checks = 0");

        // now, generate real foreign keys *and* key indices
        String tableName = (String)ds.getConfig().get("tableName");
        if (tableName == null) tableName = ds.getID();
        Iterator fkIter = fks.keySet().iterator();
        while (fkIter.hasNext()) {

            // get some basic info on this and the related datasource
            String dsName = (String)fkIter.next();
            DataSource work = DataSourceManager.get(dsName);
            // Referenced datasources that are not SQL datasources, or that DataSourceManager does
            // not return, are skipped.
            if (!(work instanceof SQLDataSource)) continue;
            SQLDataSource related = (SQLDataSource)work;
            String relatedTableName = (String)related.getConfig().get("tableName");
            if (relatedTableName == null) relatedTableName = related.getID();
            List keyFields = fks.get(dsName);
            String fromList = "";
            String toList = "";
            String firstField = null;

            Iterator keyFieldIter = keyFields.iterator();
            while (keyFieldIter.hasNext()) {

                Map<String,String>keyField = (Map<String,String>)keyFieldIter.next();
                String from = keyField.get("from");
                String to = keyField.get("to");
                // Field names are turned into native column names through each datasource's
                // ds2NativeFieldMap and then stripped of qualifiers. fromList and toList stay in
                // step, so position n in one matches position n in the other.
                from = (String)ds.ds2NativeFieldMap().get(from);
                if (from.contains(".")) { // as above, leave only the column name
                    from = from.substring(from.lastIndexOf(".")+1);
                }
                to = (String)related.ds2NativeFieldMap().get(to);
                if (to.contains(".")) { // as above, leave only the column name
                    to = to.substring(to.lastIndexOf(".")+1);
                }

                if (firstField == null) {
                    firstField = from;
                }
                from = ds.escapeColumnName(from);
                to = related.escapeColumnName(to);
                if (!"".equals(fromList)) {
                    fromList += ", ";  toList += ", ";
                }
                fromList += from;
                toList += to;
            }

            // alter table tablename add constraint
            //     constraint_name foreign key (fields) references
            //      relatedTable (corresponding_fields)
            String hashCode = Integer.toHexString((tableName+relatedTableName).hashCode());
            if (dbType == DBType.MySQL) {
                // MySQL first gets an explicit index on the referencing columns, named IX_ with
                // the same hash.
                String sql = "ALTER TABLE " + tableName + " ADD INDEX ";
                sql += "IX_"+hashCode;
                sql += " (" + fromList + ")";
                ds.executeNativeUpdate(sql);
            }
            String sql = "ALTER TABLE " + tableName + " ADD CONSTRAINT ";
            // Informix takes the constraint name after REFERENCES, in the same way that
            // sqlForConstraint places it.
            if (dbType != DBType.Informix) {
                sql += "FK_"+hashCode;
            }
            sql += " FOREIGN KEY (" + fromList + ")";
            sql += " REFERENCES " + relatedTableName + " (" + toList + ")";
            if (dbType == DBType.Informix) {
                sql += " CONSTRAINT FK_"+hashCode;
            }
            ds.executeNativeUpdate(sql);
        }
        // Turns back on the MySQL checks that were switched off before the constraints were added.
        if (dbType == DBType.MySQL) ds.executeNativeUpdate("SET foreign_key_checks = 1");
    }

    private static String indexNameForTable(String tableName, DBType dbType) {
        // keep DB2 index names within 18 characters
        if (dbType == DBType.DB2 && tableName.length() > 15) tableName = tableName.substring(0, 15);
        return tableName + "_UI";
    }
}
