package com.belvenix.servlet;

import com.belvenix.base.Config;
import com.belvenix.collections.DataTypeMap;
import com.belvenix.criteria.AdvancedCriteria;
import com.belvenix.criteria.DefaultOperators;
import com.belvenix.datasource.DSFileSpec;
import com.belvenix.datasource.DataSource;
import com.belvenix.datasource.DataSourceManager;
import com.belvenix.io.ISCFile;
import com.belvenix.io.SequenceReader;
import com.belvenix.js.IToJSON;
import com.belvenix.js.JSTranslater;
import com.belvenix.js.UnconvertableException;
import com.belvenix.log.Logger;
import com.belvenix.store.DataStructCache;
import com.belvenix.util.DataTools;
import com.belvenix.xml.XML;
import com.belvenix.xml.XMLParsingException;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/** Simple wrapper class for storing screen definitions (and initializers)
 * on behalf of users
 */
@SuppressWarnings("unchecked")
public class Screen implements IToJSON {

    private static Config config = Config.getGlobal();
    private static Logger log = new Logger(Screen.class.getName());

    private static String storageDS = config.getString("project.vbScreensDS");

    private static String fileType = "ui";
    private static String fileFormat = "xml";
    
    DataTypeMap data;
    DataTypeMap metadata;

    //>Public Constructors

    /** Construct a screen from a
     * serialized XML string, and a set of file metadata (name, etc).
     * @param xml data of screen in XML format
     * @param metadata metadata (fileName, ownerId, etc.)
     * @throws Exception if XML is invalid
     */
    public Screen(String xml, Map metadata) throws Exception {
        this(dataFromXML(xml, false), metadata);
    }

    /** Construct a screen from a
     * serialized XML string, and a set of file metadata (name, etc).
     * @param xml data of screen in XML format
     * @param metadata metadata (fileName, ownerId, etc.)
     * @param mockMode should the screen's components be loaded in
     * "mockMode", where components with an __autoConstruct class
     * are marked with mockMode: true
     * @throws Exception if XML is invalid
     */
    public Screen(String xml, Map metadata, boolean mockMode) throws Exception {
        this(dataFromXML(xml, false), metadata, mockMode);
    }


    /** Construct a screen from a
     * map corresponding to JS object literalS representing the screen data,
     * and a set of file metadata (name, etc).
     * @param data data of screen
     * @param metadata metadata (fileName, ownerId, etc.)
     */
    public Screen(Map data, Map metadata) {
        this(data, metadata, false);
    }

    /** Construct a screen from a
     * map corresponding to JS object literalS representing the screen data,
     * and a set of file metadata (name, etc).
     * @param data data of screen
     * @param metadata metadata (fileName, ownerId, etc.)
     * @param mockMode should the screen's components be loaded in
     * "mockMode", where components with an __autoConstruct class
     * are marked with mockMode: true
     */
    public Screen(Map data, Map metadata, boolean mockMode) {
        this.data = new DataTypeMap(data);
        // Mock mode rewrites the component list before metadata is set. It relies only on data,
        // which must hold a "components" list by this point.
        if (mockMode) {
            applyMockMode();
        } 
        // Null metadata becomes an empty map, so getName() and getOwner() return null instead of
        // failing.
        this.metadata = (metadata == null ? new DataTypeMap() : new DataTypeMap(metadata)); 
    }
    /** Convert components for display in "mockMode" - every component with an
     * __autoConstruct class is replaced by a copy carrying mockMode: true
     */
    private void applyMockMode() {
        // getComponents() is expected to return a list here. Screen data without "components"
        // cannot be converted.
        List<Map> components = getComponents();
        List<Map> newComponents = new ArrayList();
        for (Map component : components) {
            String constructor = (String)component.get("__autoConstruct");
            if (constructor != null) {                
                // Marked components are shallow copies, so the caller's component maps are not
                // altered by adding mockMode.
                Map componentCopy = new HashMap(component);
                componentCopy.put("mockMode", true);
                newComponents.add(componentCopy);
            } else {
                newComponents.add(component);
            }
        }
        // This replaces the list with a new ArrayList, so the list passed in at construction is
        // left untouched.
        setComponents(newComponents);
    }

