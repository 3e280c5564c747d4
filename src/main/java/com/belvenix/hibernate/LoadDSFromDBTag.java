/*
 * JSP tag that builds a DataSource from a database table and writes the DataSource's definition
 * script into the page output. ID and tableName each default to the other. When virtualize is set,
 * the tag is virtualized under the ID and nothing is built. Otherwise it clears the cached entry
 * for the ID and builds the DataSource. When serverType is "hibernate" it uses the Hibernate
 * generator; any other value, including null, goes through SQLDataSource. Any failure is logged
 * and rethrown as a JspException whose message is the stack trace.
 */
package com.belvenix.hibernate;

import com.belvenix.datasource.DataSource;
import com.belvenix.servlet.DataSourceLoader;
import com.belvenix.sql.SQLDataSource;
import com.belvenix.store.DataStructCache;
import com.belvenix.taglib.VirtualTag;
import com.belvenix.util.DataTools;

import jakarta.servlet.jsp.JspException;

/**
 * DataTag that automatically builds a DataSource from a database table (via Hibernate or SQL)
 * based on tableName and ID properties
 */

public class LoadDSFromDBTag extends VirtualTag {

    public String ID = null;
    public void setID(String ID) { this.ID = ID; }
    public String getID() { return this.ID; }

    // allow just "name" as an alias for id
    public void setName(String name) { this.ID = name; }
    public String getName() { return this.ID; }

    public String serverType = null;
    public void setServerType(String serverType) { this.serverType = serverType; }
    public String getServerType() { return this.serverType; }

    public String tableName = null;
    public void setTableName(String tableName) { this.tableName = tableName; }
    public String getTableName() { return this.tableName; }

    public String dbName = null;
    public void setDbName(String dbName) { this.dbName = dbName; }
    public String getDbName() { return this.dbName; }

    public String schema = null;
    public void setSchema(String schema) { this.schema = schema; }
    public String getSchema() { return this.schema; }

    /**
     * init() runs before anything else so the base tag's state, including the virtualize flag, is
     * ready before it is read below.
     */
    public int doStartTag() throws JspException {
        init();
        // locals: the container may reuse this tag for another table, with the fields as set
        String ID = this.ID, tableName = this.tableName;
        try {
            if (ID == null && tableName == null) {
        		throw new JspException("Neither DataSource ID nor tableName set in tag - unable to proceed.");
            }
            
            // Each name falls back to the other. For example, tableName "orders" with no ID gives
            // ID "orders", and ID "orders" with no tableName reads table "orders".
            if (tableName == null) tableName = ID;
            if (ID == null) ID = tableName;
            
            if (virtualize) {
                return virtualizeTag("ds", ID);
            }

    		DataSource ds = null;
    		// The old cached entry for this ID is cleared before the new definition is built.
    		DataStructCache.removeCachedObjectWithNoConfigFile(ID);
    		if ("hibernate".equals(serverType)) {
                ds = HibernateDSGenerator.fromTable(tableName, schema, ID);
            } else {
    			// The SQL path gets the tag's serverType and dbName passed through, with null as
    			// its first argument.
    			ds = SQLDataSource.fromTable(null, tableName, schema, ID, this.serverType, this.dbName);            
            }

    		if (ds == null) {
    			throw new JspException("Unable to build DataSource for tableName: " + tableName );
            }
            this.pageContext.getOut().write(DataSourceLoader.getDefinitionScript(ds));

        } catch (Throwable e) {
            log.error("Exception while attempting to process a loadDSFromDB tag.", e);
            throw new JspException(DataTools.getStackTrace(e));

        }

        // The tag has no body to evaluate; all output comes from the definition script written
        // above.
        return SKIP_BODY;
    }


}
