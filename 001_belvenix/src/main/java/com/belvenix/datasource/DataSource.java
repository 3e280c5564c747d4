package com.belvenix.datasource;

import com.belvenix.base.Base;
import com.belvenix.collections.DataTypeMap;
import com.belvenix.criteria.Evaluator;
import com.belvenix.datasource.cachesync.CacheSyncStrategy;
import com.belvenix.io.ISCFile;
import com.belvenix.js.IToJSON;
import com.belvenix.log.Logger;
import com.belvenix.pool.KeyedObjectPoolManager;
import com.belvenix.store.DataStructCache;
import com.belvenix.util.DataTools;
import com.belvenix.util.JXPathBeanPointerFactory;
import java.io.Serializable;
import java.util.Arrays;
import java.util.EmptyStackException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Pattern;

import javax.script.CompiledScript;
import org.apache.commons.jxpath.ri.JXPathContextReferenceImpl;

/**
 * Server-side data source built from a config map. Instances are leased to one thread at a time:
 * activateOnThread records the owner and passivate releases it. Load flags, init state and the
 * force-all-owners switch are held per thread.
 */
public class DataSource extends Base implements Committable, IType, IToJSON, FreeResourcesHandler, Serializable {
    private static final String TIMING_TRANSFORM_MULTIPLE_FIELDS = "transformMultipleFields processing";
    
    protected static final int DEFAULT_PROGRESSIVE_LOADING_THRESHOLD = 200000;
    
    protected static final int DEFAULT_LOOKAHEAD = 1;
    
    protected static final int DEFAULT_END_GAP = 20;
    
    private static Logger log;
    
    private static class ConfigLogger {}
    
    private static Logger configLog;
    
    protected String dsName;
    
    protected String dsConfigFile;
    
    protected DataTypeMap<String, Object> dsConfig;
    
    protected DataTypeMap<String, Object> originalConfig;
    
    protected DataTypeMap<String, Object> dsConfigAnnotated;
    
    protected List<String> fieldList;
    
    /**
     * -1 means no timestamp was recorded. loadDS sets it only when datasources.enableUpToDateCheck
     * is on.
     */
    protected long configTimestamp = -1L;
    
    protected String templateConfigToken;
    
    protected Map<String, CacheSyncStrategy> registeredCacheSyncStrategies = new HashMap<String, CacheSyncStrategy>();
    
    /**
     * Per-thread stack of load-flag maps. Every push, including the one addLoadFlags makes, needs
     * a matching popLoadFlags, or later loads on this thread see the stale top frame.
     */
    protected static final ThreadLocal<Stack> loadFlagsStackContainer = new ThreadLocal<Stack>();
    
    public static void addLoadFlags(DataTypeMap addLoadFlags) {
        // Combines the current top frame with the new flags into a fresh map and pushes it, so the
        // frame below is never modified and popping restores it exactly.
        pushLoadFlags((DataTypeMap)DataTools.cascadeMaps(getLoadFlags(), addLoadFlags, new DataTypeMap()));
    }
    
    public static void addLoadFlag(String key, Object value) {
        DataTypeMap flags = new DataTypeMap();
        flags.put(key, value);
        addLoadFlags(flags);
    }
    
    public static void pushLoadFlags(DataTypeMap loadFlags) {
        Stack loadFlagsStack = loadFlagsStackContainer.get();
        if (loadFlagsStack == null) {
            loadFlagsStack = new Stack();
            loadFlagsStackContainer.set(loadFlagsStack);
        } 
        loadFlagsStack.push(loadFlags);
    }
    
    public static DataTypeMap getLoadFlags() {
        Stack loadFlagsStack = loadFlagsStackContainer.get();
        // With no frame this returns a new empty map each time, so writes to it are not kept.
        if (loadFlagsStack == null || loadFlagsStack.isEmpty())
            return new DataTypeMap(); 
        return (DataTypeMap)loadFlagsStack.peek();
    }
    