    // given the full XML as a string, produce a Map representation
    private static Map dataFromXML(String xml, boolean mockMode) 
            throws Exception
    {
        log.warn("data: " + xml);


        try {
            return (Map)XML.toDSRecords(new StringReader(xml));
        
        } catch (XMLParsingException e) {

            // fall-back to re-processing the data wrapped as
            // <Object>
            //    <components xsi:type="xsd:List">{xml}</components>
            // </Object>

            log.warn("dataFromXML(): invalid XML - trying again with top-level element added");

            // The retry wraps the input as the list of components. This lets a bare sequence of
            // component elements with no single root be read back. Input that is still invalid
            // after wrapping throws from this call.
            return (Map)XML.toDSRecords(new SequenceReader(
                "<Object>" + 
                "<components xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" " +
                      "xsi:type=\"xsd:List\">",
                   xml, "</components></Object>"));
        }

    }


    //>Public API (static)
    
    /** Load a screen identified by the name field only.  Please 
     * identify screens by name and ownerId
     * @param name name of screen
     * @return Screen instance (if found), null otherwise.
     * @throws Exception if multiple matching screens were found 
     */
    public static Screen load(String name) throws Exception {
        log.warn("Looking for screen: " + name);
        return load(name, false);
    }

    /** Load a screen identified by the name field only.  Please 
     * identify screens by name and ownerId
     * @param name name of screen
     * @param mockMode should this screen's components be loaded in mockMode
     * @return Screen instance (if found), null otherwise.
     * @throws Exception if multiple matching screens were found 
     */
    public static Screen load(String name, boolean mockMode) throws Exception {
        // This matches on fileName together with the default file type and format.
        return load(DataTools.buildMap("fileName", name), mockMode);
    }

    /** Load a screen identified by name and ownerId.
     * @param name name of screen
     * @param ownerId id of owner
     * @return Screen instance (if found), null otherwise.
     * @throws Exception if multiple matching screens were found 
     */
    public static Screen load(String name, String ownerId) throws Exception {
        log.warn("Looking for screen: " + name + ", with owner: " + ownerId);
        return load(name, ownerId, false);
    }

    /** Load a screen identified by name and ownerId.
     * @param name name of screen
     * @param ownerId id of owner
     * @param mockMode should the loaded screen's components be
     * constructed in "mockMode"
     * @return Screen instance (if found), null otherwise.
     * @throws Exception if multiple matching screens were found 
     */
    public static Screen load(String name, String ownerId, boolean mockMode) throws Exception {
        // Name and owner together narrow the match so that a single screen is normally found.
        return load(DataTools.buildMap("fileName", name, "ownerId", ownerId), mockMode);
    }

    /** Load a screen identified by an arbitrary criteria - this can be
     * an advancedCriteria or a properties-based criteria object
     * @param criteria criteria that selects the screen to be loaded
     * @param mockMode should the screen's components be instantiated 
     * in "mockMode"
     * @return Screen instance (if found), null otherwise.
     * @throws Exception if multiple matching screens are found for the provided criteria
     */
    public static Screen load(Object criteria, boolean mockMode) throws Exception {

        // With Map criteria this fills in the fileType and fileFormat defaults on the map before
        // querying.
        List resultsMatchingCriteria = list(criteria, mockMode);
            
        // singleton - no match
        if (resultsMatchingCriteria.size() == 0) return null;

        // we'll treat attempting to load multiple screens as an error
        if (resultsMatchingCriteria.size() > 1) throw new Exception("Multiple Screens (" +
                resultsMatchingCriteria.size() + ") matched criteria for load() - expected only one.");

        return (Screen)resultsMatchingCriteria.get(0);

    }
    