    public static DataTypeMap popLoadFlags() {
        Stack loadFlagsStack = loadFlagsStackContainer.get();
        // Returns null both when the thread never pushed and when the stack is empty; only the
        // empty case logs a warning.
        if (loadFlagsStack != null)
            try {
                return (DataTypeMap)loadFlagsStack.pop();
            } catch (EmptyStackException ese) {
                log.warn("No stack in popLoadFlags()", ese);
            }  
        return null;
    }
    
    public static boolean assertLoadFlag(String key, Object value, boolean defaultValue) {
        Stack loadFlagsStack = loadFlagsStackContainer.get();
        // Only the top frame is consulted. A key set in a lower frame is visible here only because
        // addLoadFlags copies it upward.
        if (loadFlagsStack == null || loadFlagsStack.isEmpty())
            return defaultValue; 
        DataTypeMap map = (DataTypeMap)loadFlagsStack.peek();
        // value must be non-null, since equals is called on it.
        if (map.containsKey(key))
            return value.equals(map.get(key)); 
        return defaultValue;
    }
    
    public static void purgeLoadFlags() {
        // Drops the whole stack for this thread; any frames still pushed are discarded.
        loadFlagsStackContainer.remove();
    }
    
    /**
     * Volatile so that another thread checking belongsToThread sees the current lease holder.
     */
    protected volatile Thread owner = null;
    
    private boolean leasePassivated;
    
    transient KeyedObjectPoolManager<DataSource> leasePool;
    
    boolean unpooledLease;
    
    public static int totalInstantiationTime = 0;
    
    public static int totalDataSources = 0;
    
    protected static AtomicLong nextInstanceId = new AtomicLong();
    
    protected long instanceId;
    
    protected boolean omitNullMapValuesInResponse;
    
    private final String TRANSACTION_OBJECT_KEY = null;
    
    private static ThreadLocal<HashMap<String, DataSource>> inInitStateThreadLocal = new ThreadLocal<HashMap<String, DataSource>>();
    
    protected Map<String, RelationFieldInfo> relationFields;
    
    protected Map<String, IncludeFromInfo> includeFromFields;
    
    public Thread getOwningThread() {
        return this.owner;
    }
    
    public boolean belongsToThread(Thread returner) {
        // Compares by identity; a null returner matches an unowned instance.
        return (returner == this.owner);
    }
    
    public void activateOnThread(Thread activator, DSRequest dsRequest) throws Exception {
        this.owner = activator;
        // Resetting the flag lets the next passivate run its cleanup again.
        this.leasePassivated = false;
        setStateCleared(false);
    }
    
    public void passivate() {
        // Calling passivate twice does no further work.
        if (this.leasePassivated)
            return; 
        // The audit fields are cleared before the free call, so the instance keeps no audit
        // reference even if freeing throws.
        DataSource auditDS = this.auditDS;
        boolean auditDSOwned = this.auditDSOwned;
        this.auditDS = null;
        this.auditDSOwned = false;
        try {
            if (auditDS != null && auditDSOwned)
                DataSourceManager.free(auditDS); 
        } finally {
            // The nested finally blocks guarantee that the owner is dropped and the instance is
            // marked passivated even when freeing or clearState throws.
            try {
                setStateCleared(false);
                clearState();
            } finally {
                this.owner = null;
                this.leasePassivated = true;
            } 
        } 
    }
    
    final void passivateForPool() {
        if (!this.leasePassivated)
            passivate(); 
    }
    
    public long getInstanceId() {
        return this.instanceId;
    }
    
    public boolean getOmitNullMapValuesInResponse() {
        return this.omitNullMapValuesInResponse;
    }
    
    public void setOmitNullMapValuesInResponse(boolean omitNullMapValuesInResponse) {
        this.omitNullMapValuesInResponse = omitNullMapValuesInResponse;
    }
    
    public Boolean getStringInBrowser() {
        Object value = this.dsConfig.get("stringInBrowser");
        if (value == null)
            return null; 
        if (value instanceof Boolean)
            return (Boolean)value; 
        // Boolean.valueOf gives true only for "true" in any case, so a value such as "yes" reads
        // as false.
        return Boolean.valueOf(value.toString());
    }
    
    protected static final HashMap<String, DataSource> getInInitState() {
        HashMap<String, DataSource> work = inInitStateThreadLocal.get();
        // Created lazily, one map per thread.
        if (work == null) {
            log.debug("Initializing inInitState");
            work = new HashMap<String, DataSource>();
            setInInitState(work);
        } 
        return work;
    }
    
    protected static final void setInInitState(HashMap<String, DataSource> value) {
        log.debug("Setting inInitState");
        inInitStateThreadLocal.set(value);
    }
    
    protected static final void clearInInitState() {
        HashMap<String, DataSource> work = inInitStateThreadLocal.get();
        if (work == null) {
            log.debug("In clearInInitState, the cache was already null; nothing to do");
            return;
        } 
        log.debug("Clearing inInitState; it contained " + work.size() + " entries");
        // Clearing and then removing stops a pooled thread from carrying entries into its next
        // request.
        work.clear();
        inInitStateThreadLocal.remove();
    }
    
    static {
        log = new Logger(DataSource.class.getName());
        configLog = new Logger(ConfigLogger.class.getName());
        JXPathContextReferenceImpl.addNodePointerFactory(new JXPathBeanPointerFactory());
        // config is read here, so the Base configuration must already be available when this class
        // initializes.
        dynamicBeanMarkerName = config.getString("dynamicBeanMarker");
        try {
            // The field is read by its qualified name because a simple-name read before its
            // declaration would be an illegal forward reference.
            dynamicBeanMarker = (DataSource.dynamicBeanMarkerName == null) ? null : Class.forName(DataSource.dynamicBeanMarkerName);
        } catch (Exception e) {
            log.warn("Error attempting to load dynamic bean marker class " + DataSource.dynamicBeanMarkerName + ", dynamic beans will not be supported", e);
            dynamicBeanMarker = null;
        } 
        // Static initializers run in textual order. The fields set here are declared further down
        // without initializers, so giving any of them an initializer would overwrite the value
        // assigned here.
        beanConversionLapse = 0L;
        subValuesLapse = 0L;
        subValDSMLapse = 0L;
        subValVCLapse = 0L;
        subValVCHit = 0L;
        subValVCMiss = 0L;
        inSubValueLapse = 0L;
        inSubValueLapse0 = 0L;
        inSubValueLapse1 = 0L;
        inSubValueLapse2 = 0L;
        subPropsLapse = 0L;
        useAxisForSQLDS = config.getBoolean("useAxisForSQLDS", false);
        sandboxEligibleCache = new ConcurrentHashMap<String, Boolean>();
    }
    
    /**
     * Copy-on-write: writers replace the whole map under ddsgSyncFlag, and readers use the
     * volatile field without locking and always see a complete snapshot.
     */
    private static volatile LinkedHashMap<Object, DynamicDSGenerator> dynamicDSGenerators = new LinkedHashMap<Object, DynamicDSGenerator>();
    
    private static volatile Stack<DynamicDSGenerator> defaultDDSGs = new Stack<DynamicDSGenerator>();
    
    private static final Object ddsgSyncFlag = new Object();
    
    public static void addDynamicDSGenerator(DynamicDSGenerator ddsg) {
        // A null generator is still pushed; only the debug message is skipped.
        if (ddsg != null && log.isDebugEnabled())
            log.debug("Adding new default DynamicDSGenerator with hashcode '" + ddsg.hashCode() + "'"); 
        synchronized (ddsgSyncFlag) {
            Stack<DynamicDSGenerator> copy = new Stack<DynamicDSGenerator>();
            copy.addAll(defaultDDSGs);
            copy.push(ddsg);
            defaultDDSGs = copy;
        } 
    }
    