    /** List screens matching some criteria
     * @param criteria criteria indicating which screens to list
     * @param mockMode indicates whether screens should be loaded with
     * components configured in "mockMode"
     * @return List of Screen instances matching criteria
     * @throws Exception if an error occurs locating and loading matching screens
     */
    public static List<Screen> list(Object criteria, boolean mockMode) throws Exception {

        // A null criteria becomes an empty map, so it matches every "ui"/"xml" file in the storage
        // DataSource.
        if (criteria == null) criteria = new HashMap();
        
        if (criteria instanceof Map) {
            Map m = (Map)criteria;
            // Defaults are written into the caller's own map, so a Map passed in comes back with
            // fileType "ui" and fileFormat "xml" added when they were absent.
            if (m.get("fileType") == null) m.put("fileType", fileType);
            if (m.get("fileFormat") == null) m.put("fileFormat", fileFormat);

        } else {
            AdvancedCriteria c = (AdvancedCriteria)criteria;
            // AdvancedCriteria is extended in place the same way. Any criteria that is neither a
            // Map nor an AdvancedCriteria fails this cast with a ClassCastException.
            if (c.getFieldValue("fileType") == null) c.addCriteria("fileType", DefaultOperators.Equals, fileType);
            if (c.getFieldValue("fileFormat") == null) c.addCriteria("fileFormat", DefaultOperators.Equals, fileFormat);   
        }
        
        ArrayList<Screen> results = new ArrayList();
        
        DataSource ds = null;
        
        try {
            ds = DataSourceManager.get(storageDS);

            List files = ds.listFiles(criteria);

            Iterator i = files.iterator();
            while (i.hasNext()) {
                Map metadata = (Map)i.next();
                // Each listed file is read separately by its own metadata. One unreadable or
                // unparsable file aborts the whole list.
                String xml = ds.getFileAsString(new DSFileSpec(metadata));
                results.add(new Screen(xml, metadata, mockMode));
            }
            
        } finally {
            // This runs in finally, so the DataSource is handed back even when listing or reading
            // a file throws. It may receive null if get() itself failed.
            DataSourceManager.free(ds);
        }

        return results;
    }

    //>Public API (instance level)

    /** Persist the screen instance to the DataSource.  
     * @return Screen reloaded from the data store
     * @throws Exception if an error occurs writing the file.  This may include
     * permission errors.
     */
    public Screen persist() throws Exception {
        
        StringWriter sw = new StringWriter();

        // serialize each component with its __autoConstruct class (or "Object")
        // as the tag name

        List components = getComponents();
        Iterator i = components.iterator();

        while (i.hasNext()) {
            Map component = (Map)i.next();
            // A component without __autoConstruct is written under the tag "Object". The same tag
            // name selects the DataSource used to transform its fields.
            String tagName = (String)component.get("__autoConstruct");
            if (tagName == null) tagName = "Object";
            DataSource transformDS = null;
            try {
                transformDS = DataSourceManager.get(tagName);
            } finally {
                DataSourceManager.free(transformDS);
            }
            XML.recordToXML(tagName, component, sw, false, false, transformDS, null);
        }

        DataSource ds = null;

        try { 
            // write
            ds = DataSourceManager.get(storageDS);
            // The stored metadata is what the DataSource returns from the save, not this
            // instance's metadata. The screen is reloaded by it so the result reflects the stored
            // copy.
            Map metadataAsSaved = ds.saveFile(new DSFileSpec(metadata), sw.toString());
            
            // now reload (not by fileLastModified: as a criterion it loses its milliseconds)
            metadataAsSaved.remove(DataSource.FS_FILE_LAST_MODIFIED);
            return load(metadataAsSaved, false);

        } finally {
            DataSourceManager.free(ds);
        }       
    }
    
    /** Deletes this specific screen. 
     * @throws Exception if an error occurs deleting the screen, or if the screen
     * does not have at least a {@link #getName name} field (indicating it has not yet
     * been persisted)
     */
    public void remove() throws Exception {
        
        // A screen counts as persisted only when its metadata carries a fileName, so screens built
        // from data without that field cannot be removed.
        if (getName() == null) throw new Exception("Cannot remove a Screen that has not yet been persisted");
        
        DataSource ds = null;        
        try { 
            ds = DataSourceManager.get(storageDS);
            ds.removeFile(new DSFileSpec(metadata));
        } finally {
            DataSourceManager.free(ds);
        }       
    }
    
    
    