    public static DynamicDSGenerator removeDynamicDSGenerator() {
        DynamicDSGenerator ddsg = null;
        synchronized (ddsgSyncFlag) {
            if (!defaultDDSGs.isEmpty()) {
                Stack<DynamicDSGenerator> copy = new Stack<DynamicDSGenerator>();
                copy.addAll(defaultDDSGs);
                ddsg = copy.pop();
                defaultDDSGs = copy;
            } 
        } 
        if (log.isDebugEnabled()) {
            // The volatile field is read once so that isEmpty and peek act on the same stack.
            Stack<DynamicDSGenerator> snap = defaultDDSGs;
            DynamicDSGenerator newDft = snap.isEmpty() ? null : snap.peek();
            String newHash = (newDft == null) ? "null" : ("" + newDft.hashCode());
            log.debug("Removed current default DynamicDSGenerator '" + ((ddsg == null) ? "null" : Integer.valueOf(ddsg.hashCode())) + "' from the stack.  New default is '" + newHash + "'");
        } 
        return ddsg;
    }
    
    public static void addDynamicDSGenerator(DynamicDSGenerator ddsg, String prefix) {
        synchronized (ddsgSyncFlag) {
            LinkedHashMap<Object, DynamicDSGenerator> copy = new LinkedHashMap<Object, DynamicDSGenerator>(dynamicDSGenerators);
            // Re-registering an existing prefix replaces the generator but keeps its original
            // position in iteration order.
            copy.put(prefix, ddsg);
            dynamicDSGenerators = copy;
        } 
    }
    
    public static void addDynamicDSGenerator(DynamicDSGenerator ddsg, Pattern regex) {
        synchronized (ddsgSyncFlag) {
            LinkedHashMap<Object, DynamicDSGenerator> copy = new LinkedHashMap<Object, DynamicDSGenerator>(dynamicDSGenerators);
            copy.put(regex, ddsg);
            dynamicDSGenerators = copy;
        } 
    }
    
    protected static final ThreadLocal<Stack> gettingDynamicStackContainer = new ThreadLocal<Stack>();
    
    public static Map creationCount = new HashMap();
    
    static String serializeAsJSONAttr = config.getString("velocity.parseAsJSON.attribute.name", "__parseAsJSON");
    
    static final String builtinTypesFile = "builtinTypes.xml";
    
    static Map builtinTypes;
    
    private static boolean builtinTypesInitialized = false;
    
    private static boolean builtinTypesInitializing = false;
    
    private static final Object builtinTypesLock = new Object();
    
    private static int count = 0;
    
    private static int failCount = 0;
    
    private static long nanosecs = 0L;
    
    private List<String> fieldNames = null;
    
    private List<String> directFields = null;
    
    protected List<String> nonIncludedFields = null;
    
    static String dynamicBeanMarkerName;
    
    static Class dynamicBeanMarker;
    
    public static long beanConversionLapse;
    
    public static long subValuesLapse;
    
    public static long subValDSMLapse;
    
    public static long subValVCLapse;
    
    public static long subValVCHit;
    
    public static long subValVCMiss;
    
    public static long inSubValueLapse;
    
    public static long inSubValueLapse0;
    
    public static long inSubValueLapse1;
    
    public static long inSubValueLapse2;
    
    public static long subPropsLapse;
    
    protected Map<String, String> fileSourceFieldMapToNative = new HashMap<String, String>();
    
    protected Map<String, String> fileSourceFieldMapFromNative = new HashMap<String, String>();
    
    protected boolean fileSourceFieldMapInitialized = false;
    
    public static final String OP_VIEW_FILE = "viewFile";
    
    public static final String OP_DOWNLOAD_FILE = "downloadFile";
    
    public static final String OP_LOAD_SCHEMA = "loadSchema";
    
    public static final String OP_FETCH = "fetch";
    
    public static final String OP_ADD = "add";
    
    public static final String OP_REMOVE = "remove";
    
    public static final String OP_UPDATE = "update";
    
    public static final String OP_CUSTOM = "custom";
    
    public static final String OP_VALIDATE = "validate";
    
    public static final Set<String> OPS_VALID_FOR_FIELDVALUEEXPRESSION = new HashSet<String>(Arrays.asList(new String[] { "fetch", "add", "update", "remove", "custom" }));
    
    public static final String OP_CLIENT_EXPORT = "clientExport";
    
    public static final String OP_GET_FILE = "getFile";
    
    public static final String OP_ID_XML_TO_JS = "xmlToJs";
    
    public static final String OP_ID_ALL_OWNERS = "allOwners";
    
    public static final String OP_ID_ALL_OWNERS_XML_TO_JS = "allOwnersXmlToJs";
    
    /**
     * Defaults to false per thread. On pooled threads a true value persists until it is reset.
     */
    private static final ThreadLocal<Boolean> forceAllOwners = ThreadLocal.withInitial(() -> Boolean.FALSE);
    
    public static void setForceAllOwners(boolean force) {
        forceAllOwners.set(Boolean.valueOf(force));
    }
    
    public static boolean getForceAllOwners() {
        return forceAllOwners.get().booleanValue();
    }
    
    public static DataSource forName(String dsName, DSRequest dsRequest) throws Exception {
        // Path lookups are disabled only while loading the DataSource named "DataSource", and the
        // finally block re-enables them even if loading fails.
        boolean dsNameIsDataSource = "DataSource".equals(dsName);
        if (dsNameIsDataSource)
            DataStructCache.disableDsPaths(); 
        DataSource ds;
        try {
            ds = getDynamicDataSource(dsName, dsRequest);
            if (ds == null)
                ds = loadDS(dsName, dsRequest, config -> config); 
        } finally {
            if (dsNameIsDataSource)
                DataStructCache.enableDsPaths(); 
        } 
        return ds;
    }
    