    public void toJSON(Writer out, JSTranslater jsTrans) throws UnconvertableException,IOException {
        // Only data is written. Metadata such as fileName and ownerId never appears in the JSON.
        jsTrans.toJS(data, out);        
    }
    
    /** Rename a screen in the data store and reload it under the new name.
     * @param newName new file name
     * @return Screen with new name
     * @throws Exception if an error occurs renaming the file or if the screen does not
     * have a name (i.e. it has not yet been persisted)
     */
    public Screen rename(String newName) throws Exception {

        // The same fileName check as remove(): without a name there is no stored file to rename.
        if (getName() == null) throw new Exception("Cannot rename a Screen that has not yet been persisted");

        DataSource ds = null;
        try {
            ds = DataSourceManager.get(storageDS);
            // Only the new fileName is given as the target spec. The first renamed entry returned
            // is taken as the screen's new identity.
            List renamedFiles = ds.renameFile(new DSFileSpec(metadata), new DSFileSpec(DataTools.buildMap("fileName", newName)));
            Map metadataAsSaved = (Map)renamedFiles.get(0);
            metadataAsSaved.remove(DataSource.FS_FILE_LAST_MODIFIED);
            return Screen.load(metadataAsSaved, false);
        } finally {
            DataSourceManager.free(ds);
        }
    }    
    
    
    
    
    //>Public Properties 
    
    public String getName() {
        return metadata.getString("fileName");
    }
    
    public DataTypeMap getMetadata() { return metadata; }
       
    public void setMetadata(Map metadata) {
        // This wraps the given map in a new DataTypeMap, and unlike the constructor it takes no
        // null fallback.
        this.metadata = new DataTypeMap(metadata);
    }
    
    public String getOwner() {
        return metadata.getString("ownerId");
    }
    
    public void setOwner(String owner) {
        // This changes only the in-memory metadata. Nothing is stored until persist() is called.
        metadata.put("ownerId", owner);
    }
    
    public List<Map> getComponents() { return data.getList("components"); }
    
    public void setComponents(Collection components) {      
        // The collection is copied, so later changes to the caller's collection do not reach the
        // screen.
        data.put("components", new ArrayList(components));
    }


    //>Private Static methods

    private static Screen _load(String name, String ownerId) throws Exception {

        Screen screen = null;
        
        // A screen file found through DataStructCache takes priority over the storage DataSource.
        // Its metadata is rebuilt with only name, format and type, so no owner is set.
        String screenFile = DataStructCache.getInstanceFile(name, "ui", "ui");
        if (screenFile != null) {
            String xml = ISCFile.newInstance(screenFile).getAsString();
            Map metadata = new HashMap();
            metadata.put("fileName", name);
            metadata.put("fileFormat", "xml");
            metadata.put("fileType", "ui");
            // Screens from this path are never built in mock mode.
            screen = new Screen(xml, metadata);
        }
        
        if (screen == null) {
            // With no owner the lookup is by name only, which throws if several owners have a
            // screen of that name.
            if (ownerId == null) screen = load(name);
            else                 screen = load(name, ownerId);
        }
        return screen;
    }
    
    public static String getLoadScript(String screenName) throws Exception {
        return getLoadScript(screenName, null);
    }
    
    public static String getLoadScript(String screenName, String ownerId) 
            throws Exception {

        Screen screen =  _load(screenName, ownerId);
        if (screen == null) {
            // A missing screen throws here instead of yielding an empty script.
            throw new Exception("Unable to find screen: " + screenName);
        }

        JSTranslater jsTrans = JSTranslater.instance();
        jsTrans.setObfuscation(false);
        Writer out = new StringWriter();
        // Serializing the screen goes through toJSON, so only the screen data is emitted and the
        // metadata is left out.
        jsTrans.toJS(screen, out);

        return out.toString();
    }
}