    static DataSource loadDS(String dsName, DSRequest dsRequest, CustomDSLoader loader) throws Exception {
        String ID = null;
        String dsConfigFile = null;
        DataTypeMap flags = new DataTypeMap();
        String cacheTypeName = loader.getCacheTypeName();
        Map dsConfig;
        // "Object" is built from a bare ID map and never read from a file.
        if ("Object".equals(dsName)) {
            ID = "Object";
            dsConfig = DataTools.buildMap("ID", ID);
        } else {
            // The cached-instance shortcut applies only to the default "datasources" cache type.
            if ("datasources".equals(cacheTypeName)) {
                Object dsObject = DataStructCache.getCachedObjectWithNoConfigFile(dsName);
                if (dsObject != null && dsObject instanceof DataSource)
                    return (DataSource)dsObject; 
            } 
            Map fileConfig = getLoadDSFileConfig(dsName, dsRequest);
            Map instanceFileContext = new HashMap();
            dsConfigFile = DataStructCache.getInstanceFile(dsName, cacheTypeName, "DS", null, fileConfig, instanceFileContext, dsRequest);
            // Returns null when no file exists for the name, rather than throwing.
            if (dsConfigFile == null)
                return null; 
            dsConfig = (Map)DataStructCache.loadInstance(dsConfigFile, dsName, "DS", flags, fileConfig, (ISCFile)instanceFileContext.get("iscFileInstance"), dsRequest);
            if (dsConfig == null)
                throw new Exception("Can't locate datasource for name: '" + DataTools.escapeHTML(dsName) + "'"); 
            ID = (String)dsConfig.get("ID");
            // The file lookup may match a name that differs in case; such a match is treated as
            // not found.
            if (ID != null && !dsName.equals(ID)) {
                if (log.isDebugEnabled())
                    log.debug("dsName case sensitivity mismatch - looking for: " + dsName + ", but got: " + ID); 
                return null;
            } 
            if (dsConfig == null)
                return null; 
            dsConfig.put("isServerDS", true);
        } 
        // the override list holds alternating xpath / value entries
        List configOverrides = config.getList("datasources." + ID + ".config.xpath.set");
        if (configOverrides != null) {
            if (config.threadLocalInEffect() || config.globalOverridesInEffect())
                dsConfig = (Map)DataTools.deepClone(dsConfig); 
            Iterator i = configOverrides.iterator();
            while (i.hasNext()) {
                String xpath = (String)i.next();
                // An odd-length override list makes this next() throw NoSuchElementException.
                Object value = i.next();
                log.debug("Applying dsConfig xpath override for DS " + ID + " " + xpath + " = " + value);
                DataTools.xpathSet(dsConfig, xpath, value);
            } 
        } 
        Object autoDerive = dsConfig.get("autoDeriveSchema");
        // objectWasStale is set in flags by loadInstance. A stale auto-derived schema evicts its
        // cached inheritsFrom entry so it is derived again.
        if (autoDerive != null && "true".equals(autoDerive.toString()) && Boolean.TRUE.equals(flags.get("objectWasStale")))
            DataStructCache.removeCachedObjectWithNoConfigFile(dsName + "_inheritsFrom"); 
        dsConfig = loader.getDynamicConfigOverrides(dsConfig);
        // True only when the top frame sets storeCacheType to something other than "datasources".
        // In that case a frame with "datasources" is pushed for fromConfig and popped in the
        // finally block.
        boolean hasCacheTypeLoadFlag = !assertLoadFlag("storeCacheType", "datasources", true);
        DataSource ds;
        try {
            if (hasCacheTypeLoadFlag)
                addLoadFlag("storeCacheType", "datasources"); 
            System.currentTimeMillis();
            ds = fromConfig(dsConfig, dsRequest);
            System.currentTimeMillis();
        } finally {
            if (hasCacheTypeLoadFlag)
                popLoadFlags(); 
        } 
        if (dsConfigFile != null) {
            ds.dsConfigFile = dsConfigFile;
            if (config.getBoolean("datasources.enableUpToDateCheck", false))
                ds.configTimestamp = ISCFile.newInstance(dsConfigFile).lastModified(); 
            // A pool hot swap is requested only when the file was stale and both the up-to-date
            // check and safe reload are enabled.
            if (Boolean.TRUE.equals(flags.get("objectWasStale")) && config.getBoolean("datasources.enableUpToDateCheck", false) && config.getBoolean("datasources.enableUpToDateSafeReload", false))
                DataSourceManager.requestPoolHotSwap(); 
            String parentDatasourceId = parentDataSourceId(dsConfigFile);
            if (parentDatasourceId != null)
                ds.getConfig().put("sourceDataSourceID", parentDatasourceId); 
        } 
        return ds;
    }
    
    public static DataSource loadTenantDataSource(String dsName, String tenantId) throws Exception {
        DSRequest dsRequest = new DSRequest(dsName, "fetch").setTenantId(tenantId);
        // Unlike forName, this never falls back to loading a file.
        return getDynamicDataSource(dsName, dsRequest);
    }
    
    // returns the path segment following the "ds://" prefix, or null for other paths
    public static String parentDataSourceId(String dsPath) {
        boolean isDSPath = dsPath.startsWith("ds:/");
        if (!isDSPath)
            return null; 
        String parentDatasourceId = dsPath.substring(dsPrefixLen, dsPath.indexOf("/", dsPrefixLen));
        return parentDatasourceId;
    }
    
    protected static Map getLoadDSFileConfig(String dsName, DSRequest dsRequest) {
        Boolean exactCaseMatch = config.getBoolean("datasource.load.exactCaseNameMatch", true);
        // Exact-case matching is on unless datasource.load.exactCaseNameMatch is set to false; in
        // that case no file config is passed.
        return exactCaseMatch.booleanValue() ? DataTools.buildMap("textMatchStyle", "exactCase") : null;
    }
    
    public static final String OP_HAS_FILE = "hasFile";
    
    public static final String OP_LIST_FILES = "listFiles";
    
    public static final String OP_SAVE_FILE = "saveFile";
    
    public static final String OP_RENAME_FILE = "renameFile";
    
    public static final String OP_REMOVE_FILE = "removeFile";
    
    public static final String OP_LIST_FILE_VERSIONS = "listFileVersions";
    
    public static final String OP_GET_FILE_VERSION = "getFileVersion";
    
    public static final String OP_HAS_FILE_VERSION = "hasFileVersion";
    
    public static final String OP_REMOVE_FILE_VERSION = "removeFileVersion";
    
    public static final String OP_UNIQUE_NAME = "uniqueName";
    
    public static final Set<String> OP_FILE_SOURCE = new HashSet<String>(Arrays.asList(new String[] { "getFile", "hasFile", "listFiles", "saveFile", "renameFile", "removeFile", "listFileVersions", "getFileVersion", "hasFileVersion", "removeFileVersion", "uniqueName" }));
    
    public static final Set<String> RESPONSE_PROPS_VALID_FOR_FIELDVALUEEXPRESSION = new HashSet<String>(Arrays.asList(new String[] { "totalRows", "startRow", "endRow", "status" }));
    
    public static final String FS_FILE_CONTENTS = "fileContents";
    
    public static final String FS_FILE_TYPE = "fileType";
    
    public static final String FS_FILE_FORMAT = "fileFormat";
    
    public static final String FS_FILE_NAME = "fileName";
    
    public static final String FS_FILE_NAME_LENGTH = "fileNameLength";
    
    public static final String FS_FILE_LAST_MODIFIED = "fileLastModified";
    
    public static final String FS_FILE_SIZE = "fileSize";
    
    public static final String FS_FILE_ENCODING = "fileEncoding";
    
    public static final String FS_FILE_TENANT_ID = "tenantId";
    
    public static final String FS_FILE_CONTENTS_AS_JS = "fileContentsJS";
    
    public static final String FS_EXT_FIELDS = "fileSourceExtensionFields";
    
    public static final String FS_MAX_FILE_VERSIONS_PROPERTY = "maxFileVersions";
    
    public static final int FS_MAX_FILE_VERSIONS_DEFAULT = 20;
    
    /**
     * Arrays.asList gives a fixed-size list, so add and remove throw.
     */
    public static final List<String> FS_PRIMARY_KEYS = Arrays.asList(new String[] { "fileName", "fileType", "fileFormat", "tenantId" });
    
    public static final String OP_STORE_TEST_DATA = "storeTestData";
    
    public static final String OP_GET_TEST_DATA = "getTestData";
    
    private boolean preventFileContentsRecursion = false;
    
    private boolean _stateCleared = false;
    
    protected DataSource auditDS = null;
    
    protected boolean auditDSOwned;
    
    boolean _isAutoGeneratedAuditDS = false;
    
    public static final String USE_SPRING_TRANSACTION = "useSpringTransaction";
    
    public static boolean useAxisForSQLDS;
    
    Evaluator evaluator;
    
    static final String DEFAULT_CACHE_TYPENAME = "datasources";
    
    static final String CACHE_TYPENAME_PROPERTY = "storeCacheType";
    
    private static final int dsPrefixLen = "ds://".length();
    
    private Map<String, RelationInfo> cachedRelations = new HashMap<String, RelationInfo>();
    
    private static final long DEFAULT_EXPENSIVE_FIELD_LENGTH_THRESHOLD = 255L;
    
    protected Map<String, String> filenameField = new HashMap<String, String>();
    
    protected Map<String, String> filesizeField = new HashMap<String, String>();
    
    protected Map<String, String> dateCreatedField = new HashMap<String, String>();
    
    private Map<String, String> ambiguousIncFrom;
    
    private Map<DSField, Class> convertedProps = new HashMap<DSField, Class>();
    
    Boolean _isCacheable = null;
    
    private static ConcurrentHashMap<String, Boolean> sandboxEligibleCache;
    
    static final String DATE_FMT_PATTERN = "yyyy-MM-dd";
    
    static final String DATETIME_FMT_PATTERN = "yyyy-MM-dd HH:mm:ss";
    
    static final String TIME_FMT_PATTERN = "HH:mm:ss";
    
    protected Map<String, CompiledScript> compiledScripts = new HashMap<String, CompiledScript>();
}
