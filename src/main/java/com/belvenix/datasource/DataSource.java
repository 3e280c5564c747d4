package com.belvenix.datasource;

import com.belvenix.base.Base;
import com.belvenix.base.Config;
import com.belvenix.base.Reflection;
import com.belvenix.base.ReflectionArgument;
import com.belvenix.base.VersionSafeChecker;
import com.belvenix.collections.DataTypeMap;
import com.belvenix.criteria.AdvancedCriteria;
import com.belvenix.criteria.CriteriaUtils;
import com.belvenix.criteria.Criterion;
import com.belvenix.criteria.DefaultOperators;
import com.belvenix.criteria.Evaluator;
import com.belvenix.criteria.Operator;
import com.belvenix.criteria.OperatorBase;
import com.belvenix.criteria.criterion.DateRangeCriterion;
import com.belvenix.criteria.criterion.LogicalCriterion;
import com.belvenix.criteria.criterion.NotCriterion;
import com.belvenix.criteria.criterion.RelativeDateRangeCriterion;
import com.belvenix.criteria.criterion.SimpleCriterion;
import com.belvenix.datasource.cachesync.CacheSyncStrategy;
import com.belvenix.datasource.cachesync.GenericRefetchStrategy;
import com.belvenix.datasource.cachesync.GenericRequestValuesPlusKeysStrategy;
import com.belvenix.datasource.cachesync.NoOpStrategy;
import com.belvenix.datasource.cachesync.RequestValuesStrategy;
import com.belvenix.datasource.cachesync.ResponseValuesStrategy;
import com.belvenix.interfaces.ISpringTransactionObjectProvider;
import com.belvenix.interfaces.InterfaceProvider;
import com.belvenix.io.ISCFile;
import com.belvenix.js.IBeanFilter;
import com.belvenix.js.IContextBeanFilter;
import com.belvenix.js.IContextBeanFilterWithNullControl;
import com.belvenix.js.IToJSON;
import com.belvenix.js.JSONFilter;
import com.belvenix.js.JSTranslater;
import com.belvenix.js.UnconvertableException;
import com.belvenix.log.Logger;
import com.belvenix.pool.KeyedObjectPoolManager;
import com.belvenix.rpc.BuiltinRPC;
import com.belvenix.rpc.RPCManager;
import com.belvenix.rpc.Scripting;
import com.belvenix.scripting.IScript;
import com.belvenix.store.DataStructCache;
import com.belvenix.util.DataTools;
import com.belvenix.util.ErrorReport;
import com.belvenix.util.IOUtil;
import com.belvenix.util.ISCDate;
import com.belvenix.util.ISCTime;
import com.belvenix.util.JXPathBeanPointer;
import com.belvenix.util.JXPathBeanPointerFactory;
import com.belvenix.util.JXPathContextObjectFactory;
import com.belvenix.util.date.DateUtil;
import com.belvenix.util.date.Period;
import com.belvenix.util.date.RelativeDate;
import com.belvenix.util.date.RelativeDateRangePosition;
import com.belvenix.util.date.RelativeDateShortcut;
import com.belvenix.velocity.Velocity;
import com.belvenix.xml.XML;
import java.beans.IntrospectionException;
import java.beans.PropertyDescriptor;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.io.Reader;
import java.io.Serializable;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.Writer;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.nio.charset.Charset;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.EmptyStackException;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;
import java.util.StringTokenizer;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.script.CompiledScript;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.jxpath.JXPathContext;
import org.apache.commons.jxpath.Pointer;
import org.apache.commons.jxpath.ri.JXPathContextReferenceImpl;
import org.apache.commons.jxpath.ri.model.beans.BeanPropertyPointer;
import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Server-side data source built from a config map. Instances are leased to one thread at a time:
 * activateOnThread records the owner and passivate releases it. Load flags, init state and the
 * force-all-owners switch are held per thread.
 * <p>
 * A <code>DataSource</code> holds the configuration of a data source together with the
 * operations that act on it.
 * <p>
 * DataSources can be created from a configuration map or from XML, and can also be supplied
 * at runtime by registered <code>DynamicDSGenerator</code>s.
 * <p>
 * Defines a dataSource.
 * <p>
 * This is a helper class representing a DataSource.
 * <p>
 * Java interface to DataSources (server-side representatives of data).
 * A DataSource represents some data, with operations such as fetch, add, update and remove,
 * and optional file operations (getFile, hasFile, saveFile, listFiles, renameFile, removeFile).
 * <p>
 * Base DataSource: holds the config map and field list, lazily creates an Evaluator for criteria
 * matching, and caches RelationInfo by key.
 * <p>
 * Resolves how one DataSource reaches others through foreignKey declarations (direct, inverse,
 * indirect through intermediate DataSources, or many-to-many through a join DataSource), caches
 * the result per path, and exposes its raw configuration and field inheritance.
 * <p>
 * The base data source. Relation, streaming and transaction hooks here are no-ops or return
 * false/null, and includeFrom and valueOperation resolution copies properties from related data
 * sources into local fields.
 * <p>
 * Base DataSource. It applies request and response transform scripts, field translators and
 * fieldValueScripts, and keeps cache sync strategies registered by name. Its overridable hooks do
 * nothing by default.
 */
@SuppressWarnings({"rawtypes", "unchecked"})
public class DataSource extends Base implements Committable, IType, IToJSON, FreeResourcesHandler, Serializable {
    private static final String TIMING_TRANSFORM_MULTIPLE_FIELDS = "transformMultipleFields processing";
    
    protected static final int DEFAULT_PROGRESSIVE_LOADING_THRESHOLD = 200000;
    
    protected static final int DEFAULT_LOOKAHEAD = 1;
    
    protected static final int DEFAULT_END_GAP = 20;
    
    private static Logger log;
    
    private static class ConfigLogger {}
    
    private static Logger configLog;
    
    /**
     * The DataSource ID, taken from the "ID" property of the configuration.
     */
    // unique name for this data source
    protected String dsName;
    
    protected String dsConfigFile;
    
    /**
     * The DataSource configuration properties.
     * <p>
     * This is a <code>DataTypeMap</code> rather than a plain <code>Map</code>, so typed
     * accessors such as <code>getString</code> are available:
     * <pre>
     * String someValue = dsConfig.getString("some-field-name");
     * </pre>
     */
    /**
     * Actual DS config.
     */
	/**
	Configuration information for this DataSource.
	*/
    /**
     * Read by toXML and as one level of the useSpringTransaction lookup.
     */
    protected DataTypeMap<String, Object> dsConfig;
    
    /**
     * Unmodified DS config.
     */
    protected DataTypeMap<String, Object> originalConfig;
    
    /**
     * A clone of originalConfig that security annotations are applied to.
     */
    protected DataTypeMap<String, Object> dsConfigAnnotated;
    
    /**
     * Names of this DataSource's fields.
     */
    protected List<String> fieldList;
    
    /**
     * -1 means no timestamp was recorded. loadDS sets it only when datasources.enableUpToDateCheck
     * is on.
     */
    /**
     * -1 means no config file timestamp is tracked.
     */
    protected long configTimestamp = -1L;
    
    /**
     * Token used for simple config reference replacement; read from the "templateConfigToken"
     * property, defaulting to "$config".
     */
    protected String templateConfigToken;
    
    /** CacheSyncStrategy instances that have been registered for use with this DataSource. */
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
    
    /**
     * The number of DataSource instances created while debug logging was enabled.
     */
    public static int totalDataSources = 0;
    
    /**
     * Counter used to set the instanceId
     */
    protected static AtomicLong nextInstanceId = new AtomicLong();
    
    /**
     * ID of this DataSource instance, for identification in logs
     */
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
    /**
     * Keys are a String prefix or a Pattern, and the first matching key in insertion order wins.
     * Removal and clearing build a new map under ddsgSyncFlag and then swap the field. Readers
     * take one read of the field and iterate it without locking.
     */
    private static volatile LinkedHashMap<Object, DynamicDSGenerator> dynamicDSGenerators = new LinkedHashMap<Object, DynamicDSGenerator>();
    
    // stack of all DynamicDSGenerators that are set as default  
    private static volatile Stack<DynamicDSGenerator> defaultDDSGs = new Stack<DynamicDSGenerator>();
    
    /**
     * Serializes writers of the two registries; readers never take this lock.
     */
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
    
    /**
     * Each thread has its own stack, so recursion detection never sees ids from other threads.
     * Pooled threads should call purgeThreadDynamicId so the stack does not outlive the request.
     */
    protected static final ThreadLocal<Stack> gettingDynamicStackContainer = new ThreadLocal<Stack>();
    
    public static Map creationCount = new HashMap();
    
    /*
     * Name of the template context attribute that marks a value to be serialized as JSON
     * during template evaluation.
     */
    /**
     * Key to set within the Velocity context as a flag so that we know whether
     * to JSON-escape values for use in a template.
     */
    static String serializeAsJSONAttr = config.getString("velocity.parseAsJSON.attribute.name", "__parseAsJSON");
    
    static final String builtinTypesFile = "builtinTypes.xml";
    
    /**
     * Set by initializeBuiltinTypes and read through getBuiltinTypes.
     */
    static Map builtinTypes;
    
    /**
     * State of the lazy initialization of builtinTypes.
     */
    private static boolean builtinTypesInitialized = false;
    
    private static boolean builtinTypesInitializing = false;
    
    private static final Object builtinTypesLock = new Object();
    
    private static int count = 0;
    
    private static int failCount = 0;
    
    private static long nanosecs = 0L;
    
    /**
     * These caches are built lazily; null means not yet computed.
     */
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
    
	// Map of canonical FileSource field name to locally configured field name, and its inverse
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
	/**
	 * Names of the fields that identify a file in a FileSource DataSource.
	 */
	/**
	 * This list is fixed-size: adding to it throws UnsupportedOperationException.
	 */
    public static final List<String> FS_PRIMARY_KEYS = Arrays.asList(new String[] { "fileName", "fileType", "fileFormat", "tenantId" });
    
    public static final String OP_STORE_TEST_DATA = "storeTestData";
    
    public static final String OP_GET_TEST_DATA = "getTestData";
    
	// Used to prevent recursion during discovery of fileNameField and to use that in fileContents heuristic 
    private boolean preventFileContentsRecursion = false;
    
    /**
     * Guards clearState so the annotated config is cleared at most once.
     */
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
    
	/** Cached relation info, keyed by name */
    private Map<String, RelationInfo> cachedRelations = new HashMap<String, RelationInfo>();
    
    private static final long DEFAULT_EXPENSIVE_FIELD_LENGTH_THRESHOLD = 255L;
    
    protected Map<String, String> filenameField = new HashMap<String, String>();
    
    protected Map<String, String> filesizeField = new HashMap<String, String>();
    
    protected Map<String, String> dateCreatedField = new HashMap<String, String>();
    
    /**
     * Map of all includeFrom definitions marked as ambiguous
     */
    private Map<String, String> ambiguousIncFrom;
    
    private Map<DSField, Class> convertedProps = new HashMap<DSField, Class>();
    
    Boolean _isCacheable = null;
    
    private static ConcurrentHashMap<String, Boolean> sandboxEligibleCache;
    
    static final String DATE_FMT_PATTERN = "yyyy-MM-dd";
    
    static final String DATETIME_FMT_PATTERN = "yyyy-MM-dd HH:mm:ss";
    
    static final String TIME_FMT_PATTERN = "HH:mm:ss";
    
    protected Map<String, CompiledScript> compiledScripts = new HashMap<String, CompiledScript>();

    
    /**
     * @return the default DynamicDSGenerator, or null if there isn't one.
     */
    public static DynamicDSGenerator getDefaultDynamicDSGenerator() {
    	// read the field once so a concurrent replacement can't change it between the calls
    	Stack<DynamicDSGenerator> snap = defaultDDSGs;
    	return (snap.isEmpty() ? null : snap.peek());
    }


    /**
     * Returns an unmodifiable view of the dynamicDSGenerators Map
     */
    public static Map getDynamicDSGenerators() {
        // Removal and clearing replace the map rather than change it, so a view taken earlier
        // keeps showing the entries that existed when it was taken.
        return Collections.unmodifiableMap(dynamicDSGenerators);
    }
    
    /**
     * Removes the DynamicDSGenerator registered with the supplied prefix.
     *
     * @param prefix The prefix identifying the DynamicDSGenerator that should be removed
     * @return The removed DynamicDSGenerator, or null if no generator was registered at that prefix
     */
    public static DynamicDSGenerator removeDynamicDSGenerator(String prefix) {
        synchronized (ddsgSyncFlag) {
            if(!dynamicDSGenerators.containsKey(prefix)) return null;
            // Remove from a copy and then publish it, so a reader iterating the previous map never
            // sees it change underneath.
            LinkedHashMap<Object, DynamicDSGenerator> copy = new LinkedHashMap<Object, DynamicDSGenerator>(dynamicDSGenerators);
            DynamicDSGenerator ddsg = copy.remove(prefix);
            dynamicDSGenerators = copy;
            return ddsg;
        }
    }

    /**
     * Removes the DynamicDSGenerator registered with the supplied pattern.
     *
     * @param regex The pattern identifying the DynamicDSGenerator that should be removed
     * @return The removed DynamicDSGenerator, or null if no generator was registered at that pattern
     */
    public static DynamicDSGenerator removeDynamicDSGenerator(Pattern regex) {
        synchronized (ddsgSyncFlag) {
            if(!dynamicDSGenerators.containsKey(regex)) return null;
            LinkedHashMap<Object, DynamicDSGenerator> copy = new LinkedHashMap<Object, DynamicDSGenerator>(dynamicDSGenerators);
            DynamicDSGenerator ddsg = copy.remove(regex);
            dynamicDSGenerators = copy;
            return ddsg;
        }
    }
    
    /**
     * Clears the registered <code>DynamicDSGenerators</code>, keeping
     * {@link FrameworkDynamicDSGenerator} instances.
     */
    public static void clearDynamicDSGenerators() {
        clearDynamicDSGenerators(false);
    }
    
    /**
     * @param removeFrameworkGenerators whether {@link FrameworkDynamicDSGenerator} instances are removed as well
     */
    private static void clearDynamicDSGenerators(boolean removeFrameworkGenerators) {
        if (log.isDebugEnabled()) {
            // The Exception is only there to record the caller's stack trace in the debug log.
            log.debug("Clearing all DynamicDSGenerators", new Exception());
        }

        synchronized (ddsgSyncFlag) {
            Stack<DynamicDSGenerator> newDefault = new Stack<DynamicDSGenerator>();
            
            if(!removeFrameworkGenerators) {
                for (DynamicDSGenerator ddsg: defaultDDSGs) {
                    if(ddsg instanceof FrameworkDynamicDSGenerator) {
                        newDefault.push(ddsg);
                    }
                }
            }
            // Iterating a Stack goes from bottom to top, so the kept framework generators keep
            // their relative order and the same one stays on top.
            defaultDDSGs = newDefault; // newDefault only has Framework gens (if !removeFrameworkGenerators)
            
            if(removeFrameworkGenerators) {
                dynamicDSGenerators = new LinkedHashMap<Object, DynamicDSGenerator>();
            } else {
                LinkedHashMap<Object, DynamicDSGenerator> kept = new LinkedHashMap<Object, DynamicDSGenerator>();
                for(Map.Entry<Object, DynamicDSGenerator> e : dynamicDSGenerators.entrySet()) {
                    if(e.getValue() instanceof FrameworkDynamicDSGenerator) {
                        kept.put(e.getKey(), e.getValue());
                    }
                }
                dynamicDSGenerators = kept;            
            }
        }
    }
    
    /**
     * Pushes the passed in dataSourceID onto the current thread's stack of IDs being looked up.
     * This allows recursion to be detected.
     *
     * @param id dataSourceID for current operation
     */
    public static void pushThreadDynamicId(String id) {
        Stack gettingDynamicStack = gettingDynamicStackContainer.get();
        if (gettingDynamicStack == null) {
            gettingDynamicStack = new Stack();
            gettingDynamicStackContainer.set(gettingDynamicStack);
        }

        gettingDynamicStack.push(id);
    }
    
    /**
     * Is the dataSourceID on the current thread's stack?  Used in recursion detection.
     * 
     * @param id dataSourceId to check for
     * @return True if id is on current thread's stack,  false otherwise.
     */
    public static boolean threadDynamicContainsId(String id) {        
        Stack gettingDynamicStack = gettingDynamicStackContainer.get();
        if (gettingDynamicStack == null || gettingDynamicStack.isEmpty()) return false;
        return gettingDynamicStack.contains(id);        
    }

    /**
     * Removes the top dataSourceID from the current thread stack.
     * 
     * @return The id on top of the current thread stack, or null if the stack is missing or empty.
     */
    public static String popThreadDynamicId() {        
        Stack gettingDynamicStack = gettingDynamicStackContainer.get();
        if (gettingDynamicStack == null || gettingDynamicStack.isEmpty()) return null;
        // Only pushThreadDynamicId adds entries, and it adds Strings, so the cast holds.
        return (String) gettingDynamicStack.pop();        
    }

    /**
     * Removes the current thread's stack of dataSourceIDs, freeing the ThreadLocal memory.
     */
    public static void purgeThreadDynamicId() {
        gettingDynamicStackContainer.remove();
    }

    /**
     * Looks up a DataSource from the registered DynamicDSGenerators, falling back to the
     * default generators.
     *
     * @param id dataSourceID specified in request
     * @return A valid DataSource, or null if the DataSource ID wasn't recognized or is already
     *         being looked up on this thread.
     * @throws Exception if a generator returns a DataSource with a different name
     */
    public static DataSource getDynamicDataSource(String id, DSRequest dsRequest) throws Exception {
        
        // recursion guard: this id is already being looked up on this thread
        if (threadDynamicContainsId(id)) return null;

        DataSource ds = null;
        // The push comes before the try so that the finally pops only what was pushed.
        pushThreadDynamicId(id); 

        try {
    
            // Both registries are read once, so a concurrent removal or clear can't mix old and
            // new state during this lookup.
            LinkedHashMap<Object, DynamicDSGenerator> registry = dynamicDSGenerators;
            // prevent multi-threaded race condition issues...
            Stack<DynamicDSGenerator> defaultsSnapshot = defaultDDSGs;

            DynamicDSGenerator ddsg = null;
            for(Map.Entry<Object, DynamicDSGenerator> entry : registry.entrySet()) {
                Object keyObj = entry.getKey();
                if(keyObj instanceof String) {
                    // A String key matches only as a prefix of id. For example, key "dyn_" matches
                    // "dyn_orders" but not "x_dyn_orders". id is dereferenced here, so it must be
                    // non-null whenever a key is registered.
                    if(id.indexOf((String)keyObj) != 0) continue;
                    ddsg = entry.getValue();
                } else if(keyObj instanceof Pattern) {
                    Pattern p = (Pattern)keyObj;
                    Matcher m = p.matcher(id);
                    // find() accepts a match anywhere in id, so a pattern needs ^ and $ to match
                    // the whole id.
                    if(!m.find()) continue;
                    ddsg = entry.getValue();
                } else {
                    log.warn("In the dynamicDSGenerators list, we found a key of type " +
                            keyObj.getClass().getName() + ". Ignoring");
                    continue;
                }
                // The first match ends the search. If that generator returns null, later
                // registered keys are not tried, and the lookup goes straight to the default
                // stack.
                break;
            }

            if(ddsg != null) {
                ds = ddsg.getDataSource(id, dsRequest);
            }
    
            // The default generators are consulted both when no key matched and when the matched
            // generator returned null.
            if(ds == null) {
                ds = getDataSourceFromStack(id, dsRequest, defaultsSnapshot);
            }
    
            return ds;
        } finally {
            // Remove the dataSourceId from the stack of IDs being processed on thread.
            popThreadDynamicId();
            // This check runs after the pop, so the thread stack stays balanced even when it
            // throws. ds is only non-null here after a lookup returned normally, so the check
            // fires on success only.
            if (ds != null && id != null && !id.equals(ds.getName())) {
                String msg = "A DynamicDSGenerator returned a DataSource named '" + ds.getName() + "' in response to a request for '"
                + DataTools.escapeHTML(id) + "'.  This is a bug in your DynamicDSGenerator.  Abandoning now to avoid unpredictable errors later in the code flow";
                log.warn(msg);
                throw new Exception(msg);
            }
        }
    }

    // helper method for getDynamicDataSource: asks the generators from the top of the stack down
    private static DataSource getDataSourceFromStack(String id, DSRequest dsRequest, Stack<DynamicDSGenerator> stackIn) {
        
        // Pops happen on a copy, so the caller's snapshot and the shared stack stay unchanged. The
        // most recently pushed default is asked first, and the recursion depth is at most the
        // number of defaults.
        Stack<DynamicDSGenerator> stackWork = new Stack<DynamicDSGenerator>();  // don't modify snapshot!
        stackWork.addAll(stackIn);

        DynamicDSGenerator ddsg = null;
        if(!stackWork.isEmpty()) ddsg = stackWork.pop();
        if(ddsg == null) return null;
        
        DataSource ds = ddsg.getDataSource(id, dsRequest);
        if(ds != null) return ds;
        return getDataSourceFromStack(id, dsRequest, stackWork);
    }

    private static DynamicDSGenerator getDynamicDSGenerator(String id) {
        LinkedHashMap<Object, DynamicDSGenerator> registry = dynamicDSGenerators;
        DynamicDSGenerator ddsg = null;
        for(Map.Entry<Object, DynamicDSGenerator> entry : registry.entrySet()) {
            Object keyObj = entry.getKey();
            if(keyObj instanceof String) {
                if(id.indexOf((String)keyObj) != 0) continue;
                ddsg = entry.getValue();
            } else if(keyObj instanceof Pattern) {
                Pattern p = (Pattern)keyObj;
                Matcher m = p.matcher(id);
                if(!m.find()) continue;
                ddsg = entry.getValue();
            } else {
                log.warn("In the dynamicDSGenerators list, we found a key of type " +
                         keyObj.getClass().getName() + ". Ignoring");
                continue;
            }
            break;
        }
        // Unlike getDynamicDataSource, the fallback here is only the top default generator, not
        // the whole stack.
        return ddsg != null ? ddsg : getDefaultDynamicDSGenerator();
    }

    /**
     * Returns true if the ID belongs to a dynamic DataSource that should not be pooled,
     * or that the request is not authorized for.
     * @param id dataSourceID
     * @param poolDynamicDataSources used when the generator doesn't say whether the DataSource is poolable
     * @param request the current request
     */
    static boolean isUnPooledDynamicDS(String id, boolean poolDynamicDataSources, DSRequest request) {
        DynamicDSGenerator ddsg = getDynamicDSGenerator(id);
        if(ddsg == null) return false;
        // A request that isn't authorized is reported as unpooled, so it won't be served from a
        // pool.
        if(!ddsg.isAuthorized(id, request)) return true;
        Boolean poolable = ddsg.isPoolable(id);
        // An explicit isPoolable answer wins. null means the generator has no opinion, and
        // poolDynamicDataSources decides.
        return poolable != null ? !poolable.booleanValue() : !poolDynamicDataSources;
    }
    
    /**
     * If ds is a dynamic DataSource, and not poolable, return true.
     * @param ds the DataSource to check
     * @param poolDynamicDataSources used when the generator doesn't say whether the DataSource is poolable
     */
    static boolean isUnPooledDynamicDS(DataSource ds, boolean poolDynamicDataSources) {
        String id = ds.getID();
        DynamicDSGenerator ddsg = getDynamicDSGenerator(id);
        // This overload has no request, so no authorization check is made.
        if(ddsg == null) return false;
        Boolean poolable = ddsg.isPoolable(id);
        return poolable != null ? !poolable.booleanValue() : !poolDynamicDataSources;
    }
    
    /**
     * Creates a DataSource from a configuration Map
     *
     * @param theConfig  the DataSource configuration
     * @param dsRequest optional DSRequest context
     * @return the created DataSource
     */
    @SuppressWarnings("unchecked")
    public static DataSource fromConfig(Map theConfig, DSRequest dsRequest) throws Exception {
        return BasicDataSource.fromConfig(theConfig, dsRequest);
    }
    
    /**
     * Registers the built-in cache sync strategies, then initializes the DataSource from a
     * configuration Map.
     *
     * @param theConfig  the DataSource configuration
     * @param dsRequest optional DSRequest context
     */
    public final void initialize(Map theConfig, DSRequest dsRequest) throws Exception {
        // The built-in strategies are registered on every initialize call, before init and before
        // the initialized hook.
        registerCacheSyncStrategy("requestValues", new RequestValuesStrategy());
        registerCacheSyncStrategy("requestValuesPlusSequences", new GenericRequestValuesPlusKeysStrategy());
        registerCacheSyncStrategy("responseValues", new ResponseValuesStrategy());
        registerCacheSyncStrategy("refetch", new GenericRefetchStrategy());
        registerCacheSyncStrategy("none", new NoOpStrategy());

        // init comes before initialized(), so the hook sees dsConfig, dsName and fieldList already
        // set.
        init(theConfig, dsRequest);
        initialized();
    }
    
    /**
     * Initializes the DataSource from a configuration Map. Subclasses that override this should
     * call super.init().
     *
     * @param theConfig  the DataSource configuration
     * @param dsRequest optional DSRequest context
     */
    public void init(Map theConfig, DSRequest dsRequest) throws Exception {
        // Each instance gets a distinct id, starting at 0, even when created on several threads at
        // once.
        instanceId = nextInstanceId.getAndIncrement();
        // The config is merged into a new DataTypeMap, so dsConfig has the typed accessors even
        // when theConfig is a plain Map.
        dsConfig = (DataTypeMap) DataTools.mapMerge(theConfig, new DataTypeMap());
        dsName = dsConfig.getString("ID");
        fieldList = new ArrayList();
        if (dsName == null) 
            log.warn("dsConfig with no ID: " + DataTools.prettyPrint(dsConfig)); 

        if (log.isDebugEnabled()) {
            if (config.getBoolean("debug.dataSource.creation", false)) {
                log.debug("Creating instance of DataSource '" + dsName + "' with instanceId " + instanceId);
            }
            // creationCount is a plain HashMap shared by all threads, so updates are made while
            // holding its monitor. Counting only happens while debug logging is on.
            synchronized (creationCount) {
                DataTools.incrementIntInMap(creationCount, dsName);
            }
            totalDataSources++;
        }
    }

    /**
     * Clones a structure of Maps, Collections and scalar objects while 
     * evaluating Velocity expressions within the scalar entries.
     * 
     * @param source thing to be cloned
     * @param operationName operationName passed to the Velocity evaluation
     * @param templateContext Velocity context
     * @return deep clone with evaluated Velocity expressions
     * @throws Exception 
     */
    public Object deepCloneWithVelocityEval(Object source, String operationName, Map templateContext) throws Exception {
        if (source == null) return null;  
        
        if (source instanceof String || source instanceof Number 
                || source instanceof Boolean || source instanceof Character) {
            return doVelocityEval(source, operationName, templateContext);
        } else if (source instanceof Map) {
            // The target has the same class as the source, so a LinkedHashMap, for example, keeps
            // its key order.
            Map target = (Map)Reflection.newInstance(source.getClass());
            for (Iterator i = ((Map)source).keySet().iterator(); i.hasNext(); ) {
                Object key = i.next();
                Object value = ((Map)source).get(key);
                if (shouldSerializeAsJSON(key.toString(), value)) {
                    // The JSON flag is set for one key, covers the evaluation of that value, and
                    // is removed again after each key.
                    templateContext.put(serializeAsJSONAttr, true);
                }
                if (shouldDeferParsing(key.toString(), value)) {
                    // Deferred values are put into the target as the same object, neither cloned
                    // nor evaluated.
                    target.put(key, value);
                } else {
                    target.put(key, deepCloneWithVelocityEval(value, operationName, templateContext));
                }
                templateContext.remove(serializeAsJSONAttr);
            }
            return target;            
        } else if (source instanceof Collection) {
            Collection target = (Collection)Reflection.newInstance(source.getClass());
            for (Iterator i = ((Collection)source).iterator(); i.hasNext(); ) {
                Object value = i.next();
                target.add(deepCloneWithVelocityEval(value, operationName, templateContext));
            }
            return target;
        } else {
            // Try clone(), then a copy constructor; if neither exists, evaluate the object itself.
            Method cloneMethod = null;
            try { cloneMethod = Reflection.findMethod(source, "clone"); } catch (NoSuchMethodException e) {}
            if (cloneMethod != null) {
                // The clone is not a String, so doVelocityEval returns it as it is.
                return doVelocityEval(cloneMethod.invoke(source, null), operationName, templateContext);                    
            } 
                             
            Class[] paramTypes = {source.getClass()};
            Constructor copyConstructor = null; 
            try { copyConstructor = source.getClass().getConstructor(paramTypes); } catch (NoSuchMethodException e) {}
            if (copyConstructor != null) {
                Object[] params = {source};        
                return doVelocityEval(copyConstructor.newInstance(params), operationName, templateContext);
            } 
            
            return doVelocityEval(source, operationName, templateContext);
        }
    }

    /**
     * Clones a structure while replacing config reference tokens, like <tt>$config['foo']</tt>,
     * with the value of the matching global config property.
     *
     * @param source config source
     * @param config DataSource config that supplies the templateConfigToken
     * @return clone with config references replaced
     */
    public Object deepCloneWithSimpleConfigRefReplacement(Object source, DataTypeMap config) throws Exception {
        if (source == null) return null;         
        if (source instanceof String || source instanceof Number || source instanceof Boolean 
                || source instanceof Character) {
            return replaceSimpleConfigRefs(source, config);
        } else if (source instanceof Map) {
            Map target = (Map)Reflection.newInstance(source.getClass());
            for (Iterator i = ((Map)source).keySet().iterator(); i.hasNext(); ) {
                Object key = i.next();
                Object value = ((Map)source).get(key);
                // The token setting itself must stay literal; otherwise its value would be treated
                // as a reference.
                if(!"templateConfigToken".equals(key)) {
                	// the token setting itself is left as is
                	value = deepCloneWithSimpleConfigRefReplacement(value, config);
                }
                target.put(key, value);
            }
            return target;
        } else if (source instanceof Collection) {
            Collection target = (Collection)Reflection.newInstance(source.getClass());
            for (Iterator i = ((Collection)source).iterator(); i.hasNext(); ) {
                Object value = i.next();
                target.add(deepCloneWithSimpleConfigRefReplacement(value, config));
            }
            return target;
        } else {
            // Try clone(), then a copy constructor; if neither exists, return
            // the object we started with.
            Method cloneMethod = null;
            try { cloneMethod = Reflection.findMethod(source, "clone"); } catch (NoSuchMethodException e) {}
            if (cloneMethod != null) {
                return replaceSimpleConfigRefs(cloneMethod.invoke(source, null), config);
            }

            Class[] paramTypes = {source.getClass()};
            Constructor copyConstructor = null; 
            try { copyConstructor = source.getClass().getConstructor(paramTypes); } catch (NoSuchMethodException e) {}
            if (copyConstructor != null) {
                Object[] params = {source};
                return replaceSimpleConfigRefs(copyConstructor.newInstance(params), config);
            }
            
            return source;
        }
    }


    /**
     * Replaces simple config references in a String. A reference is the templateConfigToken
     * (default '$config') followed by a quoted property name in brackets:
     *      <pre>
     *      "something $config['name'] new" => "something value1 new"
     *
     *      "something $config["name"] new" => "something value1 new"
     *      </pre>
     * The value is looked up in the global config; a missing property is replaced by the
     * reference followed by "*NOT FOUND IN CONFIG*". Malformed references are left as they are.
     *
     * @param source Unprocessed config object; anything but a String is returned unchanged
     * @param config DataSource config that supplies the templateConfigToken
     * @return the String with config references replaced
     */
    public Object replaceSimpleConfigRefs(Object source, DataTypeMap config) {
        if (!(source instanceof String)) return source;
        String str = (String) source;
        // The token is cached on the first call from the config passed then, and later calls reuse
        // it even with another config.
        if (templateConfigToken == null) {
            templateConfigToken = config.getString("templateConfigToken", "$config" );
        }

        StringBuffer work = new StringBuffer();
        int ix = 0;
        int foundIx = 0;

        // Invariant: work holds the processed form of str[0, ix), and the search resumes at ix.
        while((foundIx = str.indexOf(templateConfigToken, ix)) != -1) {
        	// copy the snippet up to the start of the match
            work.append(str.substring(ix, foundIx));
            
            int bracketIx = foundIx + templateConfigToken.length();
            if (str.charAt(bracketIx) != '[') {
            	// dot notation is left as is, without a warning
            	if(str.charAt(bracketIx) == '.') {
	            	work.append(templateConfigToken);
	            	// Dot notation such as "$config.foo" is copied unchanged; scanning resumes
	            	// just after the token.
	            	ix = bracketIx;
	            	continue;
            	} else {
                    log.warn("Ignoring invalid config template definition at position " + 
                            String.valueOf(bracketIx) + " of text string '" + str + "' when evaluatiing config for DataSource '" + 
                            config.get("ID") + "':" + " Expected '[' character, found '" +
                            str.charAt(bracketIx) + "'");
                    work.append(templateConfigToken);
                    ix = bracketIx;
                    continue;
            	}
            }

            char quoteChar = str.charAt(bracketIx+1);
            if (quoteChar != '\'' && quoteChar != '"') {
                log.warn("Ignoring invalid config template definition at position " + 
                        String.valueOf(bracketIx+1) + " of text string '" + str + "' when evaluatiing config for DataSource '" + 
                        config.get("ID") + "':" + " Expected ' or \" character, found '" +
                        str.charAt(bracketIx+1) + "'");
                work.append(templateConfigToken);
                ix = bracketIx + 1;
                continue;
            }
            
            // The closing quote must be the same character as the opening one, so $config['a"] has
            // no closing quote.
            int closeQuoteIx = str.indexOf(quoteChar, bracketIx+2);
            if (closeQuoteIx == -1) {
                // no closing quote before the end of the string
                log.warn("Ignoring invalid config template definition at position " + 
                        String.valueOf(bracketIx+1) + " of text string '" + str + "' when evaluatiing config for DataSource '" + 
                        config.get("ID") + "':" + " No closing " + quoteChar + " character found");
                work.append(templateConfigToken);
                ix = bracketIx + 1;
                continue;
            }
            
            if (str.charAt(closeQuoteIx+1) != ']') {
                log.warn("Ignoring invalid config template definition at position " + 
                        String.valueOf(closeQuoteIx+1) + " of text string '" + str + "' when evaluatiing config for DataSource '" + 
                        config.get("ID") + "':" + " Expected ']' character, found '" +
                        str.charAt(closeQuoteIx+1) + "'");
                work.append(templateConfigToken);
                // Resuming at the closing quote copies the rest of the broken reference as plain
                // text on the next round.
                ix = closeQuoteIx;
                continue;
            }

            // a complete reference like $config['name']: substitute the global config value
            String propName = str.substring(bracketIx + 2, closeQuoteIx);

            Object value = Config.getGlobal().get(propName);
            if(value == null) {
            	// The substring runs from the token through ']', so the whole reference is kept,
            	// followed by the marker text.
            	value = str.substring(foundIx, closeQuoteIx + 2) + "*NOT FOUND IN CONFIG*";
            }
            work.append(value);
            // In the example above, ix becomes 17, just past "']", which is the end of the
            // reference.
            ix = closeQuoteIx + 2;
        }
        
        work.append(str.substring(ix));
        return work.toString();
    }

    /**
     * Returns true if a dsConfig value should be serialized as JSON during Velocity evaluation.
     * Returns false by default.
     *
     * @param key  dsConfig key to check
     * @param value dsConfig value of given key
     * @return true/false whether property should be serialized
     */
    public boolean shouldSerializeAsJSON(String key, Object value) {
        return false;
    }

    /**
     * Returns true if a dsConfig value should be copied without Velocity processing.
     * Returns false by default.
     * @param key  dsConfig key to check
     * @param value dsConfig value of given key
     * @return true/false whether Velocity processing is skipped
     */
    public boolean shouldDeferParsing(String key, Object value) {
        return false;
    }

    protected Object doVelocityEval(Object o, String operationName, Map contextMap) throws Exception {
        return doVelocityEval(o, operationName, contextMap, false);
    }

    /**
     * Evaluates a String as a Velocity template; other objects, and Strings without '$' or '#',
     * are returned unchanged. String results are trimmed.
     */
    protected Object doVelocityEval(Object o, String operationName, Map contextMap, boolean escapeStringValues)
            throws Exception {
        if (!(o instanceof String)) return o;
        String str = (String) o;
        // Without '$' or '#' the text can hold no Velocity reference or directive, so the engine
        // call is skipped.
        if (str.indexOf("$") == -1 && str.indexOf("#") == -1) return str;

        Object val = Velocity.evaluate(str, contextMap, operationName, this, false, false, null, escapeStringValues);
        if (val instanceof String) {
            // Only String results are trimmed; other result types are returned as they are.
            return ((String) val).trim();
        }
        return val;
    }

    // hook called at the end of initialize(); does nothing by default
    protected void initialized() throws Exception {}

    public static DataSource fromXML(Element elem) throws Exception {
        return fromXML(elem, null);
    }

    public static DataSource fromXML(Element elem, DSRequest dsRequest) throws Exception {
        ValidationContext vc = new ValidationContext();
        // freeResources runs even when XML conversion or creation throws.
        try {
            vc.setSource("ds");
            return fromConfig((Map) XML.toDSRecords(elem, vc), dsRequest);
        } finally {
            vc.freeResources();
        }
    }

    public static DataSource fromXML(Document doc) throws Exception {
        return fromXML(doc.getDocumentElement());
    }

    public static DataSource fromXML(Document doc, DSRequest dsRequest) throws Exception {
        return fromXML(doc.getDocumentElement(), dsRequest);
    }

    public static DataSource fromXML(String xml) throws Exception {
        return fromXML(new StringReader(xml));
    }

    public static DataSource fromXML(String xml, DSRequest dsRequest) throws Exception {
        return fromXML(new StringReader(xml), dsRequest);
    }

    public static DataSource fromXML(Reader reader) throws Exception {
        return fromXML(reader, null);
    }

    public static DataSource fromXML(Reader reader, DSRequest dsRequest) throws Exception {
        ValidationContext vc = new ValidationContext();
        try {
            vc.setSource("ds");
            return fromConfig((Map) XML.toDSRecords(reader, vc), dsRequest);
        } finally {
            vc.freeResources();
        }
    }

    /**
     * Returns the built-in types, initializing them on first use. A call made while the
     * initialization is running gets an empty map.
     */
    public static Map getBuiltinTypes() {
        if (!builtinTypesInitialized) {
            synchronized (builtinTypesLock) {
                if (!builtinTypesInitialized) {
                    // The lock is reentrant, so only the thread already running
                    // initializeBuiltinTypes can get here with the flag set (other threads wait at
                    // the lock). That nested call gets a fresh empty map instead of recursing into
                    // initialization again.
                    if (builtinTypesInitializing) {
                        return new HashMap<>();
                    }
                    builtinTypesInitializing = true;
                    try {
                        initializeBuiltinTypes();
                        builtinTypesInitialized = true;
                    } finally {
                        // If initializeBuiltinTypes throws, builtinTypesInitialized stays false
                        // and this flag is reset, so the next call tries the whole initialization
                        // again.
                        builtinTypesInitializing = false;
                    }
                }
            }
        }
        return builtinTypes;
    }

    /**
     * Load builtin types from builtinTypes.xml in the framework datasource directories.
     */
    private static void initializeBuiltinTypes() {
        // Dataset paths are switched off while builtin types load and switched back on in the
        // finally block, so an exception cannot leave them disabled.
        DataStructCache.disableDsPaths();
        try {
            builtinTypes = new HashMap();
            List paths = config.getCommaSeparatedList("framework.datasources");
            Map triedPaths = new LinkedHashMap();
            for (Iterator j = paths.iterator(); j.hasNext();) {
                String dsDirPath = ISCFile.canonicalizePath((String)j.next());
                String fileName = null;
                try {
                    fileName = dsDirPath + "/builtinTypes.xml";
                    // Paths are tried in configured order. The first path that yields a non-null
                    // map wins. A path that throws is recorded in triedPaths and the next one is
                    // tried.
                    builtinTypes = (Map)XML.toDSRecords(fileName);
                    if (builtinTypes == null) {
                        continue;
                    }
                } catch (Exception e) {
                    triedPaths.put(fileName, e);
                    continue;
                }
                break;
            }
            // Diagnostics are printed only when no types were loaded. They list every path that
            // threw, in the order it was tried.
            if (builtinTypes.size() == 0) {
                System.out.println("Problem loading builtinTypes.xml");
                for (Iterator i = triedPaths.keySet().iterator(); i.hasNext();) {
                    String path = (String)i.next();
                    Exception e = (Exception)triedPaths.get(path);
                    System.out.println("Exception when loading from " + path + ":\n" + DataTools.getStackTrace(e));
                }
            }
            // Validator definitions are converted in place. A single validator map becomes one
            // Validator, and list entries that are maps are replaced one by one. Entries that are
            // not maps are left unchanged.
            for (Iterator i = builtinTypes.keySet().iterator(); i.hasNext();) {
                String key = (String)i.next();
                Map map = (Map)builtinTypes.get(key);
                Object valObj = map.get("validators");
                if (valObj instanceof List) {
                    List valList = (List)valObj;
                    for (int j = 0; j < valList.size(); j++) {
                        valObj = valList.get(j);
                        if (valObj instanceof Map)
                            valList.set(j, new Validator((Map)valObj));
                    }
                } else if (valObj instanceof Map) {
                    map.put("validators", new Validator((Map)valObj));
                }
            }
        } finally {
            DataStructCache.enableDsPaths();
        }
    }

    public static Map getBuiltinType(String typeID) {
        if (typeID == null)
            return null;
        return (Map)getBuiltinTypes().get(typeID);
    }

    /**
     * Check whether or not the config file for this datasource is newer than when
     * it was loaded.
     *
     * @return true if config file has been updated since the DataSource was loaded.
     */
    public boolean isStale() {
        // -1 means no timestamp was recorded, so the config is never reported stale. An
        // IOException reading the file is treated as stale.
        if (configTimestamp == -1L)
            return false;
        try {
            ISCFile configFile = ISCFile.newInstance(dsConfigFile);
            return configFile.lastModified() != configTimestamp;
        } catch (IOException ex) {
            log.warn("isStale caught exception: " + ex.toString());
            return true;
        }
    }

    public String getID() {
        return getName();
    }

    @Override
    public String getName() {
        return dsName;
    }

    /**
     * Return the name of the table backing this dataSource.
     */
    public String getTableName() {
        return (String)dsConfig.get("tableName");
    }

    /**
     * Convenience method for checking if this dataSource is associated with
     * a particular tenant.
     * @return - if this dataSource is associated with a tenant*/
    public boolean hasTenantId() {
        return getTenantId() != null;
    }

    /**
     * Get the tenant id associated with this dataSource, or null if none is set.
     * @return String
     */
    public String getTenantId() {
        return dsConfig.getString("tenantId");
    }

    /**
     * Return the base name of this dataSource.
     * Generally, the datasource ID will be used as base *unless* datasource uses
     * baseId property to indicate the name of some other datasource which should be used.
     */
    String getBaseName() {
        String baseName = dsConfig.getString("baseId");
        // baseId overrides the datasource name, for example when locating test data.
        return baseName != null  ? baseName : getName();
    }

    /**
     * Return the cache type name used as the container for this datasource
     */
    String getCacheTypeName() {
        String cacheType = dsConfig.getString("cacheType");
        // "datasources" is the default container when cacheType is unset.
        return cacheType != null ? cacheType : "datasources";
    }

    /**
     * Return the relatedTableAlias configured for this dataSource, if any
     */
    public String getRelatedTableAlias() {
        return (String)dsConfig.get("relatedTableAlias");
    }

    /**
     * Whether or not updates/removes should be broadcast to other clients.  False unless
     * broadcastUpdates is set to true in the config.
     */
    public boolean broadcastUpdates() {
        // The value must be a Boolean when present, or the cast throws.
        return dsConfig.get("broadcastUpdates") != null &&
               ((Boolean)dsConfig.get("broadcastUpdates")).booleanValue();
    }

    /**
     * Fetch the filename for this dataSource's config file
     */
    public String getConfigFilename() {
        return dsConfigFile;
    }

    public Map getServerObjectConfig() {
        return (Map)dsConfig.get("serverObject");
    }

    /**
     * Return the dataSource config, evaluated through Velocity if the dataSource had a
     * serverConfig block.
     */
    public DataTypeMap getGlobalServerConfig(DSRequest dsRequest) throws Exception {
		// __hadServerConfig is set only by mergeServerConfig. Without it, the config is returned
		// as is and Velocity is skipped.
		if (!dsConfig.getBoolean("__hadServerConfig", false)) {
			return dsConfig;
		}

        DataTypeMap serverConfig = (DataTypeMap)deepCloneWithVelocityEval(dsConfig,
                                  "serverConfig", Velocity.getStandardContextMap(dsRequest));
		return serverConfig;
    }

    public DataTypeMap mergeServerConfig() throws Exception {

        // No serverConfig specified, so return the base config.
        if (dsConfig.get("serverConfig") == null) {
            return dsConfig;
        }

        // The flag is set on dsConfig before the clone below, so both the base config and the
        // merged copy carry it. getGlobalServerConfig reads it to decide whether Velocity
        // evaluation is needed.
        dsConfig.put("__hadServerConfig", true);

        // Merge the serverConfig into a copy of the base config, serverConfig taking precedence.
        DataTypeMap mergedConfig = (DataTypeMap)DataTools.deepClone(dsConfig);
        DataTypeMap serverConfig = (DataTypeMap)mergedConfig.getMap("serverConfig");
        mergedConfig.remove("serverConfig");

        // Create a map for the serverConfig bindings
        Map serverConfigBindings = createOperationBindingsIndex(serverConfig);
        // Bindings are indexed by operationType and operationId so that serverConfig bindings
        // replace matching base bindings during the merge.
        if (serverConfigBindings != null) {
            // Create a map for the base bindings
            Map dsConfigBindings  = createOperationBindingsIndex(mergedConfig);
            mergedConfig.put("operationBindings", dsConfigBindings);
            // Set the serverConfig bindings as an index
            serverConfig.put("operationBindings", serverConfigBindings);
        }

        // On the merge, the serverConfig takes precedence
        DataTools.deepMerge(serverConfig, mergedConfig, true);

        // Turn the merged binding index back into a list
        if (serverConfigBindings != null) {
            // Only done when serverConfig had bindings. Otherwise operationBindings is still the
            // merged list and is left as it is.
            mergedConfig.put("operationBindings", new ArrayList(((DataTypeMap)mergedConfig.getMap("operationBindings")).values()));
        }

        return mergedConfig;
    }

    public DataTypeMap applyBaseTemplating(DataTypeMap config) throws Exception {
        if (config != null) {
            String allowTemplateRefs = config.getString("allowTemplateReferences");
            if (allowTemplateRefs == null) {
                allowTemplateRefs = getDefaultAllowTemplateRefs();
            }
            // Note: we don't validate the value of allowTemplateReferences to avoid checking it over and over.
            if ("all".equals(allowTemplateRefs)) {
                config = (DataTypeMap)deepCloneWithVelocityEval(config,
                        "templateBaseConfig", Velocity.getStandardContextMap(null));
            } else if ("configOnly".equals(allowTemplateRefs)) {
                config = (DataTypeMap)deepCloneWithSimpleConfigRefReplacement(config, config);
            }
        }
        return config;
    }

    /**
     * Subclasses can override to provide alternative defaults for the allowTemplateReferences setting.
     * @return an allowTemplateReferences setting like "none", "configOnly" or "all"
     */
    protected String getDefaultAllowTemplateRefs() {
        // The default "none" leaves configs untemplated unless a datasource sets
        // allowTemplateReferences.
        return "none";
    }

    protected DataTypeMap createOperationBindingsIndex(DataTypeMap config) {
        List bindings = config.getList("operationBindings");

        if (bindings == null) {
            return null;
        }

        DataTypeMap index = new DataTypeMap();

        for(int ii=0; ii < bindings.size(); ii++) {
            Map binding = (Map)bindings.get(ii);
            // Builds the index key from type and id, e.g. fetch/byName gives "fetch_byName". A
            // binding with no operationId gives "fetch_null". If two bindings share a key, the
            // later one replaces the earlier.
            String key = binding.get("operationType") + "_" + binding.get("operationId");
            index.put(key, binding);
        }
        return index;
    }

    public DataTypeMap getServerConfig(DSRequest dsRequest) throws Exception {

        // Check if we have the _serverConfig on the DSRequest
        if (dsRequest.getAttribute("_serverConfig") != null) {
           return (DataTypeMap)dsRequest.getAttribute("_serverConfig");
        }

        String operationType = dsRequest.getOperationType();
        String operationId = dsRequest.getOperationId();

        DataTypeMap globalServerConfig = getGlobalServerConfig(dsRequest);

        DataTypeMap opBindingServerConfig = getOperationBinding(operationType, operationId, globalServerConfig);

        // If no operationId specified, then no need to compute a "default"
        if (operationId != null) {

            // Get the default binding so we can inherit configuration for this
            // operation.
            DataTypeMap defaultOpBindingServerConfig = getOperationBinding(operationType, null, globalServerConfig);
            // Work with a clone of the specific binding and merge the default binding into it.
            if (opBindingServerConfig != null && defaultOpBindingServerConfig != null) {
                opBindingServerConfig = (DataTypeMap)DataTools.deepClone(opBindingServerConfig);
                // The default binding (the one with no operationId) only fills keys the specific
                // binding lacks, since overwrite is false. The clone on the previous line keeps
                // this merge from writing into nested maps shared with the config.
                opBindingServerConfig = (DataTypeMap)DataTools.deepMerge(defaultOpBindingServerConfig, opBindingServerConfig, false);
            }
        }

        if (opBindingServerConfig != null) {

            if (globalServerConfig != null) {
                // The binding is merged into a clone of the whole global config with overwrite on,
                // so binding values win. For example, a global dropExtraFields of false and a
                // binding value of true give true. The clone keeps this merge from writing into
                // globalServerConfig.
                opBindingServerConfig = (DataTypeMap)DataTools.deepMerge(opBindingServerConfig, DataTools.deepClone(globalServerConfig),
                        true);
            }

            // A serverConfig block inside the binding is merged over everything else and takes
            // precedence.
            if (opBindingServerConfig.containsKey("serverConfig")) {
                DataTools.deepMerge(opBindingServerConfig.get("serverConfig"),
                                    opBindingServerConfig,
                                    true);
            }
            opBindingServerConfig = (DataTypeMap)applyValueSetToTemplate(dsRequest, 0, opBindingServerConfig);
            // Stash the _serverConfig on the DSRequest, so we don't have to do all of the merging for each valueset
            dsRequest.setAttribute("_serverConfig", opBindingServerConfig);
            return opBindingServerConfig;
        } else {
            if (globalServerConfig != null) {
                globalServerConfig = (DataTypeMap)applyValueSetToTemplate(dsRequest, 0, globalServerConfig);
            }
            dsRequest.setAttribute("_serverConfig", globalServerConfig);
            return globalServerConfig;
        }
    }

    /**
     * Process a copy of template through Velocity to apply any template values in the valueSet at index valueSetIndex.
     * @param dsRequest dsRequest
     * @param valueSetIndex 0-based index into the valueSets
     * @param template template object (map, list, string, etc.) to process into a copy
     * @return processed result of evaluating template against Velocity
     * @throws Exception if processing fails
     */
    public Object applyValueSetToTemplate(DSRequest dsRequest, int valueSetIndex, Object template) throws Exception {
        return applyValueSetToTemplate(dsRequest, valueSetIndex, template, null);
    }

    /**
     * Process a copy of template through Velocity to apply any template values in the valueSet at index valueSetIndex.
     * If the value under key should be serialized as JSON, the Velocity context is flagged accordingly.
     *
     * @param dsRequest dsRequest
     * @param valueSetIndex 0-based index into the valueSets
     * @param template template object (map, list, string, etc.) to process into a copy
     * @param key the key of the template in the surrounding map
     * @return processed result of evaluating template against Velocity
     * @throws Exception if processing fails
     */
    public Object applyValueSetToTemplate(DSRequest dsRequest, int valueSetIndex, Object template, String key) throws Exception {
        String opType = dsRequest.getOperationType();
        String opId = dsRequest.getOperationId();

        Map contextMap = Velocity.getStandardContextMap(dsRequest, valueSetIndex);

        // The JSON flag goes into this call's context map only, so it affects just this template.
        if(shouldSerializeAsJSON(key, template)) {
            contextMap.put(serializeAsJSONAttr, Boolean.TRUE);
        }

        return deepCloneWithVelocityEval(template, "serverConfig operationType="+opType+", operationId="+opId,
                              contextMap);
    }

    public String getConfigName() {
        return "";
    }

    public List getOperationBindings() {
        return getOperationBindings(this.dsConfig);
    }

    public static List getOperationBindings(Map dsConfig) {
        return (List)dsConfig.get("operationBindings");
    }

    public String getAutoOperationId(String operationType) {
        return this.getName() + "_" + operationType;
    }

    public DataTypeMap getOperationBinding(DSRequest req) {
        if (req == null) {
            return null;
        }
        return getOperationBinding(req.getOperationType(), req.getOperationId());
    }

    public DataTypeMap getOperationBinding(String operationType) {
        // The auto id, e.g. "orders_fetch" for name "orders" and type "fetch", matches a binding
        // only if that binding declares exactly this operationId. Otherwise the lookup falls back
        // to the binding without an operationId.
        return getOperationBinding(operationType, getAutoOperationId(operationType));
    }

    public DataTypeMap getOperationBinding(String operationType, String operationId) {
        return getOperationBinding(operationType, operationId, null);
    }

    public DataTypeMap getOperationBinding(String operationType, String operationId, Map config) {
        List operationBindings = (config == null) ? getOperationBindings() :
                                                    getOperationBindings(config);

        if (operationBindings == null || operationType == null) {
            return null;
        }

        boolean operationIdIsAuto = (operationId != null)
            && operationId.equals(getAutoOperationId(operationType));

        DataTypeMap operationBinding;
        DataTypeMap autoOperationBinding  = null;
        for(Iterator i=operationBindings.iterator(); i.hasNext(); ) {
            // Each binding is wrapped in a new DataTypeMap, so the caller receives the wrapper
            // rather than the list element itself.
            operationBinding = new DataTypeMap((Map)i.next());

            String bindingOperationType = operationBinding.getString("operationType");
            if (bindingOperationType == null) {
                log.error("Skipping invalid operation binding on datasource '"+getID()+"' - (missing operationType): " +
                        DataTools.prettyPrint(operationBinding));
                continue;
            }

            // The first binding whose operationId matches is returned at once. Among bindings with
            // no operationId, the last one seen is kept as the fallback. A null operationId can
            // only match such id-less bindings.
            if (operationType.equals(bindingOperationType)) {
                String bindingOperationId = (String)operationBinding.get("operationId");
                if (operationId != null && operationId.equals(bindingOperationId)) {
                    // If we find a specific one, then use it.  Otherwise, keep looking for
                    // an "auto" operationBinding.
                    return operationBinding;
                } else if (bindingOperationId == null) {
                    autoOperationBinding = operationBinding;
                }
            }
        }

        if (autoOperationBinding != null) {
            return autoOperationBinding;
        } else {
            return null;
        }
    }

    private boolean transformRequestScriptExists(DSRequest dsRequest) {
        Map op = getOperationBinding(dsRequest);
        return (dsConfig.get("transformRequestScript") != null) ||
                (op != null && op.get("transformRequestScript") != null);
    }

    private boolean transformResponseScriptExists(DSRequest dsRequest) {
        Map op = getOperationBinding(dsRequest);
        return (dsConfig.get("transformResponseScript") != null) ||
                (op != null && op.get("transformResponseScript") != null);
    }

    public Object getTransformRequestScript(DSRequest dsRequest,
                                             boolean getOpBindingScript) throws Exception {

        // Binding-level lookup does not fall back to the datasource-level script. It returns null
        // when the binding lacks one.
        if (getOpBindingScript) {
            Map opBinding = getOperationBinding(dsRequest);
            if (opBinding != null && opBinding.containsKey("transformRequestScript")) {
                return opBinding.get("transformRequestScript");
            } else {
                return null;
            }
        } else {
            return dsConfig.get("transformRequestScript");
        }
    }

    public Object getTransformResponseScript(DSRequest dsRequest,
                                             boolean getOpBindingScript) throws Exception {
        if (getOpBindingScript) {
            DataTypeMap opBinding = getOperationBinding(dsRequest);
            if (opBinding != null && opBinding.containsKey("transformResponseScript")) {
                return opBinding.get("transformResponseScript");
            } else {
                return null;
            }
        } else {
            return dsConfig.get("transformResponseScript");
        }
    }

    public boolean dropExtraFieldsDefined() {
        return (dsConfig.get("dropExtraFields") != null);
    }

    public boolean dropExtraFields() {
        // An unset value means true. dropExtraFieldsDefined tells an unset value apart from an
        // explicit one. A non-Boolean value fails the cast.
        Boolean dropExtraFields = (Boolean)dsConfig.get("dropExtraFields");
        return (dropExtraFields == null || dropExtraFields.booleanValue());
    }

    public String getTestFileName() throws Exception {
	// dbImportFileName takes precedence over testFileName.
	String testFileName = (String)dsConfig.get("dbImportFileName");
	if (testFileName == null) {
		testFileName = (String)dsConfig.get("testFileName");
	}
        return canonicalizeTestFileName(testFileName);
    }
    
    public boolean shouldAllowFieldFileRefs() {
        return dsConfig.getBoolean("allowFieldFileRefs", false);
    }

   /**
    * Resolve the path of the testData file for this dataSource.  If
    * the filename contains a / (and relative test paths are not
    * allowed, or it starts with /), then we'll look in the webRoot
    * for it, otherwise in the datasource-specific directory.
    * Null is OK; gives the base dataSource name followed by ".data".<p>
    *
    * For a datasource that declares a sourceDataSource, the file is
    * looked up through the source datasource instead.
    */
    protected String canonicalizeTestFileName(String testFileName) throws Exception {

		boolean relativeOK = dsConfig.getBoolean("relativeTestPaths", false);
        String baseDSName = getBaseName();	// handles baseId
		String cacheTypeName = getCacheTypeName();
		String testFilePath;

		if (testFileName == null) {
			testFileName = baseDSName + ".data";
		}
		testFilePath = testFileName;

		// A name without "/" resolves under the datasource's test_data directory. With
		// relativeTestPaths on, a name with "/" that does not start with "/" resolves there too.
		// Any other name is appended to webRoot. For example, "orders" becomes
		// <instanceDir>/test_data/orders, and then .xml, .csv and .js are tried in that order.
		if (testFilePath.indexOf("/") == -1 || (relativeOK && !testFilePath.startsWith("/"))) {
			String sourceDataSourceID = getSourceDataSourceID();
			if (sourceDataSourceID == null) {
				testFilePath = DataStructCache.getInstanceDir(baseDSName,
													cacheTypeName,"ds") + "/test_data/" + testFileName;
			} else {
				DataSource sourceDataSource =
					DataSourceManager.getDataSource(sourceDataSourceID, null);
				if (sourceDataSource != null) {
					String testDataFileSourceName =
						sourceDataSource.getConfig().getString("testDataFileSource");
					if (testDataFileSourceName == null) {
						testDataFileSourceName = sourceDataSourceID + "_testData";
					}
					DataSource testDataFileSource =
						DataSourceManager.getDataSource(testDataFileSourceName, null);
                    String extension = ".xml";
					if (testDataFileSource != null) {
						testFilePath = "ds://" + testDataFileSourceName + "/" + testFileName;
						testFilePath = tryExtension(testFilePath, extension);
						if (testFilePath != null) {
							return testFilePath;
						}
					}
					// ".xml" is already appended here, so tryExtension leaves this name unchanged.
					// On the sourceDataSource path, a miss returns null without trying .csv or
					// .js.
					testFilePath = "ds://"+sourceDataSourceID+"/test_data/"+testFileName+".xml";
					testFilePath = tryExtension(testFilePath, extension);
					if (testFilePath != null) {
						return testFilePath;
					}
				}
				// An unknown sourceDataSource also ends here, giving no test file.
				return null;
			}
		} else {
			testFilePath = Config.getGlobal().get("webRoot") + testFileName;
		}

		String finalPath = tryExtension(testFilePath, ".xml");
		if (finalPath == null) {
			finalPath = tryExtension(testFilePath, ".csv");
		}
		if (finalPath == null) {
			finalPath = tryExtension(testFilePath, ".js");
		}
		if (finalPath == null) {
			log.info("No test data file for datasource '"+getName()+"'.  " +
					"Tried "+testFilePath+" with extensions .xml, .csv and .js");
		}
		return finalPath;
	}

	private String tryExtension(String baseName, String extension) throws Exception {
		// The extension is appended only when it is missing, so "orders.xml" stays as it is and
		// "orders" becomes "orders.xml".
		String fullName = baseName.endsWith(extension) ? baseName : baseName + extension;
		log.debug("Look for test file at path " + fullName);
		ISCFile iscFile = ISCFile.newInstance(fullName);
		if (iscFile.exists()) {
			return iscFile.getCanonicalPath();
		}
		return null;
	}

    /**
     * Does the simple type typeId inherit from the built-in type parentTypeId? 
     * Said another way, does this type define the characteristics of a 
     * parentTypeId?
     */
    public static boolean simpleTypeInheritsFromBuiltInType(String typeId, String parentTypeId) {
        if (typeId == null) return false;
        // parentTypeId must be non-null. A null typeId is simply false. The loop walks the
        // inheritsFrom chain of builtin types only.
        if (parentTypeId.equals(typeId)) return true;
        Map typeDef = getBuiltinType(typeId);
        while (typeDef != null) {
            typeId = (String)typeDef.get("inheritsFrom");
            if (parentTypeId.equals(typeId)) return true;
            typeDef = getBuiltinType(typeId);
        }
        return false;
    }


    protected Map getSimpleTypeDef(String typeId) {
        Map typeDef = getBuiltinType(typeId);
        // A builtin type takes precedence over a local type with the same name.
        if (typeDef != null) return typeDef; // a built-in type

        // a locally declared type counts as a simple type only if it has
        // no "fields", since then it'd be a complexType.
        typeDef = getLocalType(typeId);
        if (typeDef != null && typeDef.get("fields") == null)
            return typeDef;
        return null;
    }

    public String getSimpleBaseType(String typeId) {
        Map typeDef = getSimpleTypeDef(typeId);
        while (typeDef != null) {
            String parentTypeId = (String)typeDef.get("inheritsFrom");
            // Returns the root of the inheritsFrom chain. For example, if A inherits from B and B
            // has no inheritsFrom, the result is B. A missing parent stops at the last type found.
            // A typeId that is not a simple type gives null.
            if (parentTypeId == null) return typeId;
            Map parentTypeDef = getSimpleTypeDef(parentTypeId);
            if (parentTypeDef == null) {
                log.warn("type: " + typeId + " declares inheritsFrom: " + parentTypeId 
                    + " but parentTypeId could not be found");
                return typeId;
            }
            typeId = parentTypeId;
            typeDef = parentTypeDef;
        }
        return null;
    }

    public boolean simpleTypeInheritsFrom(String typeId, String parentTypeId) {
        if (typeId == null) return false;
        if (parentTypeId.equals(typeId)) return true;

        count++;
        long start = System.nanoTime();

        Map typeDef = getSimpleTypeDef(typeId);

        nanosecs += System.nanoTime() - start;
        
        while (typeDef != null) {
            typeId = (String)typeDef.get("inheritsFrom");
            if (parentTypeId.equals(typeId)) return true;
            typeDef = getSimpleTypeDef(typeId);
        }
        failCount++;
        return false;
    }

    /**
     * Fetch a type declared in the "types" section of this DataSource's config,
     * falling back to the super DataSource.
     */
    protected Map getLocalType(String typeID) {
        return getLocalType(typeID, null);
    }

    protected Map getLocalType(String typeID, ValidationContext context) {
        if (typeID == null)
            return null;
        Map types = (Map)dsConfig.get("types");
        // A local type is looked up first in this config's types, then up the super chain.
        if (types != null && types.get(typeID) != null)
            return (Map)types.get(typeID);
        DataSource superDataSource = getSuper(context);
        if (superDataSource != null)
            return superDataSource.getLocalType(typeID, context);
        return null;
    }

    public List<String> getFieldNames() {
        return new ArrayList(_getFieldNames());
    }

    public List<String> _getFieldNames() {
        return getFieldNames(true);
    }

    /**
     * Return the fieldNames associated with this dataSource.  If dropIgnored
     * is true, the ignored fields are not included.  If dropIgnored is false,
     * the full fieldList is returned.  Hence, the returned list should not
     * be modified.
     *
     */
    public List<String> getFieldNames(boolean dropIgnored) {
        // The live fieldList is returned, not a copy. getFieldNames() returns a copy instead.
        if (!dropIgnored)
            return fieldList;
        
        // The cache is built once from fieldList on first use, so later changes to fieldList are
        // not reflected. getField must return a field for every listed name.
        if (fieldNames == null) {
            fieldNames = new ArrayList(fieldList);
            for(Iterator<String> i=fieldNames.iterator(); i.hasNext(); ) {
                DSField field = getField(i.next());
                if (field.ignore())
                    i.remove();
            }
        }
        return fieldNames;
    }

    public List<String> getDirectFields() {
        if (directFields == null) {
            directFields = new ArrayList(fieldList);
            for(Iterator<String> i=directFields.iterator(); i.hasNext(); ) {
                DSField field = getField(i.next());
                // Direct fields exclude ignored fields, included fields, summary-function fields,
                // and fields with customSQL or customSelectExpression.
                if (field.ignore() || field.getIncludeFrom() != null || 
                    field.getProperty("includeSummaryFunction") != null ||
                    field.getProperty("customSQL") != null || 
                    field.getProperty("customSelectExpression") != null) 
                    i.remove();
            }
        }
        return directFields;
    }

    public List<String> getNonIncludedFields() {
        if (nonIncludedFields == null) {
            nonIncludedFields = new ArrayList(fieldList);
            for(Iterator<String> i=nonIncludedFields.iterator(); i.hasNext(); ) {
                DSField field = getField(i.next());
                if (field.ignore() || field.getIncludeFrom() != null) 
                    i.remove();
            }
        }
        return nonIncludedFields;
    }

    public List<DSField> getFields() {
        return getFields(true);
    }

    /**
     * Return the DSField objects associated with this dataSource.  If dropIgnored
     * is true, the ignored fields are not included.  If dropIgnored is false,
     * all fields of the fieldList are returned.
     *
     */
    public List<DSField> getFields(boolean dropIgnored) {
        List<String> fieldNames = getFieldNames(dropIgnored);

        if (fieldNames == null)
            return null;
        
        List<DSField> fields = new ArrayList();
        for(String fieldName : fieldNames) {
            fields.add(getField(fieldName));
        }

        return fields;
    }

    /**
     * For update, remove, etc, trim all but PK from criteria.
     *
     * @param request DSRequest
     */
    protected void trimCriteria (DSRequest request) {
        String opType = request.getOperationType();
        // Only remove, update and replace requests are trimmed. The trimmed flag ensures each
        // request is trimmed at most once.
        if ((isRemove(opType) || isUpdate(opType) || "replace".equals(opType)) && !request.isCriteriaTrimmed()) {

            // Only trim criteria to primary keys when multi-update is not allowed
            if (!request.getAllowMultiUpdate()) {
                            
                Map criteria = request.getCriteria();

                List pkList = getPrimaryKeys();

                if (request.getIsAdvancedCriteria()) {
                    criteria = _trimCriteria(criteria, pkList);
                    // If no primary-key condition is left, the request's criteria become null.
                    if (criteria != null) {
                        criteria.put("_constructor", "AdvancedCriteria");
                    }
                    request.setCriteria(criteria);
                } else {
                    // Simple criteria keep only primary-key entries. For example, {id:5, name:"x"}
                    // with key [id] becomes {id:5}.
                    Map newCriteria = new HashMap();
                    for(Iterator i = criteria.keySet().iterator(); i.hasNext();) {
                        String key = (String)i.next();
                        if (pkList.contains(key)) {
                            newCriteria.put(key, criteria.get(key));
                        }
                    }
                    request.setCriteria(newCriteria);
                }
            } else {
                Map criteria = request.getCriteria();
                // With multi-update allowed, only conditions on included fields are removed, and
                // they are removed from the request's own criteria map.
                for(Iterator i=criteria.keySet().iterator(); i.hasNext();) {
                    String fieldName = (String)i.next();
                    DSField field = getField(fieldName);
                    // don't allow update to includes
                    if (field != null && field.get("includeFrom") != null) {
                        i.remove();
                    }
                }
            }
            request.setCriteriaTrimmed(true);
        }
    }

    private Map _trimCriteria(Map criteria, List pkList) {
        if (criteria == null) return null;
        // A null key list leaves the criteria unchanged.
        if (pkList == null) return criteria;

        // A compound node keeps its place even if every sub-criterion is dropped. Its sub-list is
        // rebuilt recursively. A leaf survives only if its fieldName is a primary key, and a node
        // of any other shape is dropped. For example, an "and" over id and name with key [id]
        // keeps only the id clause.
        if (criteria.containsKey("criteria")) {
            List newCrit = new ArrayList();
            for (Iterator i = ((List)criteria.get("criteria")).iterator(); i.hasNext();) {
                Object c = (Object)i.next();
                c = _trimCriteria((Map)c, pkList);
                if (c != null) {
                    newCrit.add(c);
                }
            }
            criteria.put("criteria", newCrit);
            return criteria;
        } else if (criteria.containsKey("fieldName")) {
            String fieldName = (String)criteria.get("fieldName");
            return (pkList.contains(fieldName)) ? criteria : null;
        }
        return null;
    }

    public List<String> getPrimaryKeys() {
        return new ArrayList<String>();
    }

    public String getPrimaryKey() {
        List pks = getPrimaryKeys();
        String pk = null;
        // This returns null when there are no keys or the first key is null. Otherwise only the
        // first key is returned, converted with toString.
        if (pks != null && pks.size() != 0 && pks.get(0) != null)
            pk = pks.get(0).toString();
        return pk;
    }

    /**
     * Returns our configuration object.
     *
     * @return the DataSource config map
     */
    public DataTypeMap<String, Object> getConfig() {
        return dsConfig;
    }

    /** 
     * Get the version of this DataSource from the config attribute "dataSourceVersion".
     * The version must be set to an integer.
     *
     * @return the version
     */
    public int getVersion() {
        // An absent attribute throws NullPointerException, and a value that is not an integer
        // throws NumberFormatException.
        return Integer.valueOf(dsConfig.get("dataSourceVersion").toString()).intValue();
    }

    /**
     * Get the sourceDataSourceID, if the attribute is set.
     *
     * @return sourceDataSourceID
     */
    public String getSourceDataSourceID() {
        return dsConfig.getString("sourceDataSourceID");
    }

    /**
     * Returns the raw type of the passed DataSource, without any defaulting
     * (eg "hibernate").
     *
     * @param dsConfig DataSource config to get the type of
     * @return the type
     */
    public static String getType(Map<String, Object> dsConfig) {
        // Keys are tried in a fixed order and the first one set wins. For example, {constructor:
        // "DataSource", recordXPath: "/a"} yields "xml". A value that is not a String throws
        // ClassCastException.
        Object type;
        type = dsConfig.get("serverType");
        if (type == null)
            type = dsConfig.get("type");
        if (type == null)
            type = dsConfig.get("dataSourceType");
        // An explicit constructor counts as a type unless it is the plain "DataSource".
        if (type == null && dsConfig.get("constructor") != null && !"DataSource".equals(dsConfig.get("constructor")))
            type = dsConfig.get("constructor");
        if (type == null && dsConfig.get("__autoConstruct") != null && 
            "MockDataSource".equals(dsConfig.get("__autoConstruct")))
            type = "mock";
        if (type == null && dsConfig.get("serviceNamespace") != null)
            type = "webService";
        if (type == null) 
            type = dsConfig.get("dataFormat");
        if (type == null && dsConfig.get("recordXPath") != null)
            type = "xml";
        return (String)type;
    }

    /**
     * Returns the type of the DataSource, defaulting to "generic" if none is set.
     *
     * @return the type
     */
    public String getType() {
        String type = getType(dsConfig);
        if (type == null)
            type = "generic";
        return type;
    }

    public boolean getUseStrictJSON () {
        Object useStrictJSON = dsConfig.get("useStrictJSON");
        // An absent value means false. A value that is not a Boolean throws ClassCastException.
        return useStrictJSON == null ? false : (Boolean)useStrictJSON;
    }

    /**
     * Tests whether this DataSource inherits from the named DataSource.  This implementation
     * always returns false.
     *
     * @param dsName DS to compare with
     * @return true if we inherit it.
     */
    public boolean inheritsFrom(String dsName) {
        return false;
    }

    /**
     * Retrieves the map of fields for the DataSource, just as specified in the config.
     */
    public Map getRawFields() {
        return (Map)dsConfig.get("fields");
    }


    /**
     * Creates dsConfigAnnotated as a copy of originalConfig, copying nested Maps and Lists
     * one level deep so that security annotations can be applied without changing the
     * original config.
     */
    public void _cloneConfigForSecurityAnnotations() throws Exception {
        dsConfigAnnotated = new DataTypeMap();

        for(Iterator keys=originalConfig.keySet().iterator(); keys.hasNext();){
           String key = (String)keys.next();
           Object value = originalConfig.get(key);
           if (value instanceof Map) {
               // Each nested Map or List is rebuilt through its own class, which therefore needs
               // an accessible no-argument constructor. Only one level is copied: objects below
               // that level are still shared with originalConfig, so changes to them show in both.
               Map work = (Map)  value.getClass().newInstance();
               work.putAll((Map)value);
               value = work;
           } else if (value instanceof List) {
               List work = (List)  value.getClass().newInstance();
               work.addAll((List)value);
               value = work;
           }
           dsConfigAnnotated.put(key, value);
        }
    }

    /**
     * Provides access to an annotated clone of the config map.  This will return null
     * until _cloneConfigForSecurityAnnotations is called to create it.
     */
    public Map<String, Object> getAnnotatedConfig() {
        return dsConfigAnnotated;
    }

    public void clearAnnotatedConfig () { dsConfigAnnotated = null; }


    /**  
     * Given a field name, return the field object, if any.  This implementation
     * always returns null.
     */
    public DSField getField(String fieldName){ return null; }

    /**
     * Get the title for the given field name.
     *
     * @param fieldName name of the field to get the title for
     * @return field title, or null if there is no such field
     */
    public String getFieldTitle(String fieldName) {
        DSField field = getField(fieldName);
        if (field == null) return null;
        return field.getTitle();
    }

    /** 
     * Returns all field's value maps.
     *
     * @return merge of value maps from all fields
     */
    public Map getValueMaps () {
        return getValueMaps(_getFieldNames());
    }

    /**
     * Get all field's value map from the DataSoure.
     * @param fieldNames list of field names
     * @return merge of value maps from given fields
     */
    public Map getValueMaps(List fieldNames) {
        Map valueMaps = new HashMap();
        if (fieldNames == null || fieldNames.size() == 0) return valueMaps;

        String fieldName;
        Map field;
        for (Iterator names = fieldNames.iterator(); names.hasNext();) {
            fieldName = (String)names.next();
            field = getField(fieldName);
            if (field == null) continue;
            Object valueMap = field.get("valueMap");
            // Only valueMaps given as a Map are collected. Fields that getField cannot resolve are
            // skipped.
            if (valueMap != null && valueMap instanceof Map)
                valueMaps.put(fieldName, valueMap);
        }
        return valueMaps;
    }


    /**
     * Returns the DataSource's recordXPath setting, if any.
     *
     * @return the recordXPath
     */
    public String getRecordXPath() {
        return (String)dsConfig.get("recordXPath");
    }

    /**
     * Tests whether the given struct is an AdvancedCriteria
     * as opposed to a simple map of field names to values.
     * 
     * @param criteria Criteria to check
     * @return true if it is an AdvancedCriteria
     */
    public boolean isAdvancedCriteria(Map criteria) {
        return AdvancedCriteria.isAdvancedCriteria(criteria, this);
    }
    
    /**
     * Normalizes an incoming AdvancedCriteria object.  Converts any operators that take
     * multiple values to individual sub-criteria which each take a single value, or to
     * an "inSet" criterion where that is possible.
     * 
     * @param criteria The criteria object to normalize
     */
    public Map normalizeAdvancedCriteria(Map criteria) throws Exception {
        return normalizeAdvancedCriteria(criteria, false);
    }

    /**
     * Normalizes an incoming AdvancedCriteria object.  Converts any operators that take
     * multiple values to individual sub-criteria which each take a single value, or to
     * an "inSet" criterion where that is possible.
     * 
     * @param criteria The criteria object to normalize
     * @param force        if true, normalize even if the criteria has been normalized already
     */
    public Map normalizeAdvancedCriteria(Map criteria, boolean force) throws Exception {
        return normalizeAdvancedCriteria(criteria, force, false);
    }

    /**
     * Normalizes an incoming AdvancedCriteria object.  Converts any operators that take
     * multiple values to individual sub-criteria which each take a single value, or to
     * an "inSet" criterion where that is possible.
     * 
     * @param criteria      The criteria object to normalize
     * @param force         if true, normalize even if the criteria has been normalized already
     * @param subLevel       is this sublevel (within criteria array)?
     */
    public Map normalizeAdvancedCriteria(Map criteria, boolean force, boolean subLevel) 
        throws Exception {
        if (criteria == null) return criteria;
        // The normalized flag lets criteria that are already normalized pass through unchanged.
        // Nested criteria are always rebuilt, because the recursion below passes force as true.
        if (Boolean.TRUE.equals(criteria.get(DSRequest.getNormalizedFlagKey())) && !force) 
            return criteria;
        // At the top level, simple criteria are returned unchanged. At a sublevel every map is
        // treated as an AdvancedCriteria criterion.
        if (!subLevel && !isAdvancedCriteria(criteria)) return criteria;
        String[] canNormalizeArray = { "equals", "iEquals",
                                       "notEqual", "iNotEqual",
                                       "startsWith", "iStartsWith",
                                       "notStartsWith", "iNotStartsWith",
                                       "endsWith", "iEndsWith",
                                       "notEndsWith", "iNotEndsWith",
                                       "contains", "iContains",
                                       "notContains", "iNotContains",
                                       "equalsField", "notEqualField", "containsField",
                                       "startsWithField", "endsWithField" };
    
        List canNormalize = Arrays.asList(canNormalizeArray);
        
        String[] negatedArray = { "notEqual", "iNotEqual",
                                  "notStartsWith", "iNotStartsWith",
                                  "notEndsWith", "iNotEndsWith",
                                  "notContains", "iNotContains",
                                  "notEqualField" };
        List negated = Arrays.asList(negatedArray);
        
        Map norm = new HashMap();
        // Every map built by this method carries the normalized flag. Maps returned early are the
        // caller's own objects, returned unchanged.
        norm.put(DSRequest.getNormalizedFlagKey(), true);

        // Only the top-level result gets _constructor and strictSQLFiltering.
        if (!subLevel) {
            norm.put("_constructor", "AdvancedCriteria");
            // carry over the strictSQLFiltering flag from the top level
            if (criteria.get("strictSQLFiltering") != null) {
                norm.put("strictSQLFiltering", criteria.get("strictSQLFiltering"));
            }
        }
        if (criteria.containsKey("criteria")) {
            String operator = (String)criteria.get("operator");
            if (operator == null) operator = "and";
            norm.put("operator", operator);
            List normSubCrit = new ArrayList();
            // makeListIfSingle lets a lone Map under "criteria" be treated as a one-element list.
            // Any entry that is not a Map throws.
            for(Iterator i=DataTools.makeListIfSingle(criteria.get("criteria")).iterator(); i.hasNext();) {
                Object subObj = i.next();
                if (!(subObj instanceof Map))
                    throw new Exception("Invalid AdvancedCriteria structure - expected a Map");
                normSubCrit.add(normalizeAdvancedCriteria((Map)subObj, true, true));
            }
            norm.put("criteria", normSubCrit);
            return norm;
        }

        String operator = (String)criteria.get("operator");
        // A criterion with no operator becomes "equals" with value true when value is also absent.
        // This writes into the caller's map, not just into the result.
        if (operator==null) {
            operator = "equals";
            criteria.put("operator", operator);
            if (criteria.get("value")==null)
                criteria.put("value", true);
        }

        if (canNormalize.contains(operator)) {
            if (criteria.get("value") instanceof List) {
                boolean resolved = false;
                // a list of values for equals / iEquals on a text or number field becomes "inSet",
                // unless simplifyCriteriaListsToOrClause is set
                if (operator.equals("equals") || operator.equals("iEquals")) {
                    DSField field = getField((String)criteria.get("fieldName"));
                    if (field != null) {
                        String baseType = getSimpleBaseType(field.getType());
                        boolean isValidType = "text".equals(baseType) || "integer".equals(baseType) || "float".equals(baseType);
                        // A setting on this DataSource wins over the global
                        // sql.simplifyCriteriaListsToOrClause, which defaults to false.
                        Boolean useOr = getConfig().getBoolean("simplifyCriteriaListsToOrClause");
                        if (useOr == null) {
                            useOr = Config.getGlobal().getBoolean("sql.simplifyCriteriaListsToOrClause", false);
                        }
                        // Only text, integer and float base types become "inSet". For example,
                        // equals on an integer field with [1, 2, 3] becomes inSet [1, 2, 3]. Any
                        // other type, or an unknown field, falls through to the split below.
                        if (isValidType && !useOr) {
                            norm.put("operator", "inSet");
                            norm.put("fieldName", criteria.get("fieldName"));
                            norm.put("value", criteria.get("value"));
                            resolved = true;
                        }
                    }
                }
                // In both rebuilt forms only fieldName, operator and value are carried over; any
                // other keys of the original criterion are dropped.
                if (!resolved) {
                    Iterator values = ((List) criteria.get("value")).iterator();
                    if (values.hasNext()) {
                        List normSubCrit = new ArrayList();
                        // Negated operators are joined with "and" and the others with "or". For
                        // example, notEqual on x with [1, 2] becomes x != 1 and x != 2, while
                        // contains on x with ["a", "b"] becomes contains "a" or contains "b".
                        norm.put("operator", negated.contains(operator)?"and":"or");
                        while (values.hasNext()) {
                            Map normSubCriterion = new HashMap();
                            normSubCriterion.put("fieldName", criteria.get("fieldName"));
                            normSubCriterion.put("operator", operator);
                            normSubCriterion.put("value", values.next());
                            normSubCrit.add(normSubCriterion);
                        }
                        norm.put("criteria", normSubCrit);
                    } else {
                        // An empty value list becomes a single criterion with a null value.
                        norm.put("operator", operator);
                        norm.put("fieldName", criteria.get("fieldName"));
                        norm.put("value", null);
                    }
                }
            } else {
                // A value that is not a List is copied as given, along with every other key of the
                // criterion.
                norm.putAll(criteria); // no value to duplicate
            }
        } else {
            norm.putAll(criteria);    // e.g. "isNull" operator
        }
        return norm;
    }
    
    /** 
     * Should we allow advanced criteria in this DataSource (ie, AdvancedCriteria and OR combinations in
     * criteria).
     *
     * @return true if we allow
     */
    public boolean allowAdvancedCriteria() {
        Object obj = dsConfig.get("allowAdvancedCriteria");
        // A value in the config wins; when none is set, the default comes from
        // getDefaultAllowAdvancedCriteria, which subclasses may override.
        return DataTools.asBoolean(obj, getDefaultAllowAdvancedCriteria());
    }
    protected boolean getDefaultAllowAdvancedCriteria() {
        return true;
    }

    /** 
     * Should we allow aggregation in this DataSource.
     *
     * @return true if we allow
     */
    public boolean allowAggregation() {
        Object obj = dsConfig.get("allowAggregation");
        return DataTools.asBoolean(obj, getDefaultAllowAggregation());
    }
    protected boolean getDefaultAllowAggregation() {
        return true;
    }

    /**
     * Extracts the field names from an incoming AdvancedCriteria object.
     * 
     * @param advancedCriteria The criteria object to get field names from
     */
    public static List extractFieldNamesFromAdvancedCriteria(Map advancedCriteria) {
        return extractFieldNamesFromAdvancedCriteria(advancedCriteria, false);
    }

    /**
     * Extracts the field names from an incoming AdvancedCriteria object.
     * <p>
     * If includeOtherFields is set, the values of criteria using field comparison
     * operators (like 'equalsField') are also included, as they name other fields.
     * </p>
     *
     * @param advancedCriteria The criteria object to get field names from
     */
    public static List extractFieldNamesFromAdvancedCriteria(Map advancedCriteria, 
                                                    boolean includeOtherFields) {
        // Broadly speaking, we iterate over the advancedCriteria object, looking for 
        // 'fieldName' key-value pairs, recursing into key-value pairs with 'criteria'
        // keys until we find leaf key-value pairs
        List fieldNames = new ArrayList();
        List criteria = (List) advancedCriteria.get("criteria");

        // A criterion without a 'criteria' list is treated as a single criterion
        if (criteria == null) {
            criteria = new ArrayList();
            criteria.add(advancedCriteria);
        }
        return extractFieldNamesRecursively(criteria, fieldNames, includeOtherFields);
    }

    // Recurses down the advancedCriteria structure, extracting a list of the field names
    public static List extractFieldNamesRecursively(List criteria, List fieldNames, boolean includeOtherFields) {

        for (Iterator i = criteria.iterator(); i.hasNext();) {
            Map criterion = (Map) i.next();

            if (criterion.containsKey("criteria")) {
                extractFieldNamesRecursively((List) criterion.get("criteria"), fieldNames, includeOtherFields);
            } else if (criterion.containsKey("fieldName")) {
                String fieldName = (String) criterion.get("fieldName");
                // Names keep the order of first appearance and are never repeated, even across
                // nested levels.
                if (!fieldNames.contains(fieldName)) {
                    fieldNames.add(fieldName);
                }

                if (includeOtherFields) {
                    String operator = (String) criterion.get("operator");
                    // for field comparison operators the value is the name of another field
                    if (AdvancedCriteria.isFieldComparisonOperator(operator)) {
                        // For field comparison operators the value names the other field. A null
                        // value adds nothing.
                        fieldName = (String) criterion.get("value");
                        if (fieldName != null && !fieldNames.contains(fieldName)) {
                            fieldNames.add(fieldName);
                        }
                    }
                }
            }
        }

        return fieldNames;
    }

    /**
     * Extract the values for each field from an AdvancedCriteria to a Map.
     * 
     * @param advancedCriteria The incoming AdvancedCriteria
     * @return A Map of field names to values for each field in the criteria
     */
    public Map extractValuesFromAdvancedCriteria(Map advancedCriteria) {
        Map values = new HashMap();
        List criteria = (List)advancedCriteria.get("criteria");
        if (criteria == null) {
            criteria = new ArrayList();
            criteria.add(advancedCriteria);
        }
        return extractValuesRecursively(criteria, values);
    }

    public Map extractValuesRecursively(List criteria, Map values) {
        for (Iterator i = criteria.iterator(); i.hasNext();) {
            Map criterion = (Map)i.next();
            if (criterion.containsKey("criteria")) {
                extractValuesRecursively((List)criterion.get("criteria"), values);
            } else if (criterion.containsKey("fieldName")) {
                String fieldName = (String)criterion.get("fieldName");
                Object value = criterion.get("value");
                // The first value seen for a field wins. For example, criteria x=1 and x=2 give
                // {x: 1}.
                if (!values.containsKey(fieldName)) {
                    values.put(fieldName, value);
                }
            }
        }
        return values;
    }


    /**
     * Returns the DataSource for the given Element, looked up in the given context.
     * <p>
     * If the element has a constructor= attribute, the type it names is used in preference;
     * otherwise the type named by the tag name is used.
     *
     * @param element     Element to derive type from
     * @param context        the ValidationContext to use
     */
    public static DataSource getElementType(Element element, ValidationContext context) throws Exception {
        if (element == null)
            return null;
        String tagName = element.getTagName();
        String constructor = element.getAttribute("constructor");
        // A type named by the constructor attribute takes precedence over the tag name.
        DataSource ds = context.getType(constructor);
        if (ds != null) 
            return ds;
        ds = context.getType(tagName);
        return ds;
    }

    /**
     * Converts the given XML element, or List of elements, to records, using a new
     * ValidationContext.
     *
     * @param data single tag, or List of tags
     * @return the records
     */
    public static Object recordsFromXML(Object data) throws Exception {
        // The temporary context is freed even when conversion throws. The other single-argument
        // overloads follow the same pattern.
        ValidationContext vc = new ValidationContext();
        try {
            return recordsFromXML(data, vc);
        } finally {
            vc.freeResources();
        }
    }

    /**
     * Converts the given XML element, or List of elements, to records, using the given
     * ValidationContext.  Values that are not Elements are returned unchanged.
     *
     * @param data single tag, or List of tags
     * @param        context the ValidationContext to use
     * @return the records
     */
    public static Object recordsFromXML(Object data, ValidationContext context) throws Exception {
        if (data instanceof List)
            return recordsFromXML((List)data, context);

        if (!(data instanceof Element)) return data;

        Element element = (Element)data;

        DataSource ds = getElementType(element, context);
        if (ds == null) {
            // xsi:nil is honoured only for elements whose tag and constructor resolve to no
            // registered type.
            if ("true".equals(element.getAttribute("xsi:nil")))
                return null;
            // an element with no attributes and no child elements is a simple value;
            // otherwise, fall back to Object.
            if (!element.hasAttributes() && XML.getElementChildren(element).isEmpty())
                return XML.toSimpleValue(element);
            ds = context.getType("Object");
        }
        Object result = ds.toRecords(element, context);

        // a DataSource(s) record may have a "loadID" attribute - a comma-separated list
        // of DataSource IDs to load
        if ("DataSource".equals(ds.getName()) || "DataSources".equals(ds.getName())) {
            String loadID = (String)((Map)result).get("loadID");
            if (loadID != null) {
                Boolean loadParents = (Boolean)((Map)result).get("loadParents");
                if (loadParents == null) loadParents = Boolean.FALSE;
                // An explicit loadParents of true is kept. A "DataSources" record always loads
                // parents, while a "DataSource" record does so only when loadParents is true. A
                // loadParents value that is not a Boolean throws ClassCastException.
                if (!loadParents) loadParents = "DataSources".equals(ds.getName());
                result = _recordsFromLoadID(loadID, result, loadParents, context);
            }
        }

        if (context.hasErrors())
            Logger.validation.warning("Validation errors validating a '"+ds.getName()+"':\n"+
                                              DataTools.prettyPrint(context.getErrors()));

        return result;
    }

    private static Object _recordsFromLoadID(String loadID, Object result, Boolean loadParents, 
                                        ValidationContext context) throws Exception {
        String[] ids = loadID.split(",");
        List<Map> dsList = new ArrayList<Map>();
        Set<String> excludedDS = context.getExcludedDS();
        String projectName = context.getRetrieverProject();
        Map<String, DataSource> processed = new HashMap<String, DataSource>();
        DSRequest contextReq = context.getDSRequest();

        // This early exit returns an empty List, whereas the end of the method returns null when
        // nothing remains.
        if (context.excludeAllDS()) return dsList;

        for (String id : ids) {
            DataSource refDS = (DataSource)context.typeCache.get(id);
            // The index is taken before this ID's own config is added, so each parent found below
            // is inserted at that same index and pushes the later entries right. For loadID "C",
            // where C inherits from B and B from A, the list goes from [C] to [B, C] to [A, B, C]:
            // the farthest ancestor comes first.
            int dsListAddIndex = dsList.size();
            if (refDS == null) {
                refDS = DataSourceManager.getDataSource(id, contextReq, null, false);
                if (refDS == null) {
                    // A missing DataSource is fatal unless the context sets missingDSIsNotFatal to
                    // Boolean.TRUE. In that case a stub config carrying the ID and unableToLoad is
                    // emitted in its place, and no parents are looked up from it.
                    if (!Boolean.TRUE.equals(context.get("missingDSIsNotFatal"))) {
                        throw new Exception("Unable to load DataSource referenced by loadID: '" + DataTools.escapeHTML(id) + "'");
                    }
                    DataTypeMap<String, Object> stub = new DataTypeMap<String, Object>();
                    stub.put("ID", (Object)id);
                    stub.put("unableToLoad", true);
                    stub.put("__autoConstruct", (Object)"DataSource");
                    dsList.add(stub);
                } else {
                    // Only a DataSource handed to the type cache is kept. Any other DataSource
                    // obtained from DataSourceManager is freed in the finally block before the
                    // exception propagates.
                    boolean adopted = false;
                    try {
                        if (refDS instanceof BasicDataSource) {
                            context.addToTypeCache(id, (BasicDataSource)refDS);
                            adopted = true;
                        } else {
                            throw new Exception("The DataSource reference by loadID '" + DataTools.escapeHTML(id) + "' was not a BasicDataSource.");
                        }
                   } finally {
                        if (!adopted) {
                            DataSourceManager.free(refDS);
                        }
                   }
                }
            }
            // This check means an ID repeated in loadID, such as "A,A", contributes only one
            // config.
            if (refDS != null && !processed.containsKey(id)) {
                processed.put(id, refDS);
                dsList.add(refDS.getClientSafeConfig());
            }
            if (loadParents) {
                // The parent chain starts from the inheritsFrom value of the record being
                // converted. Each later step reads inheritsFrom from the parent just loaded.
                String inheritsFrom = (String) ((Map) result).get("inheritsFrom");
                while (inheritsFrom != null) {
                    refDS = context.typeCache.get(inheritsFrom);
                    if (refDS == null) {
                        refDS = DataSourceManager.getDataSource(inheritsFrom, contextReq, null, false);
                        if (refDS != null) {
                            // The same ownership rule applies to parents: a parent that is not a
                            // BasicDataSource is freed before the exception leaves this method.
                            boolean adopted = false;
                            try {
                                if (refDS instanceof BasicDataSource) {
                                    context.addToTypeCache(inheritsFrom, (BasicDataSource)refDS);
                                    adopted = true;
                                } else {
                                    throw new Exception("The DataSource for ID '" + DataTools.escapeHTML(inheritsFrom) + "', when " +
                                                        "loading parent DataSources for DataSource '" + DataTools.escapeHTML(id) +
                                                                "', was not a BasicDataSource.");
                                }
                            } finally {
                                if (!adopted) {
                                    DataSourceManager.free(refDS);
                                }
                            }
                        } else {
                            throw new Exception("Unable to load DataSource for ID '" + DataTools.escapeHTML(inheritsFrom) + "', " +
                                                "when loading parent DataSources for DataSource '" + DataTools.escapeHTML(id) + "'");
                        }
                    }
                    if (refDS == null) break;
                    // An ID already in processed ends the chain. This stops a cycle of
                    // inheritsFrom values and stops an ancestor shared by two IDs in loadID from
                    // being added twice.
                    if (processed.containsKey(inheritsFrom)) break;
                    processed.put(inheritsFrom, refDS);
                    // parents go before the DataSource that inherits from them
                    dsList.add(dsListAddIndex, refDS.getClientSafeConfig());
                    inheritsFrom = refDS.getConfig().getString("inheritsFrom");
                }
            }
        }

        // Exclusion is applied after all configs, stubs and parents are collected, and it matches
        // on each config's "ID" entry.
        if (excludedDS != null) {
            CollectionUtils.filter(dsList, (entry) -> {
                Map dsConfig = (Map) entry;
                return !excludedDS.contains((String) dsConfig.get("ID"));
            });
        }

        // When a retriever project is set, the result is a DataSourceRetriever map that lists the
        // collected IDs instead of the configs themselves.
        if (projectName != null && dsList.size() > 0) {
            context.addProjectDataSources(processed);
            List dsNameList = new ArrayList();
            dsList.forEach((dsConfig) -> {
                dsNameList.add(dsConfig.get("ID"));
            });
            return DataTools.buildMap(
                    "__autoConstruct", "DataSourceRetriever",
                    "projectName", projectName,
                    "dataSources", dsNameList);
        }

        if (dsList.isEmpty()) return null;
        // A single config is returned unwrapped; two or more are returned as a List.
        return dsList.size() == 1 ? dsList.get(0) : dsList;
    }

    /**
     * Converts each of the given XML elements to records, using a new ValidationContext.
     *
     * @param elements A list of elements
     * @return a List with the converted value of each element
     */
    public static Object recordsFromXML(List elements) throws Exception {
        ValidationContext vc = new ValidationContext();
        try {
            return recordsFromXML(elements, vc);
        } finally {
            vc.freeResources();
        }
    }


    /**
     * Converts each of the given XML elements to records, using the given ValidationContext.
     *
     * @param elements A list of elements
     * @param        context the ValidationContext to use
     * @return a List with the converted value of each element
     */
    public static Object recordsFromXML(List elements, ValidationContext context) throws Exception {
        List values = new ArrayList();
        for (Iterator elementIt = elements.iterator(); elementIt.hasNext();) {
            Object tag = elementIt.next();
            values.add(recordsFromXML(tag, context));
        }
        return values;        
    }

    /**
     * From the IType interface - try to create a bean from the given XML tree.
     *
     * @param data XML data
     * @param context ValidationContext to use
     * @return bean
     */
    @Override
    public Object create(Object data, ValidationContext context) throws Exception {
        return toRecords(data, context);
    }


    /**
     * Try to create some value from an XML template.
     *
     * @param data XML data
     * @return Object from XML data
     */
    public Object toRecords(Object data) throws Exception {
        ValidationContext vc = new ValidationContext();
        try {
            return toRecords(data, vc);
        } finally {
            vc.freeResources();
        }
    }

    /**
     * Create some value from an XML template, using the given ValidationContext.
     *
     * @param data XML data
     * @param context ValidationContext to use
     * @return Object created from XML data
     */
    public Object toRecords(Object data, ValidationContext context) throws Exception {
        throw new Exception("This DataSource does not support validation");
    }

    /** 
     * Turn one item of converted XML data into a record.
     *
     * @param data XML data
     */
    public Object toRecord(Object data) throws Exception {
        ValidationContext vc = new ValidationContext();
        try {
            return toRecord(data, vc);
        } finally {
            vc.freeResources();
        }
    }

    /**
     * Like <code>toRecord(data)</code>, but using the given ValidationContext.
     *
     * @param data XML data
     * @param context the ValidationContext to use
     * @return object constructed from XML and context
     */
     public Object toRecord(Object data, ValidationContext context) throws Exception {
        throw new Exception("This DataSource does not support validation");
     }

     /**
     * Generate an XML Schema for the given DataSource, writing it to the given Writer.
     * @param ds the DataSource to describe
     * @param out where to write the schema 
    */
    public void ds2Schema(DataSource ds, Writer out) throws Exception {

        out.write("<?xml version='1.0' encoding='UTF-8'?>\n");
        out.write("<xs:schema xmlns:xs='http://www.w3.org/2001/XMLSchema'>\n");
        out.write("<xs:element name='" + ds.getName() + "'>");
            out.write("<xs:complexType>");        
                out.write("<xs:any processContents='lax'>");
                List fields = ds._getFieldNames();
                for (Iterator fieldIt = fields.iterator(); fieldIt.hasNext();) {
                    String fieldName = (String) fieldIt.next();
                    // Every name from _getFieldNames must resolve through getField, or this line
                    // throws NullPointerException.
                    String xmlType = (String) ds.getField(fieldName).getType();
                    out.write("<xs:attribute name='" + fieldName + "' type='" + xmlType + "'>");
                }           
                out.write("<xs:anyAttribute processContents='lax'>");
            out.write("</xs:complexType>");
        out.write("</xs:element>");
        out.write("</xs:schema>");

    }

    /** 
     * Is this operationType a modification operationType (add, update, remove or replace).
     *
     * @param operationType operationType to check
     * @return true if this is a modification operation
     */
    public static boolean isModificationOperation(String operationType) 
    {
        // "replace" counts as a modification here, although it has no helper of its own. A null
        // operationType is never a modification.
        return isAdd(operationType) || 
               isRemove(operationType) ||
               isUpdate(operationType) ||
               "replace".equals(operationType);
    }

    /**
     * Is this operationType a modification operation? Also true when the operation
     * binding has sqlType "update".
     *
     * @param opType the operationType
     * @param opId the operationId
     * @return true if this is a modification operation
     */
    public boolean isModificationOperation (String opType, String opId) {
        if (isModificationOperation(opType)) return true;
        Map opBinding = getOperationBinding(opType, opId);
        if (opBinding != null && "update".equals(opBinding.get("sqlType"))) return true;
        return false;
    }

    /**
     * Is this a modification request? Also true when the operation binding has
     * sqlType "update".
     *
     * @param req DSRequest
     * @return true if this is a modification request
     */
    public boolean isModificationRequest(DSRequest req) {
        return isModificationOperation(req.getOperationType(), req.getOperationId());
    }

    public static boolean isFetch(String opType) {
        return "fetch".equals(opType) || "select".equals(opType) || "filter".equals(opType);
    }

    public static boolean isAdd(String opType) {
        return "add".equals(opType) || "insert".equals(opType);
    }

    public static boolean isRemove(String opType) {
        return "remove".equals(opType) || "delete".equals(opType);
    }

    public static boolean isUpdate(String opType) {
        return "update".equals(opType);
    }

    public static boolean isDownload(String opType) {
        return "downloadFile".equals(opType)
            || "viewFile".equals(opType);
    }

    public static boolean isCustom(String opType) {
        return "custom".equals(opType);
    }

    public static boolean isCrud(String opType) {
        return isAdd(opType) || isFetch(opType) || isUpdate(opType) || isRemove(opType);
    }

    public static boolean isAddOrUpdate(String opType) {
        return isAdd(opType) || isUpdate(opType);
    }

    public static boolean isValidate(String opType) {
        return "validate".equals(opType);
    }

    public static boolean isFileSource(String opType) {
        return OP_FILE_SOURCE.contains(opType);
    }

    /**
     * Is this opID a file source operation carried out by a request of the supplied opType?
     *
     * @param opType the operationType
     * @param opID the operationId
     * @return true if it is a file source subrequest
     */
    public static boolean isFileSourceSubrequest(String opType, String opID) {
        if (DataSource.isFetch(opType)) {
            return "getFile".equals(opID)
                || "hasFile".equals(opID)
                || "listFiles".equals(opID)
                || "listFileVersions".equals(opID)
                || "getFileVersion".equals(opID)
                || "hasFileVersion".equals(opID)
                || "uniqueName".equals(opID);
        } else if (DataSource.isAddOrUpdate(opType)) {
            return "saveFile".equals(opID)
                || "renameFile".equals(opID);
        } else if (DataSource.isRemove(opType)) {
            // "renameFile" is accepted both under add/update and under remove.
            return "removeFile".equals(opID)
                || "renameFile".equals(opID)
                || "removeFileVersion".equals(opID);
        } else {
            return false;
        }
    }

    /**
     * Transform multiple fields of a response.  This implementation does nothing.
     * @param res response from a data provider request
     * @param req original request which generated the response
     */
    public void transformMultipleFields(DSResponse res, DSRequest req) {
    }

    /**
     * Transform multiple fields of a request.  This implementation does nothing.
     * @param req original request
     */
    public void transformMultipleFields(DSRequest req) {
    }

    /**
     * Apply the multiple-field transforms to a response when no request is available.
     * 
     * @param res The DSResponse to transform.
     */
    public void transformMultipleFields(DSResponse res) {
        // No request is available, so null is passed in its place.
        transformMultipleFields(res, null);
    }

    public DSResponse execute(DSRequest req) throws Exception {
		// Registered first, before validation, so every return path below has this DataSource
		// registered for freeing resources.
		req.registerFreeResourcesHandler(this);
	
        String operationType = req.getOperationType();

        // validate request if this is not a custom operation
		if (!isCustom(operationType)) {
			DSResponse validationFailure = validateDSRequest(req);
			if (validationFailure != null) {
				return validationFailure;
			}
		}

		// Marked as started only once validation has passed; a validation failure returns with
		// this unset.
		req.setRequestStarted(true);
		
        DSResponse res = null;

        req.recordTimingData("transformMultipleFields processing", DSRequest.TimingLogType.START);
		// Request transforms run before full-text search and before dispatch, so every operation
		// type sees the transformed values.
		transformMultipleFields(req);
		req.recordTimingData("transformMultipleFields processing", DSRequest.TimingLogType.END);
        
		FullTextSearchHandler ftsHandler = null;
		// Full-text search applies only to fetches on a BasicDataSource with it enabled. A failure
		// is logged and rethrown, and the end timing is recorded either way.
		if(isFetch(operationType) && this instanceof BasicDataSource &&
				((BasicDataSource)this).isFullTextSearchEnabled()) {
			req.recordTimingData("Full Text Search processing", DSRequest.TimingLogType.START);	
			ftsHandler = new FullTextSearchHandler((BasicDataSource)this, req);
			req.setFTSHandler(ftsHandler);
			try {
				ftsHandler.process();
			} catch(Exception e) {
				log.error("FTS processing failed", e);
				throw e;
			} finally {
				req.recordTimingData("Full Text Search processing", DSRequest.TimingLogType.END);	
			}
		}
		
        
        if (isFetch(operationType)) {
            
            DataSource ds = req.getDataSource();
            
            try {
                res = executeFetch(req);
                String s = res.getDataSource()!=null ? res.getDataSource().getName() : "null";
            } catch(Exception ex) {
                BasicDataSource bds = (BasicDataSource)ds;
                // Recovery applies only to DataSources with an audit mapping. Any other fetch
                // failure is rethrown unchanged.
                if(BasicDataSource.auditGenerator != null && BasicDataSource.auditGenerator.hasMappingFor(getID())) {
                    // If the table can be queried, storage is not missing, so the original error
                    // stands.
                    if(bds.canQueryTable()) {
                        //problem was not related to missing storage, re-throw the error
                        throw ex;
                    } else {
                        if(!bds.isAutoCreateAuditTableActive()) {
                            log.warn("There was an error fetching data. Cannot create underlying audit storage as it is disabled for " + ds.getName() + " DataSource.");
                            throw ex;
                        } else {
                        
                            log.debug("There was an issue fetching data - possibly missing storage. Trying to auto-generate the underlying audit storage for " + ds.getName());
                            // Create the missing audit storage and retry the fetch once. A second
                            // failure propagates to the caller.
                            ds.createStorage(false);
                            
                            res = executeFetch(req);
                        }
                        
                    }
                } else {
                    throw ex;
                }
            }
            
            
			// Concatenated fetches skip the response transform here.
			if (res != null && !Boolean.TRUE.equals(req.getAttribute("_isConcatFetch")) ) {
                transformMultipleFields(res, req);
			}
	
			// Merge in the request's merge data if it hasn't been applied yet
			if (res != null && !req.isMergeDataApplied() && req.getMergeData() != null) {
				req.mergeNow(res);
			}
		
        } else if (isAdd(operationType)) {
		
			res = executeAdd(req);
			
        } else if (isRemove(operationType)) {
        	
        	// Capture the stored record before the remove runs, since afterwards it is gone.
        	// executePostUpdateDataSourceOperations reads this back as the last values for the
        	// audit.
        	req.setAttribute("_previousValues",getUpdateAuditLastValues(req));

			res = executeRemove(req);
			
        } else if (isUpdate(operationType)) {

        	
        	// Capture the stored values before the update overwrites them. They become the last
        	// values for change detection and auditing.
        	req.setAttribute("_previousValues", getUpdateAuditLastValues(req));
        	
			res = executeUpdate(req);
			
        } else if (operationType.equals("replace")) {
			
			res = executeReplace(req);
			
        } else if (operationType.equals("loadSchema")) {
			
			res = executeLoadDS(req);
			
        } else if (isDownload(operationType)) {
			
			res = executeDownload(req);
			
        } else if (operationType.equals("validate")) {
			
			// Validation already ran above, so a "validate" operation that gets here has passed.
			res = new DSResponse(this);
			res.setSuccess();
			
        } else if (operationType.equals("clientExport")) {
			
			res = executeClientExport(req);
			
        } else if(isFileSource(operationType)) {
            
            res = executeFileSource(req);
            
        } else if (operationType.equals("storeTestData")) {
			
			res = executeStoreTestData(req);
			
        } else if (operationType.equals("getTestData")) {
			
			res = executeGetTestData(req);
			
        } else {
			
			// Any operation type not matched above is handled as a custom operation.
			res = executeCustom(req);
        }  
		if (res != null) {
	        // Marks responses that passed through this method.
	        res.setParameter("_cameThruDsExecute", true);
        }
		return res;
	}

    /**
     * Execute datasource level operations post an update on the requested datasource.
     * These include child updates with an optional refetch, write transforms,
     * auditing the operation and data changed notifications.
     * 
     * @param req the targeted request on this datasource
     * @param resp the outcome of the targeted request
     */
    public void executePostUpdateDataSourceOperations(DSRequest req, DSResponse resp) throws Exception {
        // previous values captured before the update was executed
        Map lastValues = (Map)req.getAttribute("_previousValues");

        // perform and process child updates if applicable
        if(requestRequiresChildUpdates(req)) {
            
        	performChildUpdates(req, resp);
        	
        	// refetch the record through the "refetch" cache sync strategy
        	if(childUpdatesRequireRefetch(req)) {
        		// For adds, copy the new record's primary key values onto the request values so
        		// the refetch can find the record. Keys missing from the response record are left
        		// as they were.
        		if (isAdd(req.getOperationType())) {
        			// copy the primary key values of the added record onto the request values
	        		Map dataRecord = resp.getDataMap();
	        		List<String> keys = getPrimaryKeys();
		        	for (int i = 0; i < keys.size(); i++) {
		        		String key = keys.get(i);
		        		if (dataRecord.containsKey(key)) {
		        			req.getValues().put(key, dataRecord.get(key));
		        		}	        		
		        	}
        		}
        		// The refetch runs only after the child updates, so the refetched record reflects
        		// them.
        		getCacheSyncStrategy("refetch").applyCacheSyncStrategy(req, resp);
        	}
            
        }
        
        // apply any write transforms to the response
        transformMultipleFields(resp, req);
        
        // process auditing if required
        makeAuditIfRequired(req, resp, lastValues);
        
        // send off notifications that data has changed if configured
        dataChangedNotify(req, resp);
    }
    
    /**
     * This method is intended to be overridden for DataSources which support
     * child-updates. The base implementation only logs that it is not supported.
     * 
     * @param req Original request made by the user.
     * @param res The response to the original DSRequest.
     */
    protected void performChildUpdates(DSRequest req, DSResponse res) throws Exception {
    	log.debug("DataSource '"+ getName() +"': Base DataSource implementation "+ 
    		"does not support performChildUpdates()");
    }
    
    /**
     * If DataSource performs child updates this method should be overridden to 
     * provide information on whether a requested child update leads to a refetch
     * being required on the requested table or not. 
     * 
     * @param req Original request made by the user.
     */
    protected boolean childUpdatesRequireRefetch(DSRequest req) {
    	return false;
    }
    
    /**
     * If configured, send off a notification that DataSource data has changed.
     * 
     * @param req Request made by the user.
     * @param res Result to the request made by the user.
     */
    private DSResponse dataChangedNotify(DSRequest req, DSResponse res) {
    	// Only successful operations send a change notification.
    	if (!res.statusIsSuccess()) { 
    		return null;
    	}
	    try {
	    	boolean dataChangedNotify = dsConfig.getBoolean("realtimeUpdates", false);
	    	String notifyDataSource = "DataSourceDataChanged";
	    	DataTypeMap serverConfig = getConfig(); 
	    	if (serverConfig != null) {
	    		// Server config overrides both the notification target DataSource and the
	    		// DataSource's realtimeUpdates setting.
	    		notifyDataSource = serverConfig.getString("dataChangedDataSource", notifyDataSource);
	        	dataChangedNotify = serverConfig.getBoolean("dataChangedNotify", dataChangedNotify);
	    	}
	    	if (!dataChangedNotify) { 
	    		return null;
	    	}
	        
	    	// Request values and response record are combined into one map that is sent as the
	    	// notification data. It is wrapped in a list if single.
	    	Map data = DataTools.cascadeMaps(req.getValues(), res.getRecord(), new HashMap());
    		
	        // Build a notification and fire it off
		    Map notifyRecord = DataTools.buildMap(
		    		"dataSourceName", req.getDataSourceName(),
		    		"operationType", req.getOperationType(),
		    		"operationId", req.getOperationId(),
		    		"userId", req.getUserId(),
		    		"timestamp", req.getCurrentDate(),
		    		"threadIgnored", Logger.threadIgnored(),
		    		"data", DataTools.makeListIfSingle(data) );
	    	// The notification is sent as an "add" on the notification DataSource.
	    	return new DSRequest(notifyDataSource, "add").setValues(notifyRecord).execute();
	    } catch (Exception e) {
	    	// A failed notification is logged, not thrown, so it never fails the operation that
	    	// triggered it.
	    	log.error("Failed to send dataChanged notification", e);
	    }
	    return null;
    }
    
    /**
     * Overload for callers that have no previous record values.
     */
    private DSResponse makeAuditIfRequired(DSRequest req, DSResponse res) throws Exception {
    	
    	return makeAuditIfRequired(req, res, null);
    	
    }
    
    /**
     * Determines whether a given auditable datasource should have it's operation
     * audited in a generic sense; context specific processing such as whether to use
     * the auditNeverField optimization, whether any content has changed in binary 
     * update audits, or whether any content has changed at all in "change" audits,
     * etc must be done elsewhere.
     * 
     * @param req request to perform audit modified on
     * @return boolean indicating whether to process the audit or not.
     * @throws Exception 
     */
	public boolean shouldAuditRequest(DSRequest req) throws Exception {
	
		// The audit flag is read from the request's DataSource.
		BasicDataSource ds = (BasicDataSource)req.getDataSource();
	
		// bail if non-auditable
		if (!ds.getConfig().getBoolean("audit", false)) {
			return false;
		}
		
		// bail if auditing turned off
		if(req.isAuditSkipped()) {
			log.debug("Skipping auditing process. Auditing disabled in the request or operationBinding.");
			return false;
		}
		
		return true;
	}
    
    /**
     * Write to the audit table if required, and return the DSResponse if successful.
     * This implies that the original request was successful and that a record was
     * written to the audit table successfully.
     * 
     * @param req DSRequest for which to make the audit
     * @param res DSResponse resulting from the request
     * @param lastValues previous values of the record, or null
     * @return DSResponse generated for the audit record insert, if one was performed
     * @throws Exception if writing the audit record fails
     */
    private DSResponse makeAuditIfRequired(DSRequest req, DSResponse res, Map lastValues) throws Exception {
        
        // Error responses, and a null response, are never audited.
        if (res!=null && !res.statusIsError()) {
        	
        	// bail if we shouldn't be auditing the request based on general auditing factors
        	if(!shouldAuditRequest(req)) {
        		return null;
        	}
        	
            BasicDataSource ds = (BasicDataSource)req.getDataSource();
            
            // An add carrying more than one valueSet is audited as a batch through
            // writeMultiAudits. This needs the sql.multi.insert.allowAudit flag, which defaults to
            // off.
            if (req.getValueSets() != null && req.getValueSets().size() > 1 && "add".equals(req.getOperationType())) {
		        boolean allowAudit = config.getBoolean("sql.multi.insert.allowAudit", false);
		        if (!allowAudit) {
		        	log.debug("Skipping auditing process because multiple valueSets were provided for an 'add' request, but the "+
					"'sql.multi.insert.allowAudit' flag was not set");
		        	return null;
		        }
		        Map sequences = getSequences();
		        // Any sequence field rules out batch auditing, even when the flag is on.
		        if (sequences != null && sequences.keySet().size() > 0) {
		        	log.debug("writeMultiAudits() called for dataSource '"+ getID() +"', but the dataSource has "+
		        		"at least one sequence field.  We cannot write multi-audit records for dataSources with "+
		        		"sequence fields - bailing");
		        	return null;
		        }
		        
		        ds.writeMultiAudits(res.getDataList(), req);
		        return res;
		        
            } else if (res.getAffectedRows() > 1) {
            	
	            log.debug("Skipping auditing process because multiple records were affected by request");
            	return null;
	            
            } else {
            	
                // try to write to the table if possible
                DataSource auditDS = ds.getAuditDataSource(req);
                if (auditDS==null) return null;
                
                DSRequest audit = new DSRequest();
                Map values = new HashMap<>();
                
                // A removed record no longer exists in the response, so its audit values come only
                // from the values captured before the remove. If none were captured the audit
                // record starts empty.
                if("remove".equals(req.getOperationType())){
                	if(lastValues != null) values.putAll(lastValues);
                	
                	
                	
                }else if ("jpa".equals(ds.getType())) {
                    // read the values from the response data via getProperties
                    log.warn("DataSource is JPA, using getProperties to retrieve values from the response");
                    values = ds.getProperties(res.getData());
                } else if(res.getDataMap() != null) {
                	// Later putAll calls overwrite earlier ones, so precedence is response record,
                	// then request values, then previous values. For example, previous name "A",
                	// request "B" and response "B2" give "B2" in the audit.
                	if(lastValues != null) values.putAll(lastValues);
                	values.putAll(req.getValues());
                	values.putAll(res.getDataMap());
                	//Make sure binary fields aren't in consumed state from previous read
                	Iterator i = values.keySet().iterator();
                	while(i.hasNext()){
                		Object val = i.next();
                		// Binary values may already have been read once. Resetting lets the audit
                		// write read the bytes from the start.
                		if(values.get(val) instanceof ByteArrayInputStream){
                    		((ByteArrayInputStream) values.get(val)).reset();
                		}
                	}
                } else {
                	log.warn("When saving the audit record, getDataMap() returned null for DataSource " + ds.getID());
                }
                
                // Old values are passed along so the audit record can draw on them as well.
                values = ds.getAuditRecord(req, values, req.getOldValues());
                
                audit.setValues(values);
                audit.setOldValues(req.getOldValues());
                
                // set the request DataSource and operation type on the audit request
                audit.setDataSource(auditDS);
                // Every audit, whatever the original operation, is written as an add on the audit
                // DataSource.
                audit.setOperationType("add");
                // ensure that the RPCManager is the same object
                audit.setRPCManager(req.getRPCManager());
                
                // Audit writes skip cache sync unless audit.skipCacheSync is set to false.
                if (config.getBoolean("audit.skipCacheSync", true)) {
                    // Set the 'skip cache sync' flag if it is enabled in config
                    audit.setSkipCacheSync(true);
                }
                
                DSResponse resp = null;
                Exception auditWriteException = null;
                // Hold the exception rather than throwing it, because a rebuilt audit table may
                // let the retry succeed.
                try {
                    resp = audit.execute();
                } catch (Exception ex) {
                    // We'll use this later
                    auditWriteException = ex;
                }
                
                if (resp==null || resp.statusIsError()) {
                    // audit write failed
                    if (!auditDS.canQueryTable() && ds.isAutoCreateAuditTableActive()) {
                        // audit table sounds like it might be missing, try to rebuild 
                        // the table from the existing audit DataSource
                        log.debug("Audit table missing, attempting to rebuild");
                        auditDS.createStorage(false);
                        
                        // Retry the write to the audit datasource
                        try {
                            resp = audit.execute();
                        } catch (Exception ex) {
                            String message = "Unable to write to audit DS: " + auditDS.getID();
                            // When the first attempt returned an error response instead of
                            // throwing, a generic exception is created. Otherwise the first
                            // attempt's exception is thrown, not the retry's.
                            if (auditWriteException == null) {
                            	auditWriteException = new Exception(message);
                            }
                            log.error(message, auditWriteException);
                            throw auditWriteException;
                        }
                    }
                    if (resp==null || resp.statusIsError()) {
                        String message = "Unable to write to audit DS: " + auditDS.getID();
                        if (auditWriteException == null) {
                        	auditWriteException = new Exception(message);
                        }
                        log.error(message, auditWriteException);
                        throw auditWriteException;
                    }
                }
                return resp;
            }
        }
        return null;        
    }
    
    /**
     * If the request should not be audited, return null. Otherwise return the
     * request's old values when they are present, secureChange is off and no
     * binary fields need their stored value; else fetch the current record.
     * 
     * @param req request to perform update on
     * @return Map of field names to values or null if no values can be found
     */
    private Map getUpdateAuditLastValues(DSRequest req) throws Exception{
    	
    	// Requests that will not be audited record no previous values.
    	if(!shouldAuditRequest(req)) {
    		return null;
    	}
    	
    	List<DSField> auditChangeBinaryFields = getAuditChangeBinaryFields(req);
    	List<DSField> missingAuditAlwaysBinaryFields = getMissingAuditAlwaysBinaryFields(req);    		
    	
        // Skip fetching the existing values when secureChange is not set, no binary
        // fields require it and the request carries old values.
        if(!dsConfig.getBoolean("secureChange", false) && 
        		auditChangeBinaryFields.size() == 0 && 
        		missingAuditAlwaysBinaryFields.size() == 0 &&
    			req.getOldValues() != null && !req.getOldValues().isEmpty()){
    			// The client-supplied old values stand in for a fetch only in this case. With
    			// secureChange on, the stored record is always fetched instead.
    			return req.getOldValues();
        } 
        
        // Copy the request values so the putAll below leaves the request itself untouched.
        // Criteria entries overwrite values that share a key.
        Map values = new HashMap(req.getValues());
        
        if (values == null) {
        	log.error("null request values during secureChange update audit");
        	return null;
        }
        // Criteria could, in theory, contain primary key values for fetching if
        // none were provided as part of the values
        values.putAll(req.getCriteria());
                                    
        Map record = null;
    	try {
    		
    		record = fetchById(values, req.getRPCManager(), null, true);
    		
    	} catch(Exception e) {
    		log.error("failed to retrieve current record for secureChange update audit", e);
    		// A failed fetch yields null, so the operation still proceeds, just without last
    		// values.
    		return null;
    	}
    	
    	if(record == null){
    		log.error("No current record found for secureChange update audit");
    	}
		
    	return record;
    }

    private List<DSField> getAuditChangeBinaryFields(DSRequest req) throws Exception {
    	List<DSField> fields = new ArrayList<DSField>();
        for (DSField field : getFields()) {
        	// Binary fields audited on change, which is the default when "audit" is unset.
        	// Comparing them needs the stored content, so their presence forces a fetch.
        	if(field.isBinary() && (field.get("audit") == null || "change".equals(field.get("audit")))) {
        		fields.add(field);
            }	
		}
		return fields;
	}
    
    private List<DSField> getMissingAuditAlwaysBinaryFields(DSRequest req) throws Exception {
    	List<DSField> fields = new ArrayList<DSField>();
        for (DSField field : getFields()) {
        	// Binary fields audited "always" but absent from the request values must be read from
        	// the stored record.
        	if(field.isBinary() && "always".equals(field.get("audit")) && req.getValues().get(field.getName()) == null) {
        		fields.add(field);
            }	
		}
		return fields;
	}
    
	/**
     * Builds the list of changed fields of an update for the audit log
     */    
    protected List<String> getUpdateChangedFields(DSRequest req, Map lastValues) throws Exception {
        // Only updates have a changed-field list; other operations get null.
        if(!isUpdate(req.getOperationType())) {
            return null;
        }

        boolean useOldBehavior = config.getBoolean("audit.assume.all.updated.are.changed", false);
        Map updatedValues = req.getValues();
        if (updatedValues == null) {
            return null;
        }
            
        BasicDataSource ds = (BasicDataSource)req.getDataSource();
        List<String> keys = ds.getPrimaryKeys();

        List<String> updatedFields = new ArrayList<String>();
            
        // Primary keys, fields not defined on this DataSource and auditNeverFields are never
        // listed. The rest are listed when they differ from the last values, or always when
        // audit.assume.all.updated.are.changed is set.
        for(String updatedFieldName : ((Set<String>)updatedValues.keySet())) {

                // No sense caring about primary key fields - even if they do change
                if(keys.contains(updatedFieldName)) {
                    continue;
                }

                // Ignore updated values that don't map back to fields in the DataSource definition
                if(getField(updatedFieldName) == null) {
                    continue;
                }

                // Explicitly block any DataSource field configured for "auditNeverField"
                if(ds.isAuditNeverField(updatedFieldName)) {
                    continue;
                }
                
                // When configured, treat * all * updated values as changed instead of
                // comparing them with the previous values
                if (useOldBehavior) {
                	updatedFields.add(updatedFieldName);
                	continue;
                				
                } else {
                    if(valuesDiffer(updatedFieldName, updatedValues, lastValues)) {
                        updatedFields.add(updatedFieldName);
                    }
                }
            }
            
            return updatedFields;
        } 
    
	/**
	 * @param fieldName Field to compare values of
	 * @param values Map of the new values
	 * @param lastValues Map of the previous values, or null if no such values could be read
	 * @return Whether the value of this field has changed since the last update
	 */
    protected boolean valuesDiffer(String fieldName, Map values, Map lastValues) {
    	
        // If we're updating a binary field, return true or false depending whether it's content actually changed.
        if(getField(fieldName) != null && getField(fieldName).isBinary()) {
        	// By default only the filename and filesize fields are compared. The byte comparison,
        	// which may fetch the stored record, runs only when this flag is false.
        	if (dsConfig.getBoolean("compareMetadataForAuditChangeStatus", true)) {
        		return binaryMetadataIsDifferent(fieldName, values, lastValues);
        	} else {
        		return binaryContentIsDifferent(fieldName, values, lastValues);
        	}
        } else {
            Object newValue = values != null ? values.get(fieldName) : null;
            Object oldValue = lastValues != null ? lastValues.get(fieldName) : null;
            // Null on both sides counts as unchanged. Null on only one side reaches the final
            // branch and counts as changed.
            if(newValue == null && oldValue == null) {
                return false;
            }
            if (newValue != null && oldValue != null) {
                // equals() runs before any type check, so matching values of one class return
                // early. Integer 5 and Long 5 are not equal under equals(), so they fall through
                // to the Number branch, which finds them equal as doubles.
                if (newValue.equals(oldValue)) {
                    return false;
                } else if (newValue.getClass().equals(oldValue.getClass())) {
                    return true;
                } else if (newValue instanceof Number && oldValue instanceof Number) {
                    // For Number subclasses (particularly Double and Float), compare the single underlying 
                    // double value to see if they differ.  Note that this may fail to find differing values
                    // when precision is lost and these may have been intended as different
                    return ((Number)newValue).doubleValue() != ((Number)oldValue).doubleValue();
                } else {
                    return true;                    
                }
            } else {
                return true;
            }
        }
    }
    
	/**
	 * @param fieldName Name of the BinaryField field to be updated.
	 * @param newValues Map of values from the incoming update request
	 * @param oldValues Map of exiting values from the datasource
	 * @return Whether the given field has changed based on it's filename and size by comparing new and old values 
	 */
	protected boolean binaryMetadataIsDifferent(String fieldName, Map newValues, Map oldValues) {
		String filenameFieldName = getFilenameField(fieldName);
		String filesizeFieldName = getFilesizeField(fieldName);
		
		String newName = (String)newValues.get(filenameFieldName);
		String oldName = oldValues != null ? (String)oldValues.get(filenameFieldName) : null;
		
		Number newSize = (Number)newValues.get(filesizeFieldName);
		Number oldSize = oldValues != null ? (Number)oldValues.get(filesizeFieldName) : null;
		
		// Two null file names count as unchanged; one null name against a set one counts as
		// changed.
		boolean namesDiffer = newName == null ? oldName != null : !newName.equals(oldName);
		// A null new size with a non-null old size counts as different, and so does the reverse.
		// Sizes are compared as int, so Integer 100 and Long 100 are equal.
		boolean sizesDiffer = newSize == null ? oldSize != null : oldSize == null ? true : newSize.intValue() != oldSize.intValue();
		
		return namesDiffer || sizesDiffer;
	}

	/**
	 * @param fieldName Name of the BinaryField field to be updated.
	 * @param newValues Map of values from the incoming update request
	 * @param oldValues Map of existing values, or null
	 * @return Whether the given field has changed based on the byte-by-byte comparison
	 * of new and old values
	 */
	protected boolean binaryContentIsDifferent(String fieldName, Map newValues, Map oldValues) {

		// A new value that is not a ByteArrayInputStream cannot be compared byte by byte, so it
		// counts as a change.
		if(!(newValues.get(fieldName) instanceof ByteArrayInputStream)) {
			log.warn("New value of binary field "+ fieldName +" is not a ByteArrayInputStream");
			// We can't meaningfully compare content, so register this as a change
			return true;
		}
		ByteArrayInputStream newStream = ((ByteArrayInputStream)newValues.get(fieldName));
		ByteArrayInputStream oldStream = null;

		// See if old values are present already before bothering with a query on the datasource
		if(oldValues == null || !(oldValues.get(fieldName) instanceof ByteArrayInputStream)) {
			
			// must fetch existing file, which we must do using our primary key(s).
			List pks = getPrimaryKeys();
			if(pks.size() == 0) {
				log.warn("Cannot fetch old value for binary field "+ fieldName +" - DataSource has no primary key field");
				// We can't meaningfully compare content, so register this as a change
				return true;
			}
			Map criteria = new HashMap();
			for(Iterator it = pks.iterator(); it.hasNext();) {
				Object keyName = it.next();
				// Fetch criteria come from the new values, so a primary key missing from them
				// becomes null in the criteria.
				criteria.put(keyName, newValues.get(keyName));
			}
			DSRequest req = new DSRequest(getName(), "fetch");
			req.setCriteria(criteria);
			List outputs = new ArrayList();
			outputs.add(fieldName);
			// Only the binary field itself is fetched.
			req.setOutputs(outputs);
			Map data = null;
			try {
				data = req.execute().getDataMap();
			} catch(Exception e) {
				log.warn("Exception trying to retrieve old value of binary field "+ fieldName, e);
				// We can't meaningfully compare content, so register this as a change
				return true;
			}
			if(data == null) {
				log.warn("Attempt to fetch old value for binary field "+ fieldName +" resulted in no record found");
				// We can't meaningfully compare content, so register this as a change
				return true;
			}
			if(!(data.get(fieldName) instanceof ByteArrayInputStream)) {
				log.warn("Existing value of binary field "+ fieldName +" is not a ByteArrayInputStream");
				// We can't meaningfully compare content, so register this as a change
				return true;
			}
			oldStream = ((ByteArrayInputStream)data.get(fieldName));
			
		} else {
			oldStream = ((ByteArrayInputStream)oldValues.get(fieldName));
		}

		if(oldStream == null) {
			log.warn("Old value for binary field "+ fieldName +" was not provided in lastValues, and we were not able to fetch it");
			// We can't meaningfully compare content, so register this as a change
			return true;
		}
		
		// Rewind both streams before comparing. Earlier code may have read either one already, and
		// a partly read stream would skew the byte-by-byte check.
		newStream.reset();
		oldStream.reset();
		
		while(true) {
			int newByte = newStream.read();
			int oldByte = oldStream.read();
			// read() returns -1 at end of stream. If one stream is shorter, -1 is compared against
			// a real byte, so a length difference counts as a change. For example, bytes 1,2
			// against 1,2,3 differ on the third read (-1 vs 3).
			if(newByte != oldByte) {
				newStream.reset();
				return true;
			}
			// Both streams ended on the same read with every earlier byte equal, so the content is
			// identical.
			if(newByte == -1) {
				return false;
			}
		}
	}

    public String getAuditTypeFieldName() {
        return AuditDSGenerator.getAuditTypeFieldName(this);
    }
    
    public String getAuditRevisionFieldName() {
        return AuditDSGenerator.getAuditRevisionFieldName(this);
    }

    public String getAuditTimestampFieldName() {
        return AuditDSGenerator.getAuditTimestampFieldName(this);
    }
    
    public String getAuditUserFieldName() {
        return AuditDSGenerator.getAuditUserFieldName(this);
    }

    public String getAuditChangedFieldsFieldName() {
        return AuditDSGenerator.getAuditChangedFieldsFieldName(this);
    }

    /**
     * For the given object, set the given properties. Relation fields are set
     * through the relation, fields with a valueXPath are set via that XPath and
     * the other fields are set as bean properties. Failures are logged and the
     * property is ignored.
     */
    public Object setProperties(Map properties, Object target) {
        return setProperties(properties, target, null, true);
    }

    /**
     * For the given object, set the given properties. Relation fields are set
     * through the relation, fields with a valueXPath are set via that XPath and
     * the other fields are set as bean properties. Failures are logged and the
     * property is ignored.
     */
    public Object setProperties(Map properties, Object target, DSRequest dsRequest) {
    	return setProperties(properties, target, dsRequest, true);
    }
    /**
     * For the given object, set the given properties. Relation fields are set
     * through the relation, fields with a valueXPath are set via that XPath and
     * the other fields are set as bean properties. Failures are logged and the
     * property is ignored.
     */
    public Object setProperties(Map properties, Object target, DSRequest dsRequest, boolean clearContext) {

        // A null map is treated as empty: no field is set and the target is returned as it was.
        if (properties == null)
            properties = new HashMap();
        
        JXPathContext context = null;
        Map tryAsBean = null;
        Map adaptedProperties = new HashMap();

        for (Iterator i = properties.keySet().iterator(); i.hasNext();) {
            String fieldName = (String) i.next();

            DSField field = getField(fieldName);
            // Names that are not fields of this DataSource are skipped.
            if (field == null)
                continue;

            Object value = properties.get(fieldName);
            
            // Relation fields are set only through the relation, never by XPath or as bean
            // properties. A failure there is logged and the field skipped.
            if (handlesRelations() && relationFields != null) {
            	// Check for relational syntax
            	RelationFieldInfo relationFieldInfo = relationFields.get(fieldName);
            	if (relationFieldInfo != null) {
            		try {
            			setRelationFieldValue(relationFieldInfo, target, value);
            		} catch (Exception e) {
            			log.warn("Couldn't set property '"+ fieldName +"' for datasource '"+ getName() +"'. Actual error: "+ 
            				(log.isDebugEnabled() ? DataTools.getStackTrace(e) : e.toString()));
            		}
            		continue;
            	}
            }

            String valueXPath = field.getValueWriteXPath();
            // A write XPath takes precedence over the read XPath.
            valueXPath = valueXPath != null ? valueXPath : field.getValueXPath();
            if (valueXPath == null) {
                if(tryAsBean == null) {
                    tryAsBean = new HashMap();
                }
                // A collection or map value is adapted only when the target has a bean property of
                // that name. The adapted value later replaces the raw one placed below.
                if(value instanceof Collection || value instanceof java.util.Map) {
                    try {
                        PropertyDescriptor pd = null;
                        try {
                            pd = new PropertyDescriptor(fieldName, target.getClass());
                        } catch (IntrospectionException ex) {
                            // not a bean property of the target
                        }
                        if(pd != null) {
                            value = adaptValue(pd, field, value, dsRequest);
                            adaptedProperties.put(fieldName, value);
                        }
                    } catch (Exception e) {
                        log.warn("Exception trying to adapt collection/map: " + fieldName + " for datasource: " + getName() 
                                + ".  Actual error: " + e.toString());
                    }
                }
                // The raw value is stored here and is overwritten after the loop if it was
                // adapted.
                tryAsBean.put(fieldName, value);
            } else {
                // One JXPath context is created lazily and shared by every XPath field in this
                // call.
                if (context == null) {
                    context = JXPathContext.newContext(target);
                    context.setFactory(JXPathContextObjectFactory.getInstance());
                }
                // To avoid exceptions when trying to set an element the potential parent of which is null, 
                // use valueXPath up to the last '/' (throw away the last element in the xpath)
                if(valueXPath.contains("/")) {
                    try {
                        context.createPath(valueXPath.substring(0, valueXPath.lastIndexOf("/")));
                    } catch (Exception e) {
                        log.warn("Exception trying to create path for valueXPath: " + valueXPath + " for datasource: "      
                                + getName() + ".  Actual error: " + e.toString());
                    }
                }
                
                Object adaptedValue = value;
                try {
                    Pointer p = context.getPointer(valueXPath);
                    // Only a pointer to a bean property can be adapted; any other pointer gets the
                    // raw value.
                    if (p instanceof BeanPropertyPointer) {
                        BeanPropertyPointer bpp = (BeanPropertyPointer)p;
                        Object bean = bpp.getBean();
                        PropertyDescriptor pd = new PropertyDescriptor(bpp.getPropertyName(), bean.getClass());
                        if(pd != null) {
                            adaptedValue = adaptValue(pd, field, value, dsRequest);
                        }
                    }
                } catch (Exception e) {
                    log.warn("Exception trying to adapt value for valueXPath: " + valueXPath + " for datasource: " + getName() 
                            + ".  Actual error: " + e.toString());
                }
                try {
                    context.setValue(valueXPath, adaptedValue);
                } catch (Exception e) {
                    log.warn("Couldn't set value at valueXPath: " + valueXPath + " for datasource: " + getName() 
                            + " - ignoring.  Actual error: " + e.toString());
                }
            }
        }
        
        // put adapted values back in properties map
        for(Iterator iter = adaptedProperties.keySet().iterator(); iter.hasNext();) {
            Object key = iter.next();
            // Adapted values are written back into the caller's properties map as well as into the
            // bean batch.
            properties.put(key, adaptedProperties.get(key));
            tryAsBean.put(key, adaptedProperties.get(key));
        }
        
        if (tryAsBean != null) {
            try {
                // All plain bean properties are set in one call after the loop, so they are
                // applied after every XPath write.
                DataTools.setProperties(tryAsBean, target, this, null, clearContext);
            } catch (Exception e) {
                log.warn("Exception trying to set properties for datasource: " + getName() + " from: " + tryAsBean 
                        + " to: " + target + ". Actual error: " + e.toString(), e);
            }
        }

        return target;
    }

    //identifies Maps that are DataSource version of field/value Map
    static class DataSourcePropertiesMap extends LinkedHashMap {}


    /**
     * Converts an incoming value to the type taken by the property's setter, using the field's
     * class overrides and, when the field type names a DataSource, that DataSource for nested
     * values. The value must not be null, because its class is read up front.
     */
    private Object adaptValue(PropertyDescriptor pd, DSField field, Object value, DSRequest dsRequest) throws Exception {

        Class javaClass = null;
        Class javaCollectionClass = null;
        Class javaKeyClass = null;

        // Failing to resolve any override class name only logs a warning. The overrides that were
        // not resolved stay null, and conversion still goes ahead.
        try {
            // attempt to retrieve the classes declared in the definition of
            // the field.
            javaClass = _getPropertyJavaClass(field.getName(), field, value);
            String typeName = field.getProperty("javaCollectionClass");
            if (typeName != null) {
                javaCollectionClass = Reflection.classForName(typeName);
            }
            typeName = field.getProperty("javaKeyClass");
            if (typeName != null) {
                javaKeyClass = Reflection.classForName(typeName);
            }
        } catch (Exception e) {
            log.warn(e.getClass().getName() + " " + e.getMessage() + " encountered whilst trying to derive Java classes from override class names for DataSource '" + getName() + "', field name '" + field.getName() + "'");
        }

        Method method = pd.getWriteMethod();
        Class[] argTypes = method.getParameterTypes();

        // Generic type info of the setter's first parameter: its first node is the
        // parameter type itself, the child node holds the element/key/value types.
        List genericInfo = VersionSafeChecker.getGenericParameterTypes(method);

        VersionSafeChecker.GenericParameterNode targetGenericInfo=null;
        if (genericInfo != null && genericInfo.size() > 0) {
            targetGenericInfo = (VersionSafeChecker.GenericParameterNode) genericInfo.get(0);
        }

        // When the first generic node is the setter's parameter type itself, step down to its
        // child node. That way the element, key and value types reach the conversion rather than
        // the container type.
        if (targetGenericInfo != null && targetGenericInfo.getClassByIndex(0) == argTypes[0]) {
            targetGenericInfo = targetGenericInfo.getChildNode();
        }

        ReflectionArgument reflectionArg = new ReflectionArgument(value.getClass(), value, true, true);

        // A write method with no parameters leaves the value unconverted.
        if (argTypes.length > 0) {
            String fieldType = field.getType();
            // No field type means no sub-DataSource, so nested values are converted from Java type
            // information alone.
            DataSource subDataSource = fieldType==null ? null : DataSourceManager.get(fieldType, dsRequest);

            value = Reflection.adaptValue(argTypes[0], targetGenericInfo, reflectionArg, null, subDataSource,
                    javaClass, javaCollectionClass, javaKeyClass, dsRequest);
        }
        return value;
    }

    public List getListProperties(List list) {
        return getListProperties(list, true, true);
    }

    /**
     * One ValidationContext is shared by every item and freed once after the loop. An empty list
     * yields an empty list.
     */
    public List getListProperties(List list, boolean dropExtraFields, boolean dropIgnoredFields) {
        List rtn = new ArrayList();
        ValidationContext vc = new ValidationContext();
        Iterator i = list.iterator();
        while (i.hasNext()) {
            rtn.add(getProperties(i.next(), dropExtraFields, dropIgnoredFields, vc));
        }
        vc.freeResources();

        return rtn;
    }

    /**
     * Drops both undeclared fields and fields marked "ignore".
     */
    public Map getProperties(Object obj) {
        return getProperties(obj, true, true);
    }

    public Map getProperties(Object obj, boolean dropExtraFields, boolean dropIgnoredFields) {
        return getProperties(obj, null, dropExtraFields, dropIgnoredFields);
    }

    //when not using DataSource to input records, slightly more efficient to supply your own ValidationContext,
    //so you can call the freeResources method once at the end
    public Map getProperties(Object obj, boolean dropExtraFields, boolean dropIgnoredFields, ValidationContext validationContext) {
        return getProperties(obj, null, dropExtraFields, dropIgnoredFields, validationContext);
    }

    /**
     * When only a set of properties is requested, undeclared and ignored fields are not dropped.
     */
    public Map getProperties(Object obj, Collection propsToKeep) {
        return getProperties(obj, propsToKeep, false, false);
    }

    public Map getProperties(Object obj, Collection propsToKeep, ValidationContext validationContext) {
        return getProperties(obj, propsToKeep, false, false, validationContext);
    }

    public Map getProperties(Object obj, Collection propsToKeep, boolean dropExtraFields, boolean dropIgnoredFields) {
        return getProperties(obj, propsToKeep, dropExtraFields, dropIgnoredFields, null);
    }

    public Map getProperties(Object obj, Collection propsToKeep, boolean dropExtraFields, boolean dropIgnoredFields, ValidationContext validationContext) {
        return getProperties(obj, propsToKeep, dropExtraFields, dropIgnoredFields, validationContext, null);
    }


    public Map getProperties(Object obj, Collection propsToKeep, boolean dropExtraFields, boolean dropIgnoredFields, ValidationContext validationContext, List recursedList) {
        return getProperties(obj, propsToKeep, dropExtraFields, dropIgnoredFields, validationContext, recursedList, null);
    }

    public Map getProperties(Object obj, Collection propsToKeep, boolean dropExtraFields, boolean dropIgnoredFields, ValidationContext validationContext, List recursedList, Collection propsToDrop) {
        return getProperties(obj, propsToKeep, dropExtraFields, dropIgnoredFields, validationContext, recursedList, propsToDrop, true);
    }

    /**
     * Builds an ordered field/value Map for a bean or Map record. Values come from relations
     * first, then valueXPath, then bean properties or Map entries. Returns null for a null record
     * or for a record already being traversed higher up the same path.
     */
    public Map getProperties(Object obj, Collection propsToKeep, boolean dropExtraFields, boolean dropIgnoredFields, ValidationContext validationContext, List recursedList, Collection propsToDrop, boolean omitNullMapValues) {
        if (obj == null) return null;
        // A Map produced by this method is returned as is, so converting it a second time is a
        // no-op.
        if (obj instanceof DataSourcePropertiesMap) return (DataSourcePropertiesMap) obj;

        // If we're being called recursively, recursedList will be the List for
        // the previous level.  Add ourselves to that list so further recurses
        // can detect that this obj is being traversed again.  Don't add ourselves
        // to the incoming List or that will taint our sibling nodes traversals
        if (recursedList == null) {
            recursedList = new ArrayList();
        } else {
            recursedList = new ArrayList(recursedList);
        }

        // Loops are detected by identity, not equals(). Two equal but distinct objects are still
        // both converted, while A -> B -> A returns null for the inner A.
        if (DataTools.containsByReference(recursedList, obj)) {
            log.warn(obj.getClass().getName() + " contains a (potentially indirect) looping reference to itself.  Returning null for recursed value.");
            return null;
        }

        recursedList.add(obj);

        JXPathContext context = null;
        List tryAsBean = null;
        Map ignoredFields = new HashMap();
        List hadRelation = null;
        List hadXPath = null;
        LinkedHashMap result = new DataSourcePropertiesMap();

        boolean recordIsPlainMap = false;
        // Summary, consolidated-output and summary-function results are plain Maps whose keys need
        // no relation or valueXPath resolution.
        if (validationContext != null && validationContext.dsRequest != null && obj instanceof Map) {
            recordIsPlainMap = validationContext.dsRequest.isSummary();
            if (!recordIsPlainMap) {
                recordIsPlainMap = validationContext.dsRequest.getConsolidatedOutputs() != null &&
                        validationContext.dsRequest.getConsolidatedOutputs().size() > 0;
            }
            if (!recordIsPlainMap) {
                recordIsPlainMap = validationContext.dsRequest.getSummaryFunctionFields() != null &&
                        validationContext.dsRequest.getSummaryFunctionFields().size() > 0;
            }
        }

        List fieldNames = getFieldNames(false);
        Iterator i = fieldNames.iterator();
        while (i.hasNext()) {
            String fieldName = (String) i.next();
            if (propsToKeep != null && !propsToKeep.contains(fieldName)) continue;
            if (propsToDrop != null && propsToDrop.contains(fieldName)) continue;
            DSField field = getField(fieldName);

            // Ignored names are remembered so the Map pass and the case-insensitive property pass
            // below exclude them too.
            if (dropIgnoredFields && field.getBoolean("ignore")) {
                ignoredFields.put(fieldName, "ignore");
                continue;
            }
            // An unknownType field is kept only if the configured "fields" Map declares it by
            // name.
            if (dropExtraFields && field.getBoolean("unknownType", false)) {
                // this field may have been declared but not actually exist in the resulting
                // Java object; only keep it if it is declared in the configured fields
                Map fields = (Map)dsConfig.get("fields");
                if (!fields.containsKey(fieldName)) {
                    continue;
                }
            }


            // Relations are resolved only for beans and ISCMapBean records, never for plain Maps.
            if (handlesRelations() && relationFields != null
                    && !recordIsPlainMap
                    && (!(obj instanceof Map) || (obj instanceof ISCMapBean))) {
                RelationFieldInfo relationFieldInfo = relationFields.get(fieldName);
                if (relationFieldInfo != null) {
                    try {
                        result.put(fieldName, getRelationFieldValue(relationFieldInfo, obj, recursedList, validationContext));
                        if (hadRelation == null) hadRelation = new ArrayList();
                        hadRelation.add(fieldName);
                    } catch (Exception e) {
                        log.warn("Couldn't get value for property '" + fieldName + "' for datasource '" + getName() + "' - ignoring. Actual error: " + (log.isDebugEnabled() ? DataTools.getStackTrace(e) : e.toString()));
                    }
                    // A relation field is never retried as a bean property, even when fetching its
                    // value failed.
                    continue;
                }
            }

            String valueXPath = field.getValueXPath();

            // records that are plain Maps (summary or consolidated results) are not
            // resolved through valueXPath

            if(valueXPath != null && !recordIsPlainMap){
                if (hadXPath == null) hadXPath = new ArrayList();
                hadXPath.add(fieldName);

                // One JXPath context is built per record and reused for all of its valueXPath
                // fields.
                if (context == null) context = JXPathContext.newContext(obj);

                context.setLenient(true);

                // Additional validation is switched on only around this lookup. The finally block
                // switches it off again even when the lookup throws.
                JXPathBeanPointer.enableAdditionalValidation();

                try {
                    Object value = null;
                    // A multiple field collects every match. With no match the value is null
                    // rather than an empty list.
                    if (field.isMultiple()) {
                        List valueList = null;
                        Iterator valueIterator = context.iterate(valueXPath);
                        while (valueIterator.hasNext()) {
                            if (valueList == null) valueList = new ArrayList();
                            valueList.add(valueIterator.next());
                        }
                        value = valueList;
                    } else value = context.getValue(valueXPath);


                    DataSource subDS = null;
                    if (validationContext != null) {
                        subDS = validationContext.getType(field.getType());
                    } else {
                        subDS = DataSourceManager.get(field.getType(), null);
                    }

                    // The XPath result goes through the field's sub-DataSource when the field type
                    // names one.
                    if (subDS != null) {
                        value = getSubValue(subDS, field, value, dropExtraFields, dropIgnoredFields, validationContext, recursedList, omitNullMapValues);
                    }
                    result.put(fieldName, value);
                } catch (Exception e) {
                    log.warn("Couldn't get value at valueXPath: " + valueXPath + " for datasource: " + getName() + " - ignoring.  Actual error: " + e.toString());
                } finally {
                    JXPathBeanPointer.disableAdditionalValidation();
                }
            } else {
                if (tryAsBean == null) tryAsBean = new ArrayList();
                tryAsBean.add(fieldName);
            }
        }

        // The bean/Map pass is skipped only when extra fields are dropped, every field was
        // resolved by relation or XPath, and no property list was given.
        if (!dropExtraFields || tryAsBean != null || propsToKeep != null) {
            Map beanValues = null;
            // For a plain Map, beanValues starts empty and is filled from the Map's entries
            // further down.
            if (obj instanceof Map && !(obj instanceof ISCMapBean)) {
                beanValues = new HashMap();
            } else {
                System.nanoTime();

                try {
                    // retrieve only the properties that were asked for
                    if (propsToKeep != null) {
                        // Copy before removing, so the caller's propsToKeep is not modified.
                        // Fields already resolved by XPath or relation are not read again.
                        if (hadXPath != null) {
                            propsToKeep = new ArrayList(propsToKeep);
                            propsToKeep.removeAll(hadXPath);
                        }
                        if (hadRelation != null) {
                            propsToKeep = new ArrayList(propsToKeep);
                            propsToKeep.removeAll(hadRelation);
                        }

                        beanValues = DataTools.getProperties(obj, propsToKeep);
                    } else {
                        if (hadXPath != null && tryAsBean != null) tryAsBean.removeAll(hadXPath);
                        if (hadRelation != null && tryAsBean != null) tryAsBean.removeAll(hadRelation);
                        if (dropExtraFields) {
                            beanValues = DataTools.getProperties(obj, tryAsBean);
                        } else {
                            // Bean properties are matched to fields ignoring case, for example
                            // property "firstname" becomes field "firstName". The first matching
                            // field wins. A property with no matching field keeps its own name.
                            Set<String> beanProperties = DataTools.getPropertyDescriptors(obj).keySet();
                            // walk the object's property list and map each property name to the
                            // field name that matches it ignoring case; properties without a
                            // matching field are kept as they are
                            Set<String> normalizedProperties = new LinkedHashSet<String>();
                            List<String> dsFields = _getFieldNames();
                            for (String prop : beanProperties) {
                                if (dsFields.contains(prop)) {
                                    normalizedProperties.add(prop);
                                } else {
                                    boolean foundNormalized = false;
                                    for (int i1 = 0; i1 < dsFields.size(); i1++) {
                                        if (dsFields.get(i1).toLowerCase().equals(prop.toLowerCase())) {
                                            normalizedProperties.add(dsFields.get(i1));
                                            foundNormalized = true;
                                            break;
                                        }
                                    }
                                    if (!foundNormalized) {
                                        normalizedProperties.add(prop);
                                    }
                                }
                            }
                            if(ignoredFields != null) {
                                normalizedProperties.removeAll(ignoredFields.keySet());
                            }
                            if (hadXPath != null) normalizedProperties.removeAll(hadXPath);
                            if (hadRelation != null) normalizedProperties.removeAll(hadRelation);
                            beanValues = DataTools.getProperties(obj, normalizedProperties);
                        }
                    }
                } catch (Exception e) {
                    log.warn("Couldn't get values: " + tryAsBean.toString() + " for datasource: " + getName() + " - ignoring.  Actual error: " + e.toString());
                }
            }

            // for each bean value, convert it through the field's sub-DataSource
            // if there is one
            System.nanoTime();
            Iterator i1 = beanValues.keySet().iterator();
            while (i1.hasNext()) {
                String key = i1.next().toString();

                // Removing through the iterator keeps the key-set iteration valid.
                if (propsToDrop != null && propsToDrop.contains(key)) {
                    i1.remove();
                    continue;
                }

                DSField field = getField(key.toString());

                // Values that already serialize themselves as JSON are not run through a
                // sub-DataSource.
                if (field != null && !(beanValues.get(key) instanceof IToJSON)) {
                    try {
                        DataSource subDS = null;
                        if (validationContext != null) {
                            System.nanoTime();

                            subDS = validationContext.getType(field.getType());
                        } else {
                            subDS = DataSourceManager.get(field.getType(), null);
                        }

                        if (subDS != null) {
                            Object value = getSubValue(subDS, field, beanValues.get(key), dropExtraFields, dropIgnoredFields, validationContext, recursedList, omitNullMapValues);
                            beanValues.put(key, value);
                        }
                    } catch (Exception e) {
                        log.warn("Error looking for sub-DataSource " + field.getType() + " in datasource: " + getName(), e);
                    }

                }
            }

            // Map keys considered, in order of choice: the requested properties; otherwise the
            // fields left for bean lookup when extra fields are dropped; otherwise every Map key
            // except ignored fields.
            if (obj instanceof Map) {
                Iterator i2 = null;
                if (propsToKeep != null) i2 = propsToKeep.iterator();
                else if (dropExtraFields) i2 = tryAsBean.iterator();
                else {
                    i2 = DataTools.mapDisjunction((Map) obj, ignoredFields).keySet().iterator();
                }
                Set objKeys = ((Map)obj).keySet();
                while (i2.hasNext()) {
                    Object key = i2.next();
                    if (propsToDrop != null && propsToDrop.contains(key)) continue;
                    if (beanValues.get(key) != null);
                    else {
                        Object value = ((Map) obj).get(key);
                        DSField field = getField(key.toString());
                        if (field != null && !(value instanceof IToJSON)) {
                            try {
                                DataSource subDS = null;
                                if (validationContext != null) {
                                    subDS = validationContext.getType(field.getType());
                                } else {
                                    subDS = DataSourceManager.get(field.getType(), null);
                                }

                                if (subDS != null) {
                                    value = getSubValue(subDS, field, value, dropExtraFields, dropIgnoredFields, validationContext, recursedList, omitNullMapValues);
                                }
                            } catch (Exception e) {
                                log.warn("Error looking for sub-DataSource " + field.getType() + " in datasource: " + getName(), e);
                            }

                        }
                        // A null is kept only when nulls are not being omitted and the key really
                        // exists in the Map. An explicit null entry is therefore kept, while an
                        // absent key is not added.
                        if (value != null || (!omitNullMapValues && objKeys.contains(key))) beanValues.put(key, value);
                    }
                }
            } else if (config.getBoolean("supportDynamicBeans", false) && tryAsBean != null
                    && dropExtraFields
                    && dynamicBeanMarker != null && dynamicBeanMarker.isAssignableFrom(obj.getClass())) {
                // Dynamic beans are read through their get(String) method only when
                // supportDynamicBeans is set, extra fields are dropped and the record's class is
                // assignable to dynamicBeanMarker. Only fields still without a value are fetched.
                try {
                    Method getter = Reflection.findMethod(obj, "get");
                    if (getter != null) {
                        Iterator i2 = tryAsBean.iterator();
                        while (i2.hasNext()) {
                            String propertyName = (String) i2.next();
                            if (beanValues.get(propertyName) == null) {
                                String[] params = new String[] { propertyName };
                                Object value = getter.invoke(obj, params);
                                DSField field = getField(propertyName.toString());
                                if (field != null && !(value instanceof IToJSON)) {
                                    try {
                                        DataSource subDS = null;
                                        if (validationContext != null) {
                                            subDS = validationContext.getType(field.getType());
                                        } else {
                                            subDS = DataSourceManager.get(field.getType(), null);
                                        }

                                        if (subDS != null) {
                                            value = getSubValue(subDS, field, value, dropExtraFields, dropIgnoredFields, validationContext, recursedList, omitNullMapValues);
                                        }
                                    } catch (Exception e) {
                                        log.warn("Error looking for sub-DataSource " + field.getType() + " in datasource: " + getName(), e);
                                    }

                                }
                                // Null results from get(String) are not stored.
                                if (value != null) beanValues.put(propertyName, value);
                            }
                        }
                    }
                } catch (Exception e) {
                    // no get() method: nothing to mine from this object
                    if (!(e instanceof NoSuchMethodException))
                        log.warn("Error trying to mine dynamic bean.  Actual error: " + e.toString());
                }
            }
            // XPath fields never take a bean or Map value. A failed XPath lookup therefore leaves
            // the field absent instead of falling back to a property of the same name.
            if (hadXPath != null) {
                Iterator i2 = hadXPath.iterator();
                while (i2.hasNext()) {
                    Object key = i2.next();
                    if (hadXPath.contains(key)) beanValues.remove(key);
                }
            }

            // Values already in the result from relations or XPath take precedence over bean and
            // Map values.
            DataTools.putAllNotPresent(result, beanValues);
        }

        // Post-processing pass over declared fields, run once the result is complete.
        i = fieldNames.iterator();
        while (i.hasNext()) {
            String fieldName = (String) i.next();
            Object value = result.get(fieldName);
            // Plain Dates become ISCDate or ISCTime according to the field's simple base type,
            // keeping the same milliseconds. Other base types leave the Date unchanged.
            if (value != null && value instanceof Date &&
                    !(value instanceof ISCDate) && !(value instanceof ISCTime)) {
                DSField field = getField(fieldName);
                String fieldType = null;
                try {
                    BasicDataSource bds_this = (BasicDataSource) this;
                    fieldType = bds_this.getSimpleBaseType(field.getType());
                    if ("date".equals(fieldType)) {
                        value = new ISCDate(((Date) value).getTime());
                        result.put(fieldName, value);
                    } else if ("time".equals(fieldType)) {
                        value = new ISCTime(((Date) value).getTime());
                        result.put(fieldName, value);
                    }
                } catch (Exception e) {
                    log.warn("Unable to look up simpleBaseType for field: " + fieldName, e);
                    // If the base type cannot be looked up, the binary handling below is skipped
                    // for this field as well.
                    continue;
                }
            }

            // retrieve the keys of the result map and check whether we need to handle
            // any binary fields, i.e. turn an InputStream into a Base64 string
            if (validationContext != null && validationContext.getEncodeBinaryFields()) {
                // these are the fields that should be encoded, check the value type against
                // known stream types
                DSField field = getField(fieldName);
                if (field != null && field.shouldEncodeInResponse()) {
                    // A File is opened and then encoded as a stream. A missing file is logged and
                    // not encoded.
                    if (value instanceof File) {
                        try {
                            value = new FileInputStream((File)value);
                        } catch (FileNotFoundException ex) {
                            log.warn("Failed to open file " + ((File)value).getName() + ". Skipping.", ex);
                            value = null;
                        }
                    }
                    if (value instanceof InputStream) {
                        try {
                            String encoded = DataTools.base64Encode((InputStream)value);
                            result.put(fieldName, encoded);
                        } catch (Exception ex) {
                            log.warn("Failed to read from input stream. Skipping.", ex);
                        }
                    }
                    else if (value instanceof byte[]) {
                        String encoded = DataTools.base64Encode((byte[])value);
                        result.put(fieldName, encoded);
                    }
                    else if (value instanceof Byte[]) {
                        // Boxed bytes are unboxed element by element, since base64Encode is given
                        // a primitive byte[].
                        byte[] work = new byte[((Byte[])value).length];
                        for (int j=0; j<work.length; j++) {
                            work[j] = ((Byte[])value)[j];
                        }
                        String encoded = DataTools.base64Encode(work);
                        result.put(fieldName, encoded);
                    }
                }
            }
        }
        return result;

    }

    /**
     * Converts a nested value through subDS. A JSONFilter over a Collection keeps its bean filter
     * on each item. A single non-Collection value for a non-multiple field becomes one record. A
     * Collection becomes a list of records. A Map keeps its keys, converting only values that are
     * not serializable. Any other single value of a multiple field becomes a one-element list.
     * Null stays null.
     */
    private Object getSubValue(final DataSource subDS, final DSField field, Object value, boolean dropExtraFields, boolean dropIgnoredFields, ValidationContext validationContext, List recursedList, boolean omitNullMapValues) {
        System.nanoTime();

        if (value == null) return null;

        //value may be a map, or an xpath wrapper
        if (value instanceof JSONFilter && ((JSONFilter)value).getObj() instanceof Collection) {
            JSONFilter filter = (JSONFilter)value;
            List list = new ArrayList();
            Collection valueCollection = (Collection)filter.getObj();
            Iterator i = valueCollection.iterator();
            while (i.hasNext()) {
                Object item = i.next();
                // Each item is rewrapped with the same bean filter, so the filter still applies
                // inside the sub-DataSource.
                final IBeanFilter beanFilter = filter.getBeanFilter();
                Map record = subDS.getSubProperties(new JSONFilter(item, beanFilter), dropExtraFields, dropIgnoredFields, validationContext, recursedList, omitNullMapValues);
                list.add(record);
            }
            return list;

        } else if (!(value instanceof Collection) && !field.isMultiple()) {
            Object result = subDS.getSubProperties(value, dropExtraFields, dropIgnoredFields, validationContext, recursedList, omitNullMapValues);
            return result;
        } else {
            List list = new ArrayList();
            if (value instanceof Collection) {
                Iterator i = ((Collection)value).iterator();
                while (i.hasNext()) {
                    Map record = subDS.getSubProperties(i.next(), dropExtraFields, dropIgnoredFields, validationContext, recursedList, omitNullMapValues);
                    list.add(record);
                }
            } else if (value instanceof Map) {
                // keep the Map: serializable values stay as they are, the others are
                // converted through the sub-DataSource
                Map map = new LinkedHashMap();
                Iterator i = ((Map)value).keySet().iterator();
                while (i.hasNext()) {
                    Object key = i.next();
                    Object mapValue = ((Map)value).get(key);
                    // Serializable Map values are copied unchanged. Only the others are converted
                    // into records.
                    if (isSerializable(mapValue)) {
                        map.put(key, mapValue);
                    } else {
                        Map record = subDS.getSubProperties(mapValue, dropExtraFields, dropIgnoredFields, validationContext, recursedList, omitNullMapValues);
                        map.put(key, record);
                    }
                }
                return map;
            } else {
                // single value of a multiple field: convert it and wrap it in a list
                list.add(subDS.getSubProperties(value, dropExtraFields, dropIgnoredFields, validationContext, recursedList, omitNullMapValues));
            }
            return list;
        }
    }

    

	// extract a sub-object's properties as a Map, using the JSONFilter's bean filter when one is given
    private Map getSubProperties(Object value, boolean dropExtraFields, boolean dropIgnoredFields,
            ValidationContext validationContext, List recursedList, boolean omitNullMapValues) {
		System.nanoTime();
		Map record = null;
		JSONFilter filter = null;
		IBeanFilter beanFilter = null;
		
        if (value instanceof JSONFilter) {
            filter = (JSONFilter) value;
            value = filter.getObj();
            beanFilter = filter.getBeanFilter();
        }
		
		try {
	        // The null-control filter is checked first so omitNullMapValues reaches filters that
	        // accept it, and without a bean filter the plain property extraction is used.
	        if (beanFilter instanceof IContextBeanFilterWithNullControl) {
	            record = ((IContextBeanFilterWithNullControl) beanFilter).filter(value, validationContext, omitNullMapValues);
	        } else if (beanFilter instanceof IContextBeanFilter) {
	            record = ((IContextBeanFilter) beanFilter).filter(value, validationContext);
	        } else {
	            record = getProperties(value, null, dropExtraFields, dropIgnoredFields, validationContext, recursedList, null, omitNullMapValues);
	        }
		} catch (Exception e) {
			log.warn("Error trying to get sub-object properties", e);
		}
		return record;
	}

	/**
	 * True only for String, Number, Boolean, Date and enum values, and false for null.
	 */
	private boolean isSerializable(Object obj) {	
		return obj instanceof String || 
			   obj instanceof Number ||
			   obj instanceof Boolean ||
			   obj instanceof Date ||
			   VersionSafeChecker.isEnum(obj);
	}


    public ErrorReport validate(Map data, boolean reportMissingRequiredFields) throws Exception {
        return validate(data, reportMissingRequiredFields, null);
    }

    public ErrorReport validate(Map data, boolean reportMissingRequiredFields, ValidationContext context) throws Exception {
        return validate(data, reportMissingRequiredFields, context, false);
    } 

    public ErrorReport validate(Map data, boolean reportMissingRequiredFields, ValidationContext context, boolean mergeValidatedValues)
            throws Exception {
        boolean localContext = false;
        if (context == null) { 
            context = new ValidationContext();
            localContext = true;
        }
        // Validation checks properties only when missing required fields are not to be reported,
        // so absent required fields then raise no error.
        context.setPropertiesOnly(!reportMissingRequiredFields);
        Map validated = (Map) toRecords(data, context);
        
        if(mergeValidatedValues){
            // merge validated values back into the data, skipping nulls
            DataTools.mapMergeNonNull(validated, data);
        }
            
        // Only a context created here is freed, and a caller-supplied context is left for the
        // caller to free.
        if (localContext) context.freeResources();
            
        Map errors = context.getErrors();
        // Only the first ErrorReport in the context's error map is returned, or null when the
        // context collected no errors at all.
        return errors == null ? null : (ErrorReport) errors.values().toArray()[0];
        
    }

    /**
     * Returns the given report unchanged, without looking at the data.
     */
    @Deprecated
    public ErrorReport validate(Map data, ErrorReport errors) throws Exception {
        return errors;
    }

    public ErrorReport validateRecord(Map data, ErrorReport errors, ValidationContext context) throws Exception {
        return errors;
    }
    
    // returns a DSResponse carrying the validation errors, or null if the request is valid
    public DSResponse validateDSRequest(DSRequest dsRequest) throws Exception {
        // already validated: nothing to do
        if (dsRequest.getValidated()) {
            return null;
        }
       
       boolean isAuditDataSource = isAuditDataSource();
       // Audit DataSources skip validation unless datasource.validateAuditDS is true (default
       // false), but their values are still passed through schemaDrivenSafeDeepClone.
       if(isAuditDataSource && !config.getBoolean("datasource.validateAuditDS", false)) {
           // skip validation for internal Audit datasources
           dsRequest.setValues(schemaDrivenSafeDeepClone(dsRequest.getValueSets()));
           dsRequest.setValidated(true);
           return null;
       }
           
       
        List errors = validateDSRequest(this, dsRequest);
        if (errors != null) {
            Logger.validation.info("Validation error: "
                    + DataTools.prettyPrint(errors));
            DSResponse dsResponse = new DSResponse(this);
            dsResponse.setStatus(-4);
            dsResponse.setErrors(errors);
            return dsResponse;
        }
        // Marking the request validated makes any later call return null at once.
        dsRequest.setValidated(true);
        return null;
    }
    
    
    /**
     * This base class returns the same object, so the caller's values are shared rather than
     * copied.
     */
    public Object schemaDrivenSafeDeepClone(Object src) throws Exception {
        log.warn("This DataSource does not support schema-driven clone - returning the original");
        return src;
    }

    public static List validateDSRequest(DataSource dataSource, DSRequest dsRequest) throws Exception {
        String operationType = dsRequest.getOperationType();

        // A remove is never validated, even though it modifies data, while a "validate" operation
        // is.
        if (!isRemove(operationType) && (isModificationOperation(operationType)
                                      || "validate".equals(operationType))) {
               

            ValidationContext context = new ValidationContext();
            if ("partial".equals(dsRequest.getValidationMode()))
                context.setPropertiesOnly(true);
            
            context.setRPCManager(dsRequest.getRPCManager());
            context.setRequestContext(dsRequest.getRequestContext());
            
            // An update always validates properties only, whatever validationMode says, so
            // required fields left out of the request are not reported.
            if(dsRequest.getOperationType().equals("update")) {
                context.setPropertiesOnly();
            }
            
            context.setDSRequest(dsRequest);
            dsRequest.setValidatedValues(dataSource.toRecords(dsRequest.getValueSets(), context));
            // The context is freed straight after conversion, and its errors are read afterwards.
            context.freeResources();
            if (log.isDebugEnabled())
                log.debug("post-validation valueSet: " + DataTools.prettyPrint(dsRequest.getValueSets()));
            Map errors = context.getErrors();
            if (errors != null) {
                // convert errors to implied form for reporting to the client
                errors = ErrorReport.toImpliedForm(errors);

                // The implied-form error map is wrapped in a one-element list.
                List errorList = new ArrayList();
                errorList.add(errors);
                return errorList;
            }
        }
        return null;
    }

    public Map validateOperationBinding(DSRequest dsRequest, Map operationBinding) throws Exception {
        return operationBinding;
    }


    public DSResponse executeFetch(DSRequest req) throws Exception {
        return notSupported(req);
    }

    public DSResponse executeRemove(DSRequest req) throws Exception {
        return notSupported(req);
    }

    public DSResponse executeAdd(DSRequest req) throws Exception {
        return notSupported(req);
    }

    public DSResponse executeUpdate(DSRequest req) throws Exception {
        return notSupported(req);
    }

    public DSResponse executeReplace(DSRequest req) throws Exception {
        return notSupported(req);
    }


    public DSResponse executeDownload(DSRequest req) throws Exception {
        return notSupported(req);
    }


    public DSResponse executeCustom(DSRequest req) throws Exception {
        return notSupported(req);
    }

    public DSResponse executeClientExport(DSRequest req) throws Exception {
        return notSupported(req);
    }

    public DSResponse executeStoreTestData(DSRequest req) throws Exception {
        return notSupported(req);
    }

    public DSResponse executeGetTestData(DSRequest req) throws Exception {
        return notSupported(req);
    }

    public DSResponse executeLoadDS(DSRequest req) throws Exception {
        // return this DataSource's name and config as a single record
        Map result = new HashMap();
        result.put("dsName", this.getName());

        result.put("dsData", JSTranslater.instance().toJS(this.getConfig()));

        DSResponse dsResponse = new DSResponse(this);
        // The result record holds dsName and dsData rather than this DataSource's fields, so data
        // filtering is bypassed.
        dsResponse.setBypassDataFilter(true);
        List list = new ArrayList();
        list.add(result);
        dsResponse.setData(list);

        return dsResponse;
    }


    /**
     * Every execute method without an override ends here and throws instead of returning a
     * response.
     */
    protected DSResponse notSupported(DSRequest req) throws Exception {
        // The operation type comes from the request, so it is HTML-escaped before it goes into the
        // message.
        throw new OperationNotSupportedException("Operation type '" + DataTools.escapeHTML(req
                .getOperationType()) + "' not supported by this DataSource (" + getName() + ")");
    }

    /**
     * True only when neither serviceNamespace nor constructor is set and dataProtocol is absent or
     * "iscServer".
     */
    public boolean usesSCServerProtocol() {
        Object serviceNamespace = dsConfig.get("serviceNamespace");
        Object constructor = dsConfig.get("constructor");

        Object dataProtocol = dsConfig.get("dataProtocol");

        boolean result = serviceNamespace == null && constructor == null &&
            (dataProtocol == null || dataProtocol.equals("iscServer"));
        return result;
    }

  /**
   * Common code handling FileSource operations on this DataSource.
   * @param req DSRequest originating this operation
   * @throws Exception implementing-subclass specific
   * @return DSResponse output of the FileSource operation
   */
    public DSResponse executeFileSource(DSRequest req) throws Exception {
        String operationType = req.getOperationType();

        String operationId = operationType;

        DSRequest work = null;

        String versionField = getFileVersionField();
        if (versionField != null) {
            DSField dsField = getField(versionField);
            if (dsField == null) {
                if (!versionField.isEmpty()) {
                    log.warn("DataSource " + getName() + " specifies fileVersionField: '" + versionField + "', but does not specify a field of that name. Automatic file versioning will be disabled");
                }
                versionField = null;
            } else if (!simpleTypeInheritsFrom(dsField.getType(), "datetime")) {
                log.warn("DataSource " + getName() + " specifies fileVersionField: '" + versionField + "', but that field is not a 'datetime' or subtype. Automatic file versioning will be disabled");
                versionField = null;
            }
        }

        List<String> extensionFields = getFileExtensionFields();

        Map<String, Object> values = null;
        Map<String, Object> nativeValues = null;
        Map<String, Object> nativeFileSourcePrimaryKeys = null;

        if ("listFiles".equals(operationType)) {
            if (!req.getIsAdvancedCriteria()) {
                values = req.getCriteria();
            }
        } else
            values = req.getValues();


        String fullFilename = "listFiles".equals(operationType) ? "" : getFullFilename(values);
        if (values != null) {
            DataTools.removeNullValuedKeys(values);
            DataTools.removeEmptyStringValuedKeys(values);

            nativeValues = getFileSourceNativeValues(values);
            nativeFileSourcePrimaryKeys = getFileSourceNativePrimaryKeys(values);
        }

        Object monitor = new Object();
        if ("uniqueName".equals(operationType) ||
                "saveFile".equals(operationType) || "renameFile".equals(operationType)) {
            monitor = getFileSourcePrimaryKeyMonitor(values);
        }
        synchronized (monitor) {
            if ("getFile".equals(operationType) || "hasFile".equals(operationType)) {
                // validate
                DSResponse response = requireFileSourceField(values, "Field is required", DataTools.makeList("fileName"));
                if (response != null) return response;

                warnFileSourceField(values, "not provided for fileSource:" + operationType + " operation", "fileType", "fileFormat", "tenantId");

                // known to be missing: answer with a sample file, if any
                if (FileSourceCaches.isInNegativeCache(this, fullFilename)) {
                    DSResponse sampleResponse = sampleFileResponse(req, values, operationType);
                    if (sampleResponse != null) {
                        convertXmlToJsIfRequested(req, sampleResponse);
                        return sampleResponse;
                    }
                    return new DSResponse();
                }

                Map file = FileSourceCaches.getFromCache(this, fullFilename);
                // served from the cache
                if (file != null) {
                    List data = new ArrayList();
                    data.add(new HashMap(file));
                    DSResponse resp = new DSResponse(data);
                    convertXmlToJsIfRequested(req, resp);
                    return resp;
                }
                if (FileSourceCaches.useCache) log.debug("FileSource file '" + fullFilename + "' not found in FileSourceCaches.  Ready to look it up in the FileSource system");

                work = new DSRequest(getName(), "fetch");

                work.setCriteria(nativeFileSourcePrimaryKeys);
                                // allOwners operations: filter for the owner
                if (("allOwners".equals(req.getOperationId()) || "allOwnersXmlToJs".equals(req.getOperationId())) &&
                    values.containsKey("ownerId")) {
                  work.getCriteria().put("ownerId", values.get("ownerId"));
                }
                if (versionField != null) {
                    work.setSortBy("-" + versionField);
                }

                String textMatchStyle = req.getTextMatchStyle();
                if (textMatchStyle != null && config.getBoolean("datasource.FileSource.applyRequestMatchStyle", true)) {
                    work.setTextMatchStyle(textMatchStyle);
                }

            } else if ("getFileVersion".equals(operationType) || "hasFileVersion".equals(operationType)) {
                if (versionField == null) {
                    String msg = "'getFileVersion' API called for DataSource " + getName() + " but that DataSource does not " +
                            "specify a fileVersionField property.  Cannot continue.";
                    log.warn(msg);
                    throw new Exception(msg);
                }
                List<String> requiredFields = new ArrayList<String>();
                requiredFields.add("fileName");
                requiredFields.add(versionField);
                DSResponse response = requireFileSourceField(values, "Field is required", requiredFields);
                if (response != null) return response;

                warnFileSourceField(values, "not provided for fileSource:" + operationType + " operation", "fileType", "fileFormat", "tenantId");



                work = new DSRequest(getName(), "fetch");

                work.setCriteria(nativeFileSourcePrimaryKeys);
                work.getCriteria().put(versionField, values.get(versionField));

            } else if ("listFiles".equals(operationType)) {
                work = new DSRequest(getName(), "fetch");
                if (req.getIsAdvancedCriteria()) {
                  AdvancedCriteria criteria = req.getAdvancedCriteria();
                  values = new HashMap<String, Object>();

                  // keep fileType, fileFormat and tenantId from the criteria so they can be
                  // filled into the results later
                  Object defaultType = req.getCriteriaValue("fileType");
                  if (defaultType != null) values.put("fileType", defaultType);
                  Object defaultFormat = req.getCriteriaValue("fileFormat");
                  if (defaultFormat != null) values.put("fileFormat", defaultFormat);
                  Object defaultTenantId = req.getCriteriaValue("tenantId");
                  if (defaultTenantId != null) values.put("tenantId", defaultTenantId);

                  if (("allOwners".equals(req.getOperationId()) || "allOwnersXmlToJs".equals(req.getOperationId()))) {
                    Object defaultOwnerId = req.getCriteriaValue("ownerId");
                    if (defaultOwnerId != null) {
                      values.put("ownerId", defaultOwnerId);
                    }
                  }

                    AdvancedCriteria remappedCriteria = CriteriaUtils.remapFields(criteria, getFileSourceFieldMapToNative());
                    if (remappedCriteria != null) work.setCriteria(remappedCriteria);
                } else {
                    // use values as the criteria directly
                    work.setCriteria(DataTools.remapRow(values, getFileSourceFieldMapToNative(), true));
                }

                // if datasource is fileVersioned, return only latest versions
                if (versionField != null) {


                    Map summ = new HashMap();
                    summ.put(versionField, SummaryFunctionType.MAX);
                    work.setSummaryFunctions(summ);

                    // get the latest version, retaining the key fields
                    List<String> groupFields = getFileSourceNativeKeys(FS_PRIMARY_KEYS);
                    Map<String, String> remap = this.getFileSourceFieldMapToNative();

                    // what we're about to do here is
                    // A. group on the file keys, taking the latest version.
                    // B. fetch again, matching the keys and version of each group
                    work.setGroupBy(groupFields);

                    List<Map> grouped = work.execute().getDataList();
                    if (grouped.size() == 0) return new DSResponse();

                    // make sure we have the version field as well
                    if (!groupFields.contains(versionField)) {
                        groupFields.add(versionField);
                    }

                    // create an advancedCriteria; one AND clause per group, matching all of its fields
                    LogicalCriterion[] lc = new LogicalCriterion[grouped.size()];
                    for (int i=0; i<grouped.size(); i++) {
                        Map record = grouped.get(i);
                        SimpleCriterion[] sc = new SimpleCriterion[groupFields.size()];
                        for (int j=0; j<sc.length; j++) {
                            String field = groupFields.get(j);
                            // case of fileType and fileFormat should not matter
                            OperatorBase operatorId = field.equals(remap.get("fileType")) || field.equals(remap.get("fileFormat")) ?
                                            DefaultOperators.IEquals : DefaultOperators.Equals;
                            sc[j] = new SimpleCriterion(field, operatorId, record.get(field));
                        }
                        lc[i] = new LogicalCriterion(DefaultOperators.And, sc);
                    }

                    AdvancedCriteria ac = new AdvancedCriteria(DefaultOperators.Or, lc);
                    work = new DSRequest(getName(), "fetch");
                    work.setAdvancedCriteria(ac);
                }

            } else if ("listFileVersions".equals(operationType)) {
                if (versionField == null) {
                    String msg = "'listFileVersions' API called for DataSource " + getName() + " but that DataSource does not " +
                            "specify a fileVersionField property.  Cannot continue.";
                    log.warn(msg);
                    throw new Exception(msg);
                }

                if (values.containsKey(versionField)) {
                    values.remove(versionField);
                }

                DSResponse response = requireFileSourceField(values, "Field is required", FS_PRIMARY_KEYS);
                if (response != null) return response;

                work = new DSRequest(getName(), "fetch");

                work.setCriteria(getFileSourceNativeValues(values));

                work.setSortBy("-" + versionField);

            } else if ("uniqueName".equals(operationType)) {
                DSResponse response = requireFileSourceField(values, "Field is required", FS_PRIMARY_KEYS);
                if (response != null) return response;
                String baseFileName = (String) values.get("fileName");

                String firstFileName = (String) values.get("firstFileName");

                String indexPrefix = (String) values.get("indexPrefix");
                if (indexPrefix == null) indexPrefix = "";

                String indexSuffix = (String) values.get("indexSuffix");
                if (indexSuffix == null) indexSuffix = "";

                String prefixMode = (String) values.get("prefixMode");
                if (baseFileName != null && !baseFileName.isEmpty() &&
                        !indexPrefix.isEmpty() && "number".equals(prefixMode)) {
                    char last = baseFileName.charAt(baseFileName.length()-1);
                    if (!Character.isDigit(last)) indexPrefix = "";
                }

                values.remove("fileName");
                values.remove("firstFileName");
                values.remove("indexPrefix");
                values.remove("indexSuffix");
                values.remove("prefixMode");

                Map<String, Object> criteria = getFileSourceNativeValues(values);
                if (versionField != null) {
                    criteria.remove(versionField);
                }

                AdvancedCriteria allNamesCrit = AdvancedCriteria.fromCollections(criteria);
                long index = getNextUniqueNameIndex("fileName", allNamesCrit, firstFileName,
                        baseFileName, indexPrefix, indexSuffix, true, null, req.getRPCManager());

                String fileName = index == 1 && firstFileName != null ? firstFileName :
                        baseFileName + (index > 1 ? indexPrefix + index + indexSuffix : "");
                values.put("fileName", fileName);

                boolean skipAdd = "uniqueNameNoAdd".equals(req.getOperationId());

                // incorporate any meta data the user may have provided
                values.putAll(req.getCriteria());

                if (!skipAdd && versionField != null) {
                    values.put(versionField, new Date());
                }

                Map uniqueRecord = skipAdd ? values : new DSRequest(getName(), "add", req.getRPCManager()).
                        setValues(values).execute().getRecord();
                uniqueRecord.remove("fileNameLength");
                return new DSResponse(uniqueRecord);

            } else {

                Date timestamp = new Date();

                // 1. validate
                DSResponse response = requireFileSourceField(values, "Field is required", FS_PRIMARY_KEYS);
                if (response != null) return response;

                // 2. does file exist ?
                DSRequest existingFileRequest = new DSRequest(getName(), "fetch", req.getRPCManager());
                Object criteria = null;
                if (req.getIsAdvancedCriteria()) {
                  criteria = new AdvancedCriteria(DefaultOperators.And,
                                                  AdvancedCriteria.fromCollections(nativeFileSourcePrimaryKeys).asCriterion(),
                                                  req.getAdvancedCriteria().asCriterion());
                } else {
                  criteria = new HashMap(nativeFileSourcePrimaryKeys);
                  ((Map) criteria).putAll(req.getCriteria());
                  // if saveFile operation, we do NOT want to match existing ownerId
                  if ("saveFile".equals(operationType) &&
                      ("allOwners".equals(req.getOperationId()) || "allOwnersXmlToJs".equals(req.getOperationId()))) {
                    ((Map) criteria).remove("ownerId");
                  }
                }

                existingFileRequest.setCriteria(criteria);

                if ("removeFileVersion".equals(operationType)) {
                    existingFileRequest.setOperationId("hasFileVersion");
                    existingFileRequest.getCriteria().put(versionField, values.get(versionField));
                } else {
                    existingFileRequest.setOperationId("hasFile");
                }
                existingFileRequest.setOutputs(getPrimaryKeys());
                Map<String, Object> existingFile = existingFileRequest.execute().getDataMap();

                Date replaceVersion = null;
                Map<String, Object> replaceRecord = null;
                if (existingFile!=null && versionField != null) {
                    DSRequest versionsRequest = new DSRequest(getName(), "fetch", req.getRPCManager());
                    versionsRequest.setOperationId("listFileVersions");
                    versionsRequest.setCriteria(nativeFileSourcePrimaryKeys);
                    versionsRequest.setOutputs(getCustomFileSourceFieldNames(FS_PRIMARY_KEYS));
                    versionsRequest.getOutputs().add(versionField);
                    versionsRequest.getOutputs().addAll(getPrimaryKeys());
                    versionsRequest.setSortBy(versionField);
                    List<Map> versions = versionsRequest.execute().getDataList();

                    int maxVersions = dsConfig.getInt("maxFileVersions", 20);
                    if (versions.size()>=maxVersions) {
                        replaceRecord = versions.get(0);
                        replaceVersion = (Date) replaceRecord.get(versionField);
                    }
                }

                if ("saveFile".equals(operationType)) {
                    // 3. There's no match or, with versioning, the version limit isn't reached, so an add can proceed
                    if (existingFile == null || (versionField != null && replaceVersion == null)) {
                        work = new DSRequest(getName(), "add");
                        work.setValues(nativeValues);
                        // 4. otherwise the existing file or its oldest version is replaced
                    } else {
                        // do we have an authoritative key?  if so, an add is needed, otherwise an update
                        if (versionField != null && getPrimaryKeys().contains(versionField)) {
        		            work = new DSRequest(getName(), "add");
                        } else {
                            work = new DSRequest(getName(), "update");
                        }

                        if (replaceRecord != null)
                            work.setCriteria(replaceRecord);
                        else
                            work.setCriteria(existingFile);
                        if (versionField != null && getPrimaryKeys().contains(versionField)) {
                            // remove the oldest version before adding the new one
                            DSRequest removeRequest = new DSRequest(getName(), "remove");
                            Map removeCriteria = new HashMap(replaceRecord);
                            removeRequest.setCriteria(removeCriteria);
                            removeRequest.setOperationId("removeFile");
                            removeRequest.setRPCManager(req.getRPCManager());
                            removeRequest.setClientRequest(req.isClientRequest());
                            DSResponse removeResponse = removeRequest.execute();
                            if (removeResponse.statusIsError()) return removeResponse;
                            work.setValues(nativeValues);
                        }
                        work.setFieldValue(getFileContentsField(), values.get("fileContents"));
                    }
        	        for (String fieldName : extensionFields) {
        	            work.setFieldValue(fieldName, values.get(fieldName));
        	        }

                    if (versionField != null) {
                        work.setFieldValue(versionField, timestamp);
                    }
                    String lastModifiedFieldName = getFileLastModifiedField();
                    if (lastModifiedFieldName != null) {
                        DSField lastModifiedField = getField(lastModifiedFieldName);
                        if (lastModifiedField != null && !"modifierTimestamp".equals(lastModifiedField.getType())) {
                            work.setFieldValue(lastModifiedFieldName, timestamp);
                        }
                    }
                } else if ("renameFile".equals(operationType)) {
                    // 3. destination should not exist
                    if (existingFile != null) {
                        DSResponse error = new DSResponse(this);
                        error.setFailure("destination file already exists");
                        return error;
                    }
                    Map<String, Object> oldValues = req.getOldValues();
                    // 4. source should exist
                    DSResponse error = requireFileSourceField(oldValues, "Field is required in oldValues", FS_PRIMARY_KEYS);
                    if (error != null) return error;
                    DSRequest sourceFileRequest = new DSRequest(getName(), "fetch");
                    Map<String, Object> sourceNativePrimaryKeys = getFileSourceNativePrimaryKeys(oldValues);
                    sourceFileRequest.setCriteria(sourceNativePrimaryKeys);
                    // changing primary key fields requires a remove and an add instead of an update
                    Map updatingPrimaryKeys = DataTools.subsetMap(nativeFileSourcePrimaryKeys, getPrimaryKeys());
                    boolean mustRemoveAndAdd = updatingPrimaryKeys.size() > 0;
                    // for an update in place only the key fields are needed
                    if (!mustRemoveAndAdd) {
                    sourceFileRequest.setOutputs(getPrimaryKeys());
                    }
                    List<Map<String, Object>> sourceFileList = sourceFileRequest.execute().getDataList();
                    // 5. no source file - return 'source file does not exist' error
                    if (sourceFileList == null || sourceFileList.size() == 0) {
                        // In case of sample file showing from bundled dirs we want to deny write
                        // operations with 'read only' message.
                        if (isSampleWithoutRow(oldValues, sourceNativePrimaryKeys, req)) {
                            return SampleDataSourceLocations.readOnlyFailure(this, oldValues.get("fileName"));
                        }
                        error = new DSResponse(this);
                        error.setFailure("source file does not exist");
                        return error;
                    }
                    Map<String, Object> sourceFile = new HashMap<String, Object>(sourceFileList.get(0));
                    // 6. remove(orig) and save(new)
                    if (mustRemoveAndAdd) {
                       //do a remove first
                       DSRequest removalRequest = new DSRequest(getName(), "remove");
                       removalRequest.setCriteria(DataTools.subsetMap(sourceFile, getPrimaryKeys()));
                       /*  In the case of DataSources with a fileVersionField specified,
                           rename operations wholly replace the source File, irrespective of
                           file version. */
                       if (versionField != null) {
                           removalRequest.setAllowMultiUpdate(true);
                           removalRequest.getCriteria().remove(versionField);
                       }
                       removalRequest.setOperationId("removeFile");
                       removalRequest.inheritClientContext(req);
                       DSResponse removal = removalRequest.execute();
                       if (removal.statusIsError()) return removal;
                       // re-add the file under the new keys
                       work = new DSRequest(getName(), "add");
                       operationId = "saveFile";
                       if (versionField == null) {
                           work.setValues(DataTools.mapUnion(nativeFileSourcePrimaryKeys, sourceFile));
                       } else {
                           List remappedList = new ArrayList();
                           for (int i = 0; i < sourceFileList.size(); i++) {
                                String lastMod = getFileLastModifiedField();
                                if (lastMod != null) {
                                    sourceFileList.get(i).put(lastMod, timestamp);
                                }
                                remappedList.add(DataTools.mapUnion(nativeFileSourcePrimaryKeys, sourceFileList.get(i)));
                            }
                            work.setValues(remappedList);
                        }
                    } else
                    // 7. update source file with new keys
                    {
                        work = new DSRequest(getName(), "update");
                        if (versionField == null)
                            work.setCriteria(sourceFile);
                        else
                        {
                            work.setAllowMultiUpdate(true);
                            work.setCriteria(sourceNativePrimaryKeys);
                            work.getCriteria().remove(versionField);
                        }
                        work.setValues(nativeFileSourcePrimaryKeys);
                    }
                } else if ("removeFile".equals(operationType)) {
                    // 3. Does file exist
                    if (existingFile == null) {
                        // In case of sample file showing from bundled dirs we want to deny write
                        // operations with 'read only' message.
                        if (isSampleWithoutRow(values, nativeFileSourcePrimaryKeys, req)) {
                            return SampleDataSourceLocations.readOnlyFailure(this, values.get("fileName"));
                        }
                        DSResponse success = new DSResponse(this);
                        success.setSuccess();
                        return success;
                    }

                    work = new DSRequest(getName(), "remove");
                    work.setCriteria(existingFile);
                    if (versionField != null) {
                        work.setAllowMultiUpdate(true);
                        work.setCriteria(new HashMap(nativeFileSourcePrimaryKeys));
                        work.getCriteria().remove(versionField);
                    }

                } else if ("removeFileVersion".equals(operationType)) {
                    // 3. OK to not have a match...
                    if (existingFile == null) {
                        DSResponse success = new DSResponse(this);
                        success.setSuccess();
                        return success;
                    }

                    work = new DSRequest(getName(), "remove");
                    work.setCriteria(existingFile);
                }
            }

            if (work==null) throw new OperationNotSupportedException("operationType: '" + DataTools.escapeHTML(operationType) +
                    "' is not supported by executeFileSource() for dataSource: '" + getName() + "'");

            if (shouldRemoveFileContentsOutput(operationType, work.getOperationType(), req.getOutputs())) {
                List<String> fieldNames = _getFieldNames();
                List<String> outputs = new ArrayList(fieldNames);
                outputs.remove(getFileContentsField());
                work.setOutputs(outputs);
            }

            work.setOperationId(operationId);
            work.inheritClientContext(req);
            if (!work.isAllowMultiUpdateExplicitlySet()) work.setAllowMultiUpdate(req.getAllowMultiUpdate());
            if (!work.getOperationType().equals("add") &&
                ("allOwners".equals(req.getOperationId()) || "allOwnersXmlToJs".equals(req.getOperationId()))) {
              work.setAttribute("skipAuthentication", true);
            }
            if (req.getSortBy() != null && work.getSortBy() == null) {
                work.setSortBy(req.getSortBy());
            }

            DSResponse response = null;
            try {
                response = work.execute();
            } catch (Exception e) {
                String message = e.getMessage();
                if (message != null && message.toLowerCase().indexOf("incorrect string value") != -1) {
                    throw new Exception("Data encoding error - please ensure your file is in UTF-8 format");
                } else {
                    throw e;
                }
            }

            if (!work.getOperationType().equals("fetch")) response.setInvalidateCache(true);

            try {
                response.setData(DataTools.remapObject(response.getDataList(), getFileSourceFieldMapFromNative()));
            } catch (Exception ex) {
                log.warn("Caught exception attempting to remap response data; data will not be remapped", ex);
            }

            // Fill in fileType, fileFormat and tenantId from the request where the DataSource
            // has no field for them.
            Object defaultType = null;
            Object defaultFormat = null;
            Object defaultTenantId = null;
            if (values != null) {
                if (getFileTypeField() == null) defaultType = values.get("fileType");
                if (getFileFormatField() == null) defaultFormat = values.get("fileFormat");
                if (getFileTenantIdField() == null) defaultTenantId = values.get("tenantId");
            }
            if (defaultType != null || defaultFormat != null || defaultTenantId != null) {
                List<Map<String, Object>> data = response.getDataList();
                for (Map<String, Object> record : data) {
                    if (defaultType != null) record.put("fileType", defaultType);
                    if (defaultFormat != null) record.put("fileFormat", defaultFormat);
                    if (defaultTenantId != null) record.put("tenantId", defaultTenantId);
                }
                response.setData(data);
            }

            // Sample files are added to listFiles results here.
            // Other operations use an appended sampleFileResponse.
            Object fileType = "listFiles".equals(operationType) ? listFilesCriteriaValue(req, values, "fileType") : null;
            if ("listFiles".equals(operationType) && SampleDataSourceLocations.applies(this, fileType, req)) {
                List<Map<String, Object>> samples = SampleDataSourceLocations.listFiles(
                        SampleDataSourceLocations.propertyKeyForFileType((String) fileType),
                        fileType,
                        listFilesCriteriaValue(req, values, "fileFormat"),
                        listFilesCriteriaValue(req, values, "fileName"),
                        req);
                if (!samples.isEmpty()) {
                    List<Map<String, Object>> data = response.getDataList();
                    Set<String> present = new HashSet();
                    for (Map<String, Object> record : data) {
                        present.add(fileSourceKey(record));
                    }
                    for (Map<String, Object> sample : samples) {
                        if (!present.contains(fileSourceKey(sample))) {
                            data.add(sample);
                        }
                    }
                    response.setData(data);
                    response.setDropExtraFields(false);
                }
            }

            if (("removeFile".equals(operationType) || "saveFile".equals(operationType)) &&
                (config.getList("project.datasources", new ArrayList()).contains("ds://" + getName()))) {
              // a project DataSource definition changed, so drop the cached DataSources
              DataSourceManager.clearAllDataSourceCaches();
            }

            // removeFile, saveFile, renameFile, removeFileVersion - get rid of any file caching
            if ("removeFile".equals(operationType) || "saveFile".equals(operationType) ||
                "renameFile".equals(operationType) || "removeFileVersion".equals(operationType)) {
                log.debug("'" + operationType + "' operation performed on FileSource file '"
                        + fullFilename + "'; removing any entries from the FileSourceCaches");
                FileSourceCaches.removeFromCache(this, fullFilename);
                FileSourceCaches.removeFromNegativeCache(this, fullFilename);
                if ("renameFile".equals(operationType) && req.getOldValues() != null) {
                    String oldFilename = getFullFilename(req.getOldValues());
                    FileSourceCaches.removeFromCache(this, oldFilename);
                    FileSourceCaches.removeFromNegativeCache(this, oldFilename);
                }
            }

            if ("getFile".equals(operationType) || "hasFile".equals(operationType)) {
                List<Map<String, Object>> data = response.getDataList();
                if (data.size() == 0) {
                    DSResponse sampleResponse = sampleFileResponse(req, values, operationType);
                    if (sampleResponse != null) {
                        response = sampleResponse;
                    }
                }
                if (data.size() == 0) {
                   if (FileSourceCaches.useNegativeCache) log.debug("FileSource file '" + fullFilename + "' not found. Adding to the negative cache");
                   FileSourceCaches.addToNegativeCache(this, fullFilename);
                } else if ("getFile".equals(operationType) ||
                           FileSourceCaches.useCache && FileSourceCaches.hasFileReturnsContents) {
                    if (FileSourceCaches.useCache) log.debug("FileSource file '" + fullFilename + "' found. Adding to the cache");
                    Map firstRecord = data.get(0);
                    if (cacheFileRecordNormally(fullFilename, values, firstRecord)) {
                        FileSourceCaches.addToCache(this, fullFilename, firstRecord);
                    }
                }
            }
            convertXmlToJsIfRequested(req, response);
            return response;
        }
    }
	
	private DSResponse sampleFileResponse(DSRequest req, Map<String, Object> values, String operationType) throws Exception {
		// File contents are read for getFile, or for any operation when hasFile is configured to
		// return contents.
		boolean includeData = "getFile".equals(operationType) || FileSourceCaches.hasFileReturnsContents;
		// A null return means the sample file does not apply or was not found, and the caller goes
		// on without it.
		if (!SampleDataSourceLocations.applies(this, values.get("fileType"), req)) return null;
		Map<String, Object> sample = SampleDataSourceLocations.readFile(SampleDataSourceLocations.propertyKeyForFileType((String) values.get("fileType")), values, req, includeData);
		if (sample == null) return null;
		List<Map<String, Object>> data = new ArrayList<Map<String, Object>>();
		data.add(sample);
		DSResponse response = new DSResponse(this);
		response.setData(data);
		// The sample record may hold fields that this data source does not declare, and they are
		// kept.
		response.setDropExtraFields(false);
		return response;
	}

	/**
	 * Is this data source backed by a sample file that applies to the supplied file record,
	 * and considered "present" because it is not overridden by a row in the data source?
	 * 
	 * @param values - values for a filesource record, i.e. something that would be found (or could be created) in the data source
	 * @param nativeKeys - native primary keys for values
	 * @return true if a sample file exists and no row in the data source matches the native keys
	 * @throws Exception
	 */
	private boolean isSampleWithoutRow(Map<String, Object> values, Map<String, Object> nativeKeys, DSRequest req) throws Exception {
		if (!SampleDataSourceLocations.applies(this, values.get("fileType"), req)) return false;
		// is there actually a file?
		if (SampleDataSourceLocations.findFile(SampleDataSourceLocations.propertyKeyForFileType((String) values.get("fileType")), values, req) == null) return false;
		// we have a file
		// see if there's a row for this
		DSRequest anyOwner = new DSRequest(getName(), "fetch");
		// The keys are copied so that the fetch criteria do not share the caller's map. Only
		// primary keys are fetched, because only existence matters.
		anyOwner.setCriteria(new HashMap<String, Object>(nativeKeys));
		anyOwner.setOutputs(getPrimaryKeys());
		List rows = anyOwner.execute().getDataList();
		
		// no rows means this is a file, not an explicitly flagged row in the database
		if (rows == null || rows.isEmpty()) return true;
		return false;
	}

	/**
	 * Returns the value for a field from the passed values, falling back to the request's advanced criteria
	 */
	private static Object listFilesCriteriaValue(DSRequest req, Map<String, Object> values, String fieldName) {
		// A key present in values wins, even when its value is null. Advanced criteria are
		// consulted only when the key is absent.
		if (values != null && values.containsKey(fieldName)) return values.get(fieldName);
		return req.getIsAdvancedCriteria() ? req.getCriteriaValue(fieldName) : null;
	}
	
	private static String fileSourceKey(Map<String, Object> record) {
		// For example, "main", "ds" and "xml" give "main.ds.xml". A missing part shows up as
		// "null".
		return record.get("fileName") + "." + record.get("fileType") + "." + record.get("fileFormat");
	}

	/**
	 * Returns false only when the tenanted key was pointed at an already cached null-tenant
	 * record. In that case the caller must not cache firstRecord under the full key as well.
	 */
	private boolean cacheFileRecordNormally(String fullFilename, Map values, Map firstRecord) {
		// no tenantId in the values, so there is no ambiguity at all
		if (!values.containsKey("tenantId")) return true;
		Object tenantId = values.get("tenantId");
		// no ambiguity unless a list of tenant ids was passed
		if (!(tenantId instanceof List)) return true;
		
		String tenantIdField = getFileTenantIdField();		
		// the record returned belongs to a specific tenant
		if (firstRecord.get(tenantIdField) != null) return true;
		
		// the record returned is the null-tenant (default) version of the file
		String nullFilename = getFileSourceCacheKey(values, false);
		Map nullFile = FileSourceCaches.getFromCache(this, nullFilename);
		if (nullFile != null) {
			// map the tenanted key to the already cached null-tenant record
			FileSourceCaches.addToCache(this, fullFilename, nullFile);
			return false;
		} else {
			// This also seeds the null-tenant key with the default record, then returns true so
			// the caller caches it under the full key too.
			FileSourceCaches.addToCache(this, nullFilename, firstRecord);  // there may not be a cache entry for the null version of this
			return true;
		}
		
	}

	/**
	 * When mangling duplicate values of a text field, so "Hello there" becomes "Hello there 2",
	 * return the next available index (the "2" in the previous example).
	 *
	 * @return Next available index value
	 * @throws Exception
	 */
	public long getNextUniqueNameIndex(String fieldName, AdvancedCriteria allNamesCrit, String firstIdValue, 
	                                   String baseIdValue, 
	                                   String indexPrefix, 
                                       String indexSuffix, 
                                       boolean ignoreGaps, 
                                       Long indexSeed, RPCManager rpc) throws Exception {

		// An indexSeed is honoured only when prefix, suffix and firstIdValue are all empty.
		// Otherwise it is dropped, and counting starts at 1.
		if (indexSeed != null && !(StringUtils.isEmpty(indexSuffix) && StringUtils.isEmpty(indexPrefix) && StringUtils.isEmpty(firstIdValue))) {
			log.warning("getNextUniqueNameIndex(): using an indexSeed requires that indexPrefix, indexSuffix, and firstIdValue all be empty; ignoring indexSeed");
			indexSeed = null;
		}
		
		if (allNamesCrit == null) allNamesCrit = new AdvancedCriteria(null);

		// The pattern accepts either the unsuffixed first value, or base + prefix + a positive
		// integer with no leading zero + suffix. For base "Hello there" and prefix " ", it matches
		// "Hello there" and "Hello there 12", but not "Hello there 012".
		String regexp = escapeForRegExp(firstIdValue != null ? firstIdValue : baseIdValue);
		regexp += "|" + escapeForRegExp(baseIdValue + indexPrefix, "[1-9][0-9]*", indexSuffix);
		allNamesCrit.addCriteria(fieldName, DefaultOperators.Regexp, "^(" + regexp + ")$");

		DSRequest work = new DSRequest(getName(), "fetch", rpc);
		work.setAdvancedCriteria(allNamesCrit);
		if (ignoreGaps) {
			// Sorting by the length key first, then by value, both descending, makes string order
			// agree with numeric order: "Hello there 10" is longer than "Hello there 9", so it
			// sorts first even though "9" > "1" as text.
			work.setSortBy(new ArrayList() {{add("-" + fieldName + "Length"); add("-" + fieldName);}});
			work.setStartRow(0L);
			// Two rows are enough, because the only reason to look past the first row is when the
			// first row is firstIdValue itself.
			work.setEndRow(2L);
		}
		DSResponse response = work.execute();

		// if no matching rows, then it's quite simple!
		long rowCount = response.getRowCount();
		long index = indexSeed != null ? indexSeed.longValue() : 1;
		// When nothing matches, the seed is returned, or 1 when there is no seed. The caller
		// treats 1 as "use the value unsuffixed".
		if (rowCount == 0) return index;

		List<Map> records = response.getDataList();
		if (ignoreGaps) {
			// Here we're just returning the largest suffix found, plus one, ignoring any gaps.
			// The unsuffixed value counts as index 1, so the first suffix generated is at least 2.
			if (index == 1) index++;
			// records are sorted longest and highest first
			String topMangling = (String) records.get(0).get(fieldName);
			if (firstIdValue != null && firstIdValue.equals(topMangling) && records.size() > 1) {
				// the top record is firstIdValue itself, so use the second one
				topMangling = (String) records.get(1).get(fieldName);
			}
			if (topMangling != null) {
				long topSuffix = getLongSuffixFromMangling(topMangling, baseIdValue, indexPrefix, indexSuffix);
				// The index is only ever raised, never lowered. A top value of "Hello there 7"
				// gives 8, and a seed above 8 is kept as is.
				if (topSuffix >= index) index = topSuffix + 1;
			}

		} else {
			// In this case we're looking for precise gaps, so we keep advancing if we
			// see the current value.
			Set<Long> suffixes = new HashSet<Long>();
			for (Map record : records) {
				suffixes.add(getLongSuffixFromMangling((String) record.get(fieldName), baseIdValue, indexPrefix, indexSuffix));
			}
			// This finds the lowest free index at or above the start. Suffixes {1, 2, 4}, where
			// the unsuffixed value counts as 1, give 3.
			while (suffixes.contains(index)) {
				index++;
			}
		}
		return index;
	}

	private static String escapeForRegExp(String value) {
		// Every character that is not a letter, digit, apostrophe or whitespace gets a backslash,
		// so "a.b" becomes "a\.b" and matches literally.
		return value.replaceAll("([^a-zA-Z0-9'\\s])", "\\\\$1"); 
	}

	private static String escapeForRegExp(String prefix, String regexp, String suffix) {
		return escapeForRegExp(prefix) + regexp + escapeForRegExp(suffix);
	}

	// Return the number starting after baseIdValue + indexPrefix, ending before indexSuffix
	private static long getLongSuffixFromMangling(String mangling, String baseIdValue, String indexPrefix, String indexSuffix) {
		// For base "Hello there", prefix " ", no suffix and mangling "Hello there 12", the number
		// runs from 12 to 14 and parses as 12. Text that is not a number there makes
		// Long.parseLong throw NumberFormatException.
		int startIndex = baseIdValue.length();
		if (indexPrefix != null) startIndex += indexPrefix.length();
		int endIndex = mangling.length();
		if (indexSuffix != null) endIndex -= indexSuffix.length();
		if (startIndex < endIndex) return Long.parseLong(mangling.substring(startIndex, endIndex));
		// no suffix present: the unmangled value counts as 1
		return 1;
	}

	private boolean shouldRemoveFileContentsOutput(String fileSrcOpType, String innerOpType, List<String> clientOutputs) {
		// file contents are the point of these operations
		if ("getFile".equals(fileSrcOpType) || "getFileVersion".equals(fileSrcOpType))
			return false;
		// do we potentially need to preserve fileContents for caching?
		if ("hasFile".equals(fileSrcOpType) && FileSourceCaches.useCache && FileSourceCaches.hasFileReturnsContents)
			return false;
		DSField fileContentsField = getField(getFileContentsField());
		// When no contents field is declared, there is nothing to remove.
		if (fileContentsField == null) return false;
		// Audited change history needs the contents when a row is added or updated, so they stay.
		if ("change".equals(fileContentsField.get("audit")) && ("add".equals(innerOpType) || "update".equals(innerOpType)))
			return false;
		if (clientOutputs != null && clientOutputs.contains("fileContents")) return false;
		// it's OK to remove it
		return true;
	}
	
	protected void convertXmlToJsIfRequested(DSRequest req, DSResponse response) {

		// if we are handling an "xmlToJs" operation, convert to JS
		if (response.statusIsError()) return;
		if (!"xmlToJs".equals(req.getOperationId()) && !"allOwnersXmlToJs".equals(req.getOperationId())) return;

		List<Map<String, Object>> data = response.getDataList();
		for (Map<String, Object> record : data) {
			Object contents = record.get("fileContents");
			// Non-string contents, such as binary data, are left untouched.
			if (contents == null || !(contents instanceof String)) continue;
			String xmlString = (String) contents;
			// A failure on one record leaves that record as XML and does not stop the others.
			try {
				boolean missingDSIsNotFatal = "true".equals(req.getHttpServletRequest().getParameter("missingDSIsNotFatal"));
				String jsString = BuiltinRPC.xmlToJsString(xmlString, missingDSIsNotFatal, req);
				record.put("fileContentsJS", jsString);
			} catch (Exception ex) {
				// leave as XML
				log.warn("Error running xmlToJs on\n" + xmlString + "\nMessage: " + ex.getMessage());					
			}						
		}
		// Records were changed in place. Setting the list again gives the response the same data
		// explicitly.
		response.setData(data);
	}	
	
	
	/**
	 * Checks that each of the given FileSource fields that is configured on this data source
	 * has a value in the passed values.
	 * 
	 * @param values The values to check
	 * @param errorMessage The error message added for each missing field
	 * @param fieldNames The filesource names of the fields to check for
	 * @return Null if all fields are present, otherwise a response carrying an error per missing field
	 */
	protected DSResponse requireFileSourceField(Map<String, Object> values, String errorMessage, List<String> fieldNames) {
		List<String> missingFields = new LinkedList<String>();
		Map<String, String> fileSourceFieldMap = getFileSourceFieldMapToNative();
		
		for (String fieldName : fieldNames) {
			// A FileSource field with no native mapping does not exist on this data source, so it
			// cannot be required.
			if (fileSourceFieldMap.get(fieldName) == null) continue;  // not configured and therefore not present by definition
			if (values.containsKey(fieldName)) continue;
			
			missingFields.add(fieldName);
		}

		// The response holds one error per missing field, all with the same message. A null return
		// means the values passed.
		if (missingFields.size() > 0) {
			DSResponse response = new DSResponse(this);
			for (String fieldName : missingFields) {
				response.addError(fieldName, errorMessage);
			}
			return response;
		}

		return null;
	}

	private List getCustomFileSourceFieldNames(List<String> fieldNames) {
		List custom = new ArrayList();
		Map<String, String> fileSourceFieldMap = getFileSourceFieldMapToNative();
		for (String fieldName : fieldNames) {
			// Unmapped names give null entries, so the result keeps the same size and order as the
			// input.
			custom.add(fileSourceFieldMap.get(fieldName));
		}
		return custom;
	}
	
	/**
	 * Like requireFileSourceField(), but just a log warning for FS fields that are missing
	 */
	protected void warnFileSourceField(Map<String, Object> values, String message, String... fieldNames) {

		Map<String, String> fileSourceFieldMap = getFileSourceFieldMapToNative();

		for (String fieldName : fieldNames) {
			if (fileSourceFieldMap.get(fieldName) == null) continue;  // not configured and therefore not present by definition
			if (values.containsKey(fieldName)) continue;

			log.warn("field '" + fieldName + "': " + message);
		}
	}
	
	/**
	 * Remap the passed map from FileSource field names into the native field names
	 * 
	 * @param values values to be remapped
	 * @return remapped values, or an empty HashMap if values is null
	 */
	protected Map<String, Object> getFileSourceNativeValues(Map values) {
		if (values == null) return new HashMap<String, Object>();
		return DataTools.remapRow(values, getFileSourceFieldMapToNative(), false);
	}

	/**
	 * Remap the passed list of field names from FileSource names to native names.
	 * 
	 * @param keys Fieldnames as they would be referenced in the FileSource API
	 * @return Fieldnames as they are configured on this data source
	 */
	protected List<String> getFileSourceNativeKeys(List keys) {
		return DataTools.remapKeys(keys, getFileSourceFieldMapToNative(), false);
	}
	
	/**
	 * The inverse of getFileSourceNativeValues().  Remap values from the native field names into the FileSource field names.
	 * Returns an empty HashMap for null.
	 * 
	 * @param values Values for a single record with native field names
	 * @return Values with field names remapped to FileSource names
	 */
	protected Map<String, Object> getFileSourceNonNativeValues(Map values) {
		if (values == null) return new HashMap<String, Object>();
		return DataTools.remapRow(values, getFileSourceFieldMapFromNative(), false);
	}
	
	/**
	 * From a map in FileSource representation, take the FileSource primary key fields and return
	 * them remapped to the native field names.  Returns an empty HashMap for null.
	 * 
	 * @param values
	 * @return HashMap of primary keys and values in the native naming scheme
	 */
	protected Map<String, Object> getFileSourceNativePrimaryKeys(Map values) {
		if (values == null) return new HashMap<String, Object>();
		// The subset is taken in FileSource names and remapped afterwards, so only key fields
		// reach the native map.
		Map<String, Object> primaryKeys = DataTools.subsetMap(values, FS_PRIMARY_KEYS);
		return getFileSourceNativeValues(primaryKeys);
	}
	
	/**
	 * From a map in native representation, remap to FileSource names and return the FileSource
	 * primary key fields.  Returns an empty HashMap for null.
	 * 
	 * @param values
	 * @return HashMap of primary keys and values in the FileSource naming scheme
	 */
	protected Map<String, Object> getFileSourceNonNativePrimaryKeys(Map values) {
		if (values == null) return new HashMap<String, Object>();
		Map<String, Object> nonNativeValues = getFileSourceNonNativeValues(values);
		Map<String, Object> primaryKeys = DataTools.subsetMap(nonNativeValues, FS_PRIMARY_KEYS);
		return primaryKeys;
	}
	
	/**
	 * Derive a string from the passed values that identifies the primary key of the file source backed data source.
	 * Used to synchronize file set up, i.e. to create specific monitor objects for the given key.
	 * @param values record with values
	 * @return mutex name
	 */
	protected String getFileSourcePrimaryKeyMonitor(Map values) {
		String monitor = "fileSourceMonitor_" + getName();
		Map<String, Object> fileSourcePrimaryKeys = getFileSourceNativePrimaryKeys(values);
				
		for (String pkFragment : fileSourcePrimaryKeys.keySet()) {
			// The file name is left out of the key. Different files with the same type, format and
			// tenant therefore share one monitor.
			if ("fileName".equals(pkFragment)) continue;  // would rather not have the whole filename registered in the strings table
			Object pkFragmentValue = fileSourcePrimaryKeys.get(pkFragment);
			if (pkFragmentValue != null) monitor += "_" + pkFragmentValue.toString();
		}

		// append prevailing sandbox to prevent a coordination lock from
		// one sandbox blocking work in other sandboxes
        try {
            // Any failure here is swallowed below, so the monitor falls back to a key without the
            // sandbox part.
            String prevailingSandbox = getPrevailingSandboxOrDbName();
            if (prevailingSandbox != null) monitor += "_" + prevailingSandbox;
        } catch (Exception e) {
            // ignored
        }        
        
        // Synchronizing on a String is only correct if equal keys share one object. Interning
        // gives them that, across requests and threads.
        return monitor.intern();  // interned so equal keys share one monitor object
    }
    
    protected String getPrevailingSandboxOrDbName() throws Exception {
        String dbName = getConfig().getString("dbName");
        if (dbName == null) return null;
        
        // The lookup is reflective, so this class has no compile-time link to DBSandbox. Without a
        // sandbox, the dbName itself is the suffix.
        String prevailingSandbox = (String) Reflection.invokeStaticMethod("com.belvenix.sql.DBSandbox", "getPrevailingSandboxName", new Object[]{dbName});
        return prevailingSandbox == null ? dbName : prevailingSandbox;
    }
	
	protected Map<String, String> getFileSourceFieldMapToNative() {
		if (!fileSourceFieldMapInitialized) {
			// Every role is resolved once, so that both directions of the map are filled before
			// anything remaps through them. The fileName role comes first because its discovery
			// may in turn resolve fileContents.
			setFileNameField(getFileNameField());
			setFileTypeField(getFileTypeField());
			setFileFormatField(getFileFormatField());
			setFileSizeField(getFileSizeField());
			setFileLastModifiedField(getFileLastModifiedField());
			setFileContentsField(getFileContentsField());
			setFileTenantIdField(getFileTenantIdField());
			fileSourceFieldMapInitialized = true;
		}
		return fileSourceFieldMapToNative;
	}
	
	protected Map<String, String> getFileSourceFieldMapFromNative() {
		// make sure the maps are initialized
		getFileSourceFieldMapToNative();
		return fileSourceFieldMapFromNative;
	}
	
	protected final void setFileSourceField(String fsName, String nativeName) {
		// The inverse map must stay in step: the reverse entry for the replaced native name is
		// dropped before the new one is added.
		String oldNativeName = fileSourceFieldMapToNative.put(fsName, nativeName);
		if (oldNativeName != null) fileSourceFieldMapFromNative.remove(oldNativeName);
		if (nativeName != null) fileSourceFieldMapFromNative.put(nativeName, fsName);
	}
	
	public final void setFileNameField(String fieldName) {
		setFileSourceField("fileName", fieldName);
	}

	public final void setFileTypeField(String fieldName) {
		setFileSourceField("fileType", fieldName);
	}

	public final void setFileFormatField(String fieldName) {
		setFileSourceField("fileFormat", fieldName);
	}
	
	public final void setFileContentsField(String fieldName) {
		setFileSourceField("fileContents", fieldName);
	}

	public final void setFileSizeField(String fieldName) {
		setFileSourceField("fileSize", fieldName);
	}	
	
	public final void setFileLastModifiedField(String fieldName) {
		setFileSourceField("fileLastModified", fieldName);
	}	
	
	public final void setFileTenantIdField(String fieldName) {
		setFileSourceField("tenantId", fieldName);
	}	
	
    /**
     * Returns the field that stores the filename on this DataSource.
     * @return Field which specifies the filename for a record in this DataSource
     */
	public String getFileNameField() {
		// A null lookup result is stored too. containsKey is then true, so a missing optional
		// field is resolved only once and never searched again.
		if (!fileSourceFieldMapToNative.containsKey("fileName")) setFileNameField(getFileNameFieldWithoutCache());
    	return fileSourceFieldMapToNative.get("fileName");
	}
	
	protected String getFileNameFieldWithoutCache() {
    	String fileNameField = dsConfig.getString("fileNameField");
    	if (fileNameField != null) return fileNameField;
    	
    	// check for binary field with combined filename and type fields
    	if (!preventFileContentsRecursion) {
			String fileContentsFieldName = getFileContentsField();
			DSField fileContentsField = getField(fileContentsFieldName);
			if (fileContentsField != null && fileContentsField.isBinary()) {
				String binaryFileNameField = getFilenameField(fileContentsField);

				if (binaryFileNameField != null) return binaryFileNameField;
			}
    	}
    	
    	// look for an obvious "fileName" field
    	if (getField("fileName") != null) return "fileName";

        // also allow "name" and "title"
        if (getField("name") != null) return "name";
        if (getField("title") != null) return "title";

		// otherwise default to the primary key field, if there is only one and it is a text field
		List pks = getPrimaryKeys();    		
		if (pks != null && pks.size() == 1) {
			DSField pk = getField(pks.get(0).toString());
			// The single primary key is used only when it is a text field.
			if ("text".equals(pk.getType())) return pk.getName();
		}				
		
		// This is the last resort. The default name is returned even though no such field may
		// exist.
		log.error("DataSource.getFileNameField: No suitable field found for '" + getName() + "'"); 
		return "fileName";
	}

	/** 
	 * Returns the field that holds the actual "contents" of a file stored in this DataSource.
	 */	
	public String getFileContentsField() {
		if (!fileSourceFieldMapToNative.containsKey("fileContents")) setFileContentsField(getFileContentsFieldWithoutCache());
    	return fileSourceFieldMapToNative.get("fileContents");
	}
	
	protected String getFileContentsFieldWithoutCache() {
    	String fileContentsField = dsConfig.getString("fileContentsField");
    	if (fileContentsField != null) return fileContentsField;

    	// in the absence of another explicitly configured setting, any field of type binary is considered the value for fileContents 
    	if (getField("fileContents") != null) return "fileContents";
    	if (getField("contents") != null) return "contents";
    	// The first binary field in declaration order wins.
    	for (DSField field : getFields()) if (field.isBinary()) return field.getName();
    	
    	// otherwise pick the longest text field not used for another file-source role
    	String fileNameField = null, fileTypeField = null, fileFormatField = null, fileTenantIdField = null;
    	
    	// filter away any fields we're otherwise using but make sure we don't recur through fileContents search here
    	preventFileContentsRecursion = true;
    	// The flag is reset in finally, so an exception here cannot leave name discovery skipping
    	// the binary-field check for good.
    	try {
    		fileNameField = getFileNameField();
    	    fileTypeField = getFileTypeField();
    	    fileFormatField = getFileFormatField();
    	    fileTenantIdField = getFileTenantIdField();
    	} finally {
        	preventFileContentsRecursion = false;
    	}
    	
    	// now look for the text field that is the longest and doesn't match the other config'd fields
    	long bestLength = 0;
    	String bestFieldName = null;
    	for (DSField field : getFields()) {
    		if (!"text".equals(field.getType())) continue;
			String fieldName = field.getName();		
			if (fieldName.equals(fileNameField) || fieldName.equals(fileTypeField) || fieldName.equals(fileFormatField) || fieldName.equals(fileTenantIdField)) continue;
			long length = field.getLength();
			// A strict comparison keeps the first field on ties, and a text field with length 0 is
			// never chosen.
			if (length > bestLength) {
				bestLength = length;
				bestFieldName = fieldName;
			}
    	}
    	
    	if (bestFieldName != null) return bestFieldName;
		
		log.error("DataSource::getFileContentsField() : no suitable field found for '" + getName() + "'");
		return "fileContents";
	}

	/** 
	 * For data sources that store multiple file types with a single name space, the file type field is used to define the 
	 * file type for an individual record in the data source.
	 */
	public String getFileTypeField() {
		if (!fileSourceFieldMapToNative.containsKey("fileType")) setFileTypeField(getFileTypeFieldWithoutCache());
    	return fileSourceFieldMapToNative.get("fileType");
	}
	
	protected String getFileTypeFieldWithoutCache() {
    	String fileTypeField = dsConfig.getString("fileTypeField");
    	if (fileTypeField != null) return fileTypeField;
    	
    	if (getField("fileType") != null) return "fileType";
		
		// can be null
		return null;
	}

	/** 
	 * For data sources that store files that might have multiple formats, the value returned by this method specifies a field in the data source
	 * where the format will be stored for particular files. 
	 */
	public String getFileFormatField() {
		if (!fileSourceFieldMapToNative.containsKey("fileFormat")) setFileFormatField(getFileFormatFieldWithoutCache());
		return fileSourceFieldMapToNative.get("fileFormat");
	}
	
	protected String getFileFormatFieldWithoutCache() {
    	String fileFormatField = dsConfig.getString("fileFormatField");
    	if (fileFormatField != null) return fileFormatField;
    	
    	if (getField("fileFormat") != null) return "fileFormat";
    	
		// can be null
		return null;
	}

	public String getFileSizeField() {
		if (!fileSourceFieldMapToNative.containsKey("fileSize")) setFileSizeField(getFileSizeFieldWithoutCache());
		return fileSourceFieldMapToNative.get("fileSize");
	}
	
	protected String getFileSizeFieldWithoutCache() {
    	String fileSizeField = dsConfig.getString("fileSizeField");
    	if (fileSizeField != null) return fileSizeField;
    	
    	if (getField("fileSize") != null) return "fileSize";
    	
		// can be null
		return null;
	}

	public String getFileLastModifiedField() {
		if (!fileSourceFieldMapToNative.containsKey("fileLastModified")) setFileLastModifiedField(getFileLastModifiedFieldWithoutCache());
		return fileSourceFieldMapToNative.get("fileLastModified");
	}
	
	protected String getFileLastModifiedFieldWithoutCache() {
    	String fileLastModifiedField = dsConfig.getString("fileLastModifiedField");
    	if (fileLastModifiedField != null) return fileLastModifiedField;
    	
    	if (getField("fileLastModified") != null) return "fileLastModified";
    	
    	// Failing that, the first modifierTimestamp field is used.
    	for (DSField field : getFields()) if ("modifierTimestamp".equals(field.getType())) return field.getName();
    	
		// can be null
		return null;
	}

	public String getFileTenantIdField() {
		if (!fileSourceFieldMapToNative.containsKey("tenantId")) setFileTenantIdField(getFileTenantIdFieldWithoutCache());
    	return fileSourceFieldMapToNative.get("tenantId");
	}

	protected String getFileTenantIdFieldWithoutCache() {
		String fileTenantIdField = dsConfig.getString("tenantIdField");
		if (fileTenantIdField != null) return fileTenantIdField;
		
		if (getField("tenantId") != null) return "tenantId";
		
		// can be null
		return null;
	}

	/**
	 * Returns the configured field that stores the file version, if there is one.
	 * @return Field which specifies the version for a record in this DataSource, or null
	 */
	public String getFileVersionField() {
		String fileVersionField = dsConfig.getString("fileVersionField");
		return fileVersionField != null ? fileVersionField : null;
	}

	/**
	 * Return the list of valid fields named in the "fileSourceExtensionFields" config property.
	 * Invalid field names are logged and skipped.
	 *   
	 * @return List of extension field names, empty when none are configured
	 */
	public List<String> getFileExtensionFields() {
		List<String> fields = new ArrayList<String>();

		if (dsConfig.containsKey("fileSourceExtensionFields")) {
			String extensionConfig = dsConfig.getString("fileSourceExtensionFields");

			if (extensionConfig != null) {
				// Space, pipe, colon, semicolon and comma all separate names, so "a, b|c" yields
				// a, b and c.
				StringTokenizer tokenizer = new StringTokenizer(extensionConfig, " |:;,");
				while (tokenizer.hasMoreTokens()) {
					String fieldName = tokenizer.nextToken();
					if (getField(fieldName) == null) {
						log.warn("DataSource " + getName() + " includes the invalid field '" + fieldName + "' in its declaration of the config property 'fileSourceExtensionFields' - ignoring that field");
					} else {
						fields.add(fieldName);
					}
				}
			}
		}

		return fields;
	}
	
	public String getFullFilename(Map values) {
		// This is the full cache key. The variant with false, used for the null-tenant version of
		// a file, is the other form.
		return getFileSourceCacheKey(values, true);
	}

    // Builds a cache key for a file from its name, type and format fields, optionally
    // prefixed with its tenant id.
    private String getFileSourceCacheKey(Map values, boolean includeTenantId)
    {
        StringBuffer filenameBuffer = new StringBuffer();
        String filenameField = getFileNameField();
        String fileTypeField = getFileTypeField();
        String fileFmtField = getFileFormatField();
        String fileMTIdField = getFileTenantIdField();
        // The tenant prefix is added only when a tenant id field exists and includeTenantId is
        // true, so the same file can be keyed with or without its tenant.
        if (fileMTIdField != null && includeTenantId) {
            Object tenantId = values.get(fileMTIdField);
            // When the tenant id value is a list, only its first element goes into the key.
            if (tenantId instanceof List) tenantId = ((List) tenantId).get(0);
            // With tenant "t1", name "home", type "template" and format "jsp", the key is
            // "mt_t1_home_template_jsp". Without tenant, type or format fields it is just "home".
            filenameBuffer.append("mt_").append(tenantId).append("_");
        }
        filenameBuffer.append(values.get(filenameField));
        if (fileTypeField != null) filenameBuffer.append("_").append(values.get(fileTypeField));
        if (fileFmtField != null)  filenameBuffer.append("_").append(values.get(fileFmtField));
        return filenameBuffer.toString();
    }

    /**
     * Return a Reader for a file handled by this DataSource, from a DSFileSpec, by
     * executing a "getFile" operation.
     *
     * @param fileSpec fileSpec that identifies the file to return
     * @return Reader that allows the contents of the file to be accessed, or null if there
     * is no such file
     * @exception Exception if DSResponse returned an error.
     */
    public Reader getFile(DSFileSpec fileSpec) throws Exception {
        DSRequest req = new DSRequest(this.getName(), "getFile");
        req.setValues(fileSpec.getPrimaryKeys(true));

        Object sortBy = fileSpec.getSortBy();
        if (sortBy != null) req.setSortBy(sortBy);

        DSRequest fileSpecRequestContext = fileSpec.getRequestContext();
        if (fileSpecRequestContext != null) {
            // The user id is copied only when the context has one, so a null never overwrites the
            // new request's user id.
            req.inheritClientContext(fileSpecRequestContext);
            String userId = fileSpecRequestContext.getUserId();
            if (userId != null) {
                req.setUserId(userId);
            }
        }

        // The same "allOwners" switch is made in hasFile and listFiles, but not in saveFile,
        // renameFile or removeFile.
        if (getForceAllOwners()) req.setOperationId("allOwners");

        String textMatchStyle = fileSpec.getTextMatchStyle();
        if (textMatchStyle != null) req.setTextMatchStyle(textMatchStyle);

        // The attribute is set only when requested, and otherwise it is absent rather than false.
        if (fileSpec.skipSampleFallback()) req.setAttribute("skipSampleFallback", Boolean.TRUE);

        DSResponse response = req.execute();
        // The response data becomes the exception message, and the suffix is empty when the data
        // is null.
        if (response.statusIsError()) {
            Object error = response.getData();
            throw new Exception("DSResponse error " + (error != null ? error.toString() : ""));
        }

        Map<String, Object> record = response.getDataMap();
        // A missing record and a record without fileContents both return null, which means there
        // is no such file.
        if (record == null) return null;

        Object fileContents = record.get("fileContents");
        if (fileContents == null) return null;

        // if using multitenancy, but no tenantId was returned when one was required, mark as
        // a fall-back to global files
        if(getFileTenantIdField() != null && fileSpec.hasFileTenantId()
                && record.get("tenantId") == null
                && "xml".equalsIgnoreCase((String)record.get("fileFormat"))
            )
            {
                if (fileContents instanceof String)
                    fileContents = "<FileContents _fallbackTenantId=\"true\">" + fileContents + "</FileContents>";
            }

        return IOUtil.makeReader(fileContents);
    }

    /**
     * Returns the contents of a file handled by this DataSource.  See {@link
     * #getFile(DSFileSpec)}.
     * @param fileSpec fileSpec that identifies the file to return
     * @return String containing the contents of the file, or null if there is no such file
     * @exception Exception if DSResponse returned an error.
     */
    public String getFileAsString(DSFileSpec fileSpec) throws Exception {
        Reader reader = getFile(fileSpec);
        if (reader == null) return null;
        return IOUtil.readerToString(reader);
    }

    /**
     * Return an InputStream over the UTF-8 encoded contents of a file handled by this
     * DataSource.  See {@link #getFile(DSFileSpec)}.
     *
     * @param fileSpec fileSpec that identifies the file to return
     * @return InputStream that allows the contents of the file to be accessed, or null if
     * there is no such file
     * @exception Exception if DSResponse returned an error.
     */
    public InputStream getFileAsInputStream(DSFileSpec fileSpec) throws Exception {
        String contents = getFileAsString(fileSpec);
        if (contents == null) return null;
        // The bytes are always UTF-8, however the file was stored, so their count can differ from
        // the String length.
        return new ByteArrayInputStream(contents.getBytes(Charset.forName("UTF-8")));
    }

    /**
     * Returns the size of the specified file.
     * <br>
     * Default implementation calls {@link #getFileAsString(DSFileSpec)} and returns its length,
     * so this method should usually be overridden if the underlying data store can supply the file
     * size without actually transferring the file contents.
     * @param fileSpec fileSpec that identifies the file
     * @return long length of the file contents; or -1 if there is no such file
     * @exception Exception if DSResponse returned an error.
     **/
    public long getFileSize(DSFileSpec fileSpec) throws Exception {
        String contents = getFileAsString(fileSpec);
        if (contents == null) return -1;
        // This is a count of chars, not bytes. A file holding only "é" has size 1 here but is 2
        // bytes long in UTF-8. The whole file is transferred just to measure it.
        return contents.length();
    }

    /**
     * Returns the last modified time of a file handled by this DataSource, using a "hasFile"
     * operation.
     * @param fileSpec a fileSpec that identifies the file to check
     * @return long value indicating the last modified time of the file; 0 if no record was
     * returned, -1 if the record has no usable fileLastModified value
     * @exception Exception if DSResponse returned an error.
     **/
    public long getFileLastModified(DSFileSpec fileSpec) throws Exception {
        DSRequest req = new DSRequest(this.getName(), "hasFile");
        // Unlike hasFile, this request sends no owner override, text match style or sample
        // fallback flag.
        req.setValues(fileSpec.getPrimaryKeys());
        req.inheritClientContext(fileSpec.getRequestContext());
        DSResponse response = req.execute();
        if (response.statusIsError()) {
            Object error = response.getData();
            throw new Exception("DSResponse error " + (error != null ? error.toString() : ""));
        }

        Map data = response.getDataMap();
        // The two results differ on purpose: 0 means no record came back, and -1 means the record
        // has no usable time.
        if (data == null) return 0;
        Object lastModified = data.get("fileLastModified");
        if (lastModified == null) return -1;
        // Only java.util.Date and its subclasses are accepted. A value of any other type, such as
        // a Long, is logged and gives -1.
        if (lastModified instanceof Date) {
            return ((Date) lastModified).getTime();
        } else {
            log.error("fileLastModified value was of type: " +
                              lastModified.getClass().getName() +  " -- expected java.util.Date");
            return -1;
        }
    }

    /**
     * Explicitly set the last modified time of a file handled by this DataSource.  Only
     * DataSources that specially implement it support this; the default implementation
     * returns false to indicate it is not implemented.
     * @param fileSpec a fileSpec that identifies the file
     * @param lastModified long value to set as the new last modified time
     * @return boolean whether the last modified time was set
     * @exception Exception if an error occurred.
     **/
    public boolean setFileLastModified(DSFileSpec fileSpec, long lastModified) throws Exception {
        return false;
    }

    /**
     * Determine if the given file exists.  See {@link #getFile(DSFileSpec)}.
     * @param fileSpec fileSpec that identifies the file to check for
     * @return boolean whether the file exists
     * @exception Exception if DSResponse returned an error.
     */
    public boolean hasFile(DSFileSpec fileSpec) throws Exception {
        DSRequest req = new DSRequest(this.getName(), "hasFile");
        req.setValues(fileSpec.getPrimaryKeys(true));

        DSRequest fileSpecRequestContext = fileSpec.getRequestContext();
        if (fileSpecRequestContext != null) {
            req.inheritClientContext(fileSpecRequestContext);
            String userId = fileSpecRequestContext.getUserId();
            if (userId != null) {
                req.setUserId(userId);
            }
        }

        if (getForceAllOwners()) req.setOperationId("allOwners");

        String textMatchStyle = fileSpec.getTextMatchStyle();
        if (textMatchStyle != null) req.setTextMatchStyle(textMatchStyle);

        if (fileSpec.skipSampleFallback()) req.setAttribute("skipSampleFallback", Boolean.TRUE);

        DSResponse response = req.execute();
        if (response.statusIsError()) {
            Object error = response.getData();
            throw new Exception("DSResponse error " + (error != null ? error.toString() : ""));
        }

        List data = response.getDataList();
        // A null or empty list both mean the file does not exist.
        return (data != null && !data.isEmpty());
    }

    /**
     * Writes the specified data to a file handled by this DataSource.  See {@link
     * #getFile(DSFileSpec)}.
     * @param fileSpec fileSpec that identifies the file to write
     * @param contents contents to write
     * @return record returned from the server, if any
     * @exception Exception if DSResponse returned an error.
     */
    public Map<String, Object> saveFile(DSFileSpec fileSpec, Object contents) throws Exception {
        DSRequest req = new DSRequest(this.getName(), "saveFile");
        DSRequest context = fileSpec.getRequestContext();
        if (context != null) {
            req.inheritClientContext(context);
            // allowMultiUpdate is copied only when a context is given. Otherwise the request keeps
            // its own setting.
            req.setAllowMultiUpdate(context.getAllowMultiUpdate());
        }

        Map<String, Object> values = fileSpec.getPrimaryKeys();
        // The contents travel as the fileContents value alongside the file's key fields.
        values.put("fileContents", contents);
        req.setValues(values);
        DSResponse response = req.execute();
        if (response.statusIsError()) {
            Object error = response.getData();
            throw new Exception("DSResponse error " + (error != null ? error.toString() : ""));
        }

        return response.getDataMap();
    }

    /**
     * Returns a list of records representing files matching some criteria.
     *
     * @param criteria Object criteria for fetching file records (see {@link DSRequest#setCriteria})
     * @param context (Optional) DSRequest determining the context of the operation
     * @return List of Maps containing the field names and values for the file records
     * @exception Exception if DSResponse returned an error.
     */
    public List<Map<String, Object>> listFiles(Object criteria, DSRequest context) throws Exception {
        return listFiles(criteria, null, context);
    }

    /**
     * Returns a list of records representing files matching some criteria.  If all owners
     * are forced, the "allOwners" operation is used and any ownerId criterion is dropped.
     *
     * @param criteria Object criteria for fetching file records (see {@link DSRequest#setCriteria})
     * @param requestProperties (Optional) map of properties to apply to the DSRequest before
     * invocation
     * @param context (Optional) DSRequest determining the context of the operation
     * @return List of Maps containing the field names and values for the file records
     * @exception Exception if DSResponse returned an error.
     */
    public List<Map<String, Object>> listFiles(Object criteria, Map requestProperties, DSRequest context) throws Exception {
        return listFiles(criteria, requestProperties, context, false);
    }

    /**
     * Only this overload can set skipSampleFallback. The public overloads always pass false.
     */
    List<Map<String, Object>> listFiles(Object criteria, Map requestProperties, DSRequest context, boolean skipSampleFallback) throws Exception {
        DSRequest req = new DSRequest(this.getName(), "listFiles");
        if (context != null) {
            req.inheritClientContext(context);
        }

        if (skipSampleFallback) req.setAttribute("skipSampleFallback", Boolean.TRUE);

        if (criteria != null) {
            if (getForceAllOwners() && criteria instanceof Map) {
                // The criteria are copied before ownerId is removed, so the caller's map is never
                // modified. Criteria that are not a Map are sent unchanged, even when all owners
                // are forced.
                criteria = new HashMap<String, Object>((Map) criteria);
                ((Map)criteria).remove("ownerId"); // owner id ignored when all owners are forced
            }

            req.setCriteria(criteria);
        }

        // The operation id switch applies whether or not criteria were given.
        if (getForceAllOwners()) {
            req.setOperationId("allOwners");
        }

        if ( requestProperties != null ) {
            // Request properties are applied last, after the criteria and operation id are set.
            DataTools.setProperties(
                requestProperties,
                req,
                DataTools.buildMap( "invokeNonConformingSetters", "true" )
            );
        }

        DSResponse response = req.execute();
        if (response.statusIsError()) {
            Object error = response.getData();
            throw new Exception("DSResponse error " + (error != null ? error.toString() : ""));
        }

        return response.getDataList();

    }

    /**
     * Returns a list of records representing files matching some criteria.
     *
     * @param criteria Object criteria for fetching file records (see {@link DSRequest#setCriteria})
     * @return List of Maps containing the field names and values for the file records
     * @exception Exception if DSResponse returned an error.
     */
    public List<Map<String, Object>> listFiles(Object criteria) throws Exception {
        // The cast picks the (Object, DSRequest) overload over (Object, Map).
        return listFiles(criteria, (DSRequest)null);
    }

    /**
     * Returns a list of records representing files matching some criteria.
     *
     * @param criteria Object criteria for fetching file records (see {@link DSRequest#setCriteria})
     * @param requestProperties properties to apply to the DSRequest before invocation
     * @return List of Maps containing the field names and values for the file records
     * @exception Exception if DSResponse returned an error.
     */
    public List<Map<String, Object>> listFiles(Object criteria, Map requestProperties) throws Exception {
        return listFiles(criteria, requestProperties, (DSRequest)null);
    }

    /**
     * Returns a list of records representing files of the given type and format.
     *
     * @param type file type to retrieve as a String (e.g. "template"), or null for all
     * @param format file format to retrieve as a String (e.g. "jsp"), or null for all
     * @param context (Optional) DSRequest determining the context of the operation
     * @return List of Maps containing the field names and values for the file records
     * @exception Exception if DSResponse returned an error.
     */
    public List<Map<String,Object>> listFiles(String type, String format, DSRequest context) throws Exception {
        return listFiles(type, format, null, context);
    }

    public List<Map<String,Object>> listFiles(String type, String format, String tenantId, DSRequest context) throws Exception {
        Map<String,Object> criteria = new HashMap<String,Object>();
        // A null type or format leaves that key out of the criteria, so every value matches.
        if (type != null) criteria.put("fileType", type);
        if (format != null) criteria.put("fileFormat", format);
        if (format != null) criteria.put("fileFormat", format);
        return listFiles(criteria, context);
    }

    /**
     * Returns a list of records representing files of the given type and format.
     *
     * @param type file type to retrieve as a String (e.g. "template"), or null for all
     * @param format file format to retrieve as a String (e.g. "jsp"), or null for all
     * @return List of Maps containing the field names and values for the file records
     * @exception Exception if DSResponse returned an error.
     */
    public List<Map<String,Object>> listFiles(String type, String format) throws Exception {
        return listFiles(type, format, (DSRequest)null);
    }

    public List<Map<String,Object>> listFiles(String type, String format, String tenantId) throws Exception {
        return listFiles(type, format, tenantId, (DSRequest)null);
    }

    /**
     * Returns a list of records representing all files handled by this DataSource.
	 *
	 * @return List of Maps containing the field names and values for the file records
	 * @exception Exception if DSResponse returned an error.
	 */
    public List<Map<String,Object>> listFiles() throws Exception {
		// The casts select the (Object, DSRequest) overload. A bare listFiles(null, null) would
		// match several overloads and not compile.
		return listFiles((Object)null, (DSRequest)null);
	}

    /**
     * Rename a file managed by this DataSource.  Any fileType, fileFormat or tenantId not given
     * in the new fileSpec is taken from the old one.  Returns the records matching newSpec
     * after the rename.
     *
     * @param oldSpec fileSpec identifying the file to rename
     * @param newSpec fileSpec identifying the new name or location for the file
     * @return records matching newSpec after the rename
     * @exception Exception if DSResponse returned an error.
     */
    public List<Map<String, Object>> renameFile(DSFileSpec oldSpec, DSFileSpec newSpec) throws Exception {
        DSRequest req = new DSRequest(this.getName(), "renameFile");
        req.inheritClientContext(oldSpec.getRequestContext());
        Map<String, Object> values = newSpec.getPrimaryKeys();
        // Type, format and tenant missing from the new spec are taken from the old one, so a plain
        // rename keeps them.
        if (!values.containsKey("fileType")) {
            String oldType = oldSpec.getFileType();
            if (oldType != null) values.put("fileType", oldType);
        }
        if (!values.containsKey("fileFormat")) {
            String oldFormat = oldSpec.getFileFormat();
            if (oldFormat != null) values.put("fileFormat", oldFormat);
        }
        if (!values.containsKey("tenantId")) {
            String oldTenantId = oldSpec.getFileTenantId();
            if (oldTenantId != null) values.put("tenantId", oldTenantId);
        }
        req.setValues(values);
        Map<String, Object> oldValues = oldSpec.getPrimaryKeys();
        // The old spec's keys go in as oldValues so the operation can identify the existing file.
        req.setOldValues(oldValues);
        DSResponse response = req.execute();
        if (response.statusIsError()) {
            Object error = response.getData();
            throw new Exception("DSResponse error " + (error != null ? error.toString() : ""));
        }

        // re-fetch with the newSpec context and primary keys
        DSRequest refetchRequest = new DSRequest(getName(), "listFiles");
        refetchRequest.inheritClientContext(newSpec.getRequestContext());
        refetchRequest.setCriteria(newSpec.getPrimaryKeys());
        DSResponse refetchResponse = refetchRequest.execute();
        return refetchResponse.getDataList();
    }

    /**
     * Remove a file managed by this DataSource.
     * 
     * @param fileSpec fileSpec identifying the file to delete
     * @return List of records returned by the underlying removeFile operation
     * @exception Exception if DSResponse returned an error.
     */
    public List<Map<String, Object>> removeFile(DSFileSpec fileSpec) throws Exception {
        DSRequest req = new DSRequest(this.getName(), "removeFile");
        DSRequest context = fileSpec.getRequestContext();
        if (context != null) {
            req.inheritClientContext(context);
            req.setAllowMultiUpdate(context.getAllowMultiUpdate());
        }
        req.setValues(fileSpec.getPrimaryKeys());
        DSResponse response = req.execute();
        if (response.statusIsError()) {
            Object error = response.getData();
            throw new Exception("DSResponse error " + (error != null ? error.toString() : ""));
        }

        return response.getDataList();
    }

	/**
	 * Fetch the last record.  Not supported by this class; subclasses may override.
	 *
	 * @exception Exception always, in this implementation.
	 */
    public Object getLastRow() throws Exception {
        throw new Exception("Not supported by this DataSource (" + this.getName() + ")");
    }

    protected boolean stateCleared() {
        return _stateCleared;
    }

    protected void setStateCleared(boolean newValue) {
        _stateCleared = newValue;
    }
    
    /**
     * Clears the annotated configuration of this DataSource.  Subsequent calls do nothing.
     */
    public void clearState() {
        if (stateCleared()) {
            return;
        } else {
            clearAnnotatedConfig();
            // The flag is set only after clearAnnotatedConfig returns. If that call throws, the
            // state stays uncleared and a later clearState call tries again.
            setStateCleared(true);
        }
    }
    
    /**
     * Runs a plain fetch with no RPCManager and returns the response's data list.
     */
    public List fetch(Object criteria) throws Exception {
        DSRequest req = new DSRequest(getName(), "fetch");
        req.setCriteria(criteria);
        return req.execute().getDataList();
    }

    /**
     * @see #fetch(Object)
     */
    public List fetch(String key, Object value) throws Exception {
        return fetch(DataTools.buildMap(key, value));
    }

    public List filter(Object criteria) throws Exception {
        DSRequest req = new DSRequest(getName(), "filter");
        req.setCriteria(criteria);
        return req.execute().getDataList();
    }

    /**
     * @see #filter(Object)
     */
    public List filter(String key, Object value) throws Exception {
        return filter(DataTools.buildMap(key, value));
    }

    /**
     * @see #add(Object, RPCManager)
     */
    public long add(Object values) throws Exception {
        DSRequest req = new DSRequest(getName(), "add");
        req.setValues(values);
        return req.execute().getAffectedRows();
    }

    /**
     * Add the specified record to the dataset, integrating the operation with the specified
     * RPCManager.
     *
     * @param values values for the new record
     * @param rpc RPCManager to use
     * @return Number of rows affected
     * @throws Exception if the request failed.
     */
    public long add(Object values, RPCManager rpc) throws Exception {
        DSRequest req = new DSRequest(getName(), "add", rpc);
        req.setValues(values);
        return req.execute().getAffectedRows();
    }

    public long replace(Object values) throws Exception {
        DSRequest req = new DSRequest(getName(), "replace");
        req.setValues(values);
        return req.execute().getAffectedRows();
    }

    /**
     * @see #update(Object, Object, RPCManager)
     */
    public long update(Object criteria, Object values) throws Exception {
        DSRequest req = new DSRequest(getName(), "update");
        req.setCriteria(criteria);
        req.setValues(values);
        return req.execute().getAffectedRows();
    }

    /**
     * Updates the records matching criteria with values, integrating the operation with the
     * specified RPCManager.
     *
     * @param criteria criteria for the update operation
     * @param values values to update
     * @param rpcManager RPCManager to use
     * @return Number of records affected
     * @throws Exception if the request failed.
     */
    public long update(Object criteria, Object values, RPCManager rpcManager) throws Exception {
        DSRequest req = new DSRequest(getName(), "update", rpcManager);
        req.setCriteria(criteria);
        req.setValues(values);
        return req.execute().getAffectedRows();
    }

    public long remove(Object criteria) throws Exception {
        DSRequest req = new DSRequest(getName(), "remove");
        req.setCriteria(criteria);
        return req.execute().getAffectedRows();
    }

    /**
     * @see #add(Object)
     */
    public long insert(Object row) throws Exception {
        return add(row);
    }

    /**
     * @see #remove(Object)
     */
    public long delete(Object criteria) throws Exception {
        return remove(criteria);
    }

    /**
     * @see #fetch(Object)
     */
    public List select(Object criteria) throws Exception {
        return fetch(criteria);
    }

    /**
     * @see #fetch(String, Object)
     */
    public List select(String key, Object value) throws Exception {
        return fetch(key, value);
    }

    /**
     * @see #fetchSingle(Object)
     */
    public Map selectSingle(Object criteria) throws Exception {
        return fetchSingle(criteria);
    }

    /**
     * @see #fetchSingle(String, Object)
     */
    public Map selectSingle(String key, Object value) throws Exception {
        return fetchSingle(key, value);
    }

    /**
     * Not supported
     */
    public Map selectUnique(Map columnsAndValues) throws Exception {
        throw new Exception("not supported by this class");
    }

    /**
     * @see #fetchSingle(Object)
     */
    public Map fetchSingle(String key, Object value) throws Exception {
        return forceSingle(this.fetch(key, value));
    }

    /**
     * Fetches a single record: returns null if there is no result and throws an Exception
     * if there are multiple results.
     */
    public Map fetchSingle(Object criteria) throws Exception {
        return forceSingle(this.fetch(criteria));
    }

    /**
     * Returns the key under which this DataSource's transaction object is stored.
     * @param longForm whether the long form of the key is requested
     * @return String transaction object key
     * @throws Exception if the key could not be determined
     */
    public String getTransactionObjectKey(boolean longForm) throws Exception {
        // Both the long and the short form return the same value in this class.
        return TRANSACTION_OBJECT_KEY;
    }

    /**
     * Returns the transaction object (for example a JDBC connection) stored for this
     * DataSource in the request's DSTransaction.
     * @param req DSRequest to get the transaction object for
     * @return the transaction object, or null if the request has no DSTransaction
     * @throws Exception if req is null
     */
	public Object getTransactionObject(DSRequest req) throws Exception {
        // The long form key is used for the lookup, and the short form is passed along with it.
        return getTransactionObject(req, getTransactionObjectKey(true), getTransactionObjectKey(false));
	}

    /**
     * Returns the transaction object stored under transactionObjectKey in the request's
     * DSTransaction.
     * @param req DSRequest to get the transaction object for
     * @param transactionObjectKey the key to get the transaction object for. Usually a long form
     * transaction object key
     * @param shortTransactionObjectKey the short form of the transaction object key
     * @return the transaction object, or null if the request has no DSTransaction
     * @throws Exception if req is null
     */
    public static Object getTransactionObject(DSRequest req, String transactionObjectKey,
            String shortTransactionObjectKey) throws Exception {
        // A null request is an error, while a request with no DSTransaction just yields null.
        if (req == null) throw new Exception("DSRequest must not be null");
        
        DSTransaction dsTransaction = req.getDsTransaction();
        if (dsTransaction == null)
            {
                return null;
            }
        
        return dsTransaction.getAttribute (transactionObjectKey);
    }
    
    /**
     * Returns whether the request should use a Spring transaction.  The "useSpringTransaction"
     * setting is looked up, in order, on the operation binding, the primary request's operation
     * binding, the DataSource config, the "transactionObjectKey.useSpringTransaction" config
     * setting and the global "useSpringTransaction" config setting; the default is false.
     * @param req DSRequest that is being processed.
     * @param transactionObjectKey the key to get the transaction object for. Usually a long form
     * transaction object key
     * @return boolean true if a Spring transaction is to be used
     * @throws Exception if the settings could not be read
     **/
    public static boolean usesSpringTransaction(DSRequest req, 
            String transactionObjectKey)
        throws Exception
    {
        // With no request or no DataSource, the result is false and the configuration is never
        // read.
        if (req == null) return false;
        
        DataSource ds = req.getDataSource();
        if (ds == null) return false;
        
        Boolean useSpring = null;
        Map opConfig = ds.getOperationBinding(req);

        if (opConfig!= null) {
            // Configured values must be Booleans, because any other type fails this cast.
            useSpring = (Boolean) opConfig.get("useSpringTransaction"); 
        } 
        

        // if we are dealing with a secondary DSRequest, 
        // and there was no configuration, repeat with the primaryDSRequest
        if (useSpring == null && req.getPrimaryDSRequest() != null) {
            opConfig = ds.getOperationBinding(req.getPrimaryDSRequest());
                
            if (opConfig != null) { 
                useSpring = (Boolean) opConfig.get("useSpringTransaction"); 
            } 
        }
        // DataSource-level setting
        if (useSpring == null) {
            useSpring = (Boolean) ds.dsConfig.get("useSpringTransaction"); 
        }
 
        if(useSpring == null){
            // setting qualified by the transaction object key
            useSpring = config.getBoolean(transactionObjectKey 
                    + ".useSpringTransaction");
        
        }
                
        if (useSpring == null) { 
            // global setting
            useSpring = config.getBoolean("useSpringTransaction");
        }
        // When no level gives a value, the default is false.
        if (useSpring == null) {
            useSpring = false;
        }
        return useSpring;
    }
    
    /**
     * If the request uses a Spring transaction, returns the Spring transaction object for
     * transactionObjectKey.
     * @param req DSRequest
     * @param transactionObjectKey the key to get the transaction object for. Usually a long form
     * transaction object key
     * @return Spring transaction object, or null if the request does not use a Spring transaction
     * @throws Exception if the transaction object could not be obtained
     **/
    public static Object getSpringTransaction(DSRequest req, 
            String transactionObjectKey)
        throws Exception
    {
        // InterfaceProvider is loaded only when a Spring transaction is in use.
        if (!usesSpringTransaction(req, transactionObjectKey)) return null;

        ISpringTransactionObjectProvider provider = (ISpringTransactionObjectProvider) 
            InterfaceProvider.load("ISpringTransactionObjectProvider");

        return provider.getSpringTransactionObject(transactionObjectKey);
    }

    protected Map forceSingle(List result) throws Exception {
        // result must not be null here, unlike in forceSingleObject. An empty list gives null, and
        // more than one row throws.
        if (result.isEmpty()) return null;

        if (result.size() > 1)
            throw new Exception("Fetched multiple results when trying single");                

        // Rows are assumed to be Maps.
        return (Map)result.get(0);
    }
    
    protected Object forceSingleObject(List result) throws Exception {
        if (result == null || result.isEmpty()) return null;

        if (result.size() > 1)
            throw new Exception("Fetched multiple results when trying single");                

        return result.get(0);
    }

    /**
     * Export this DataSource's configuration as XML.
     *
     * @return XML description of this DataSource
     */
    public String toXML() {
        return toXML(dsConfig);
    }

    public String toXML(Map dsConfig) {
        return toXML(dsConfig, "DataSource");
    }

    public String toXML(Map dsConfig, String tagName) {
        StringBuffer buf = new StringBuffer();
        // Simple values become attributes of the opening tag, then the fields element follows,
        // then one element per List or Map value. For example, {ID:"x", operationBindings:[{...}]}
        // gives <DataSource ID="x">, then <fields>, then <operationBindings> containing
        // <operationBinding .../>.
        buf.append("<" + tagName + " \n");

        // Write out the simple values first
        List complexValueKeys = new ArrayList();
        Iterator i = dsConfig.keySet().iterator(); 
        while (i.hasNext()) {
            Object key = i.next();
            Object value = dsConfig.get(key);
            if (value instanceof List || value instanceof Map) {
                // "fields" is written separately below, so it is skipped among the complex values.
                if ("fields".equals(key.toString())) continue;
                complexValueKeys.add(key);
            } else {
                buf.append("\t" + key + "=\"" + value + "\"\n");
            }
        }            

        buf.append(">\n");

        // Write out the fields, using the DataSourceField schema
        buf.append("\n\t<fields>\n");
        Object fieldList = dsConfig.get("fields");            
        StringWriter fw = new StringWriter();
        Iterator fields = null;
        // A fields Map contributes only its values, and its keys are ignored. A List is used in
        // order. Any other value writes an empty fields element.
        if (fieldList instanceof Map) {
            fields = ((Map)fieldList).values().iterator();
        } 
        if (fieldList instanceof List)
            fields = ((List)fieldList).iterator();
        if (fields != null) {
            DataSource fieldSchema = null;
            // The schema is freed here only when no RCS was already open at the time of the call.
            boolean rcsActive = DataSourceManager.isActiveRCSOpen();
            try {
                fieldSchema = DataSourceManager.get("DataSourceField");
                while (fields.hasNext()) {
                    fw.write("\t\t");            
                    try {
                        // A field that fails to serialize is skipped and the remaining fields are
                        // still written. The leading tabs for the failed field are already in the
                        // output.
                        XML.recordToXML("field", (Map)fields.next(), fw,
                                                       true,
                                                       false,
                                                       fieldSchema,
                                                       null);
                    } catch (Exception e) { }
                }
            } catch (Exception e) { 
                // Fields written before the schema lookup failed are kept in the output.
                log.warn("Couldn't resolve DataSourceField schema.  Field XML may be wrong.");
            } finally {
                if (!rcsActive) DataSourceManager.free(fieldSchema);
            }
        } 

        buf.append(fw.toString());
        buf.append("\t</fields>\n");

        // Finally, write out the complex values
        i=complexValueKeys.iterator();  
        while (i.hasNext()) {
            Object key = i.next();
            Object value = dsConfig.get(key);
            StringWriter sw = new StringWriter();
            try {
                if (value instanceof List) {
                    buf.append("\t<" +key.toString() + ">\n");

                    for (Object object : (List<?>)value) {
                        if (object instanceof Map) {
                            // The element name for each Map item is the list key minus its last
                            // character, so "operationBindings" yields one "operationBinding"
                            // element per item.
                            XML.recordToXML(key.toString().substring(0, key.toString().length()-1),
                                    (Map)object, sw, true, null);
                        } else {
                            // Items that are not Maps are written as their string form.
                            // ObjectUtils.toString gives "" for a null item.
                            sw.append(ObjectUtils.toString(object));
                        }
                    }

                    buf.append("\t\t" + sw.toString());
                    buf.append("\t</" + key.toString() + ">\n");
                } else if (value instanceof Map) {
                    XML.recordToXML(key.toString(),(Map)value,sw,true,null);
                    buf.append(sw.toString());
                }
            } catch (Exception e) {
                log.warn("Unable to XMLSerialize value for key: " + key.toString());
            }
        }

        buf.append("</" + tagName + ">\n");
        return buf.toString();
    }
    
    
    @Override
    public void toJSON(Writer out, JSTranslater jsTrans) throws UnconvertableException, IOException {
        // Only the client-safe configuration is serialized, not the full dsConfig.
        jsTrans.toJS(getClientSafeConfig(), out);
    }

	/**
	 * Builds the config sent to the client: a copy of the annotated config (or the plain config
	 * when there is none) with server-side keys removed and sql names replaced by hashed codes.
	 */
	protected Map<String, Object> getClientSafeConfig() {
		Map<String,Object> ds;

		// include all the DS configuration, except for items that refer to
		// server-side code, or are potential security/performance concerns
		ds = getAnnotatedConfig();
		if (ds == null) ds = getConfig();
		// Removals go on this copy so the stored config is untouched. The copy is shallow, so
		// operationBindings and fields are rebuilt below rather than edited in place.
		Map<String, Object> maskedDS = new HashMap<String,Object>(ds);

		// Kept in a local because it is removed from the output but still needed for the tableCode
		// hash at the end.
		String tableName = (String)maskedDS.remove("tableName");
		maskedDS.remove("quoteTableName");
		maskedDS.remove("dbName");
		maskedDS.remove("schema");
		maskedDS.remove("serverConfig");
		maskedDS.remove("serverObject");
		maskedDS.remove("serverConstructor"); // leaking this is unnecessary for the client
		maskedDS.remove("schemaBean");
		maskedDS.remove("beanClassName");	
		maskedDS.remove("configBean");
		// Client-only DataSources keep their requires settings; all others have them stripped.
		if (!isClientOnly()) {
			maskedDS.remove("requires");
			maskedDS.remove("requiresAuthentication");
			maskedDS.remove("requiresRole");
		}
		maskedDS.remove("creatorOverrides");
		maskedDS.remove("ownerIdField");
		maskedDS.remove("guestUserId");
		maskedDS.remove("projectFileKey");
		maskedDS.remove("projectFileLocations");
		maskedDS.remove("lookAhead");
		maskedDS.remove("endGap");
		maskedDS.remove("progressiveLoadingThreshold");
		maskedDS.remove("qualifyColumnNames");
		maskedDS.remove("quoteColumnNames");
		maskedDS.remove("sqlPaging");
		maskedDS.remove("logSlowSQL");
		maskedDS.remove("logSlowFetch");
		maskedDS.remove("logSlowAdd");
		maskedDS.remove("logSlowUpdate");
		maskedDS.remove("logSlowRemove");
		maskedDS.remove("logSlowCustom");
		maskedDS.remove("scriptImport");
		maskedDS.remove("script");
		maskedDS.remove("process");
		maskedDS.remove("serverOnly");
		maskedDS.remove("cacheType");
		if (!isClientOnly()) {
			maskedDS.remove("cacheData");
		}

		maskedDS.remove("fmt");
		maskedDS.remove("fmt:bundle");

		maskedDS.remove("auth");
			
		// Each binding is copied into a new map and the list is replaced, so the stored binding
		// maps keep their server-side keys.
		List operationBindings = (List)maskedDS.get("operationBindings");
		if (operationBindings != null) {
			List newBindings = new ArrayList();
			maskedDS.put("operationBindings", newBindings);
			for (int i = 0; i < operationBindings.size(); i++) {
				Map bindingMap = (Map)operationBindings.get(i);
				Map newBinding = new HashMap(bindingMap);
				newBinding.remove("serverConfig");
				newBinding.remove("serverObject");
				newBinding.remove("customSQL");
				newBinding.remove("customHQL");
				newBinding.remove("selectClause");
				newBinding.remove("tableClause");
				newBinding.remove("whereClause");
				newBinding.remove("valuesClause");
				newBinding.remove("orderClause");
				newBinding.remove("groupClause");
				newBinding.remove("ansiJoinClause");
				newBinding.remove("groupWhereClause");
				newBinding.remove("language");
				if (!isClientOnly()) {
					newBinding.remove("requires");
					newBinding.remove("requiresAuthentication");
					newBinding.remove("requiresRole");
				}
				newBinding.remove("creatorOverrides");
				newBinding.remove("ownerIdField");
				newBinding.remove("guestUserId");
				newBinding.remove("allowMultiUpdate");
				newBinding.remove("customCriteriaFields");
				newBinding.remove("customFields");
				newBinding.remove("customValueFields");
				newBinding.remove("excludeCriteriaFields");
				newBinding.remove("methodArguments");
				newBinding.remove("qualifyColumnNames");
				newBinding.remove("serverMethod");
				newBinding.remove("skipRowCount");
				newBinding.remove("sqlPaging");
				newBinding.remove("sqlType");

				newBinding.remove("scriptImport");
				newBinding.remove("script");
				newBinding.remove("process");
				newBinding.remove("criteria");
				newBinding.remove("values");			
				newBinding.remove("mail");
				newBinding.remove("logSlowSQL");
				
				newBindings.add(newBinding);
			}
		}
		
		// Saving Inherited auto derived ds to client
		if (this instanceof BasicDataSource && (((BasicDataSource)this).autoDeriveDS != null)) {
			DataSource inheritsFromDS = ((BasicDataSource)this).autoDeriveDS;
			maskedDS.put("inheritsFrom", inheritsFromDS);
		}

		//Check autoLinkFKs
		boolean autoLinkFKs = !Boolean.FALSE.equals(config.getBoolean("datasource.autoLinkFKs"));

		// fields - strip out sensitive properties
		Map fields = (Map)maskedDS.get("fields");
		
		if (this instanceof ProvidesAdditionalFields) {
			fields.putAll(((ProvidesAdditionalFields)this).getAdditionalFields());
		}
		
		// ignored fields that exist in the super DataSource stay in the schema,
		// marked hidden
		DataSource superDS = ((BasicDataSource)this).getSuper();
		// Holds the base names of ignored "<name>_filename" fields. After the loop, the field with
		// that name (compared case-insensitively) is flagged filenameSuppressed. For example, an
		// ignored "photo_filename" flags "photo".
		Set<String> suppressedFilenames = new HashSet<String>();
		// set of names with (_filename) suffix for fields to suppress entirely
		if (fields != null) {
			List fieldList = new ArrayList(); // new list of fields for use on client
			Iterator i = fields.keySet().iterator();
			while (i.hasNext()) {
				String fieldName = (String)i.next();
				Object fieldObj = fields.get(fieldName); // the raw field def
				boolean copied = false;
								
				// Entries that are not maps are passed through unchanged.
				if (!(fieldObj instanceof Map)) {
					fieldList.add(fieldObj);
				} else {
					// Per-field copy, so the edits below never reach the stored field definition.
					Map f = new HashMap((Map)fieldObj);

					if (!f.containsKey("name")) {
						if (!copied) { f = new LinkedHashMap(f); copied = true; }
						f.put("name", fieldName);
					}
					
					// An ignored field is dropped, unless the super DataSource declares a field
					// with the same name. In that case it stays in the schema, marked hidden.
					if (DataTools.getBoolean(f, "ignore")) {
						if (fieldName.toLowerCase().endsWith("_filename")) {
							suppressedFilenames.add(fieldName.substring(0, fieldName.length() - "_filename".length())); 
						}
						
						DSField superField = null;
						if (superDS != null) superField = superDS.getField((String)f.get("name"));
						if (superField == null) {
							// drop
							continue;
						}
						
						// else hide from data exchange, but retain in schema
						if (!copied) { f = new LinkedHashMap(f); copied = true; }
						f.put("hidden", true);
					}
					
					// Only fills canEdit when it is unset; an explicit canEdit wins.
					if (f.get("tableName") != null && f.get("canEdit") == null) {
						if (!copied) { f = new LinkedHashMap(f); copied = true; }
						f.put("canEdit", Boolean.FALSE); // fields with an explicit tableName default to read-only
					}
					
					// When the displayField's own definition uses includeFrom,
					// useLocalDisplayFieldValue defaults to true. foreignDisplayField defaults to
					// the last path segment, e.g. includeFrom "order.customer.name" gives "name".
					// Explicit values are left alone. If the display field is not declared in this
					// DataSource, nothing is defaulted.
					String displayFieldName = (String)f.get("displayField");
					if (displayFieldName != null) {
						Object explicitUseLocalDisplayFieldValue = f.get("useLocalDisplayFieldValue");
						Object explicitForeignDisplayFieldValue = f.get("foreignDisplayField");
						Object displayFieldObj = fields.get(displayFieldName);
						if (displayFieldObj != null) {
							Map displayFieldMap = new HashMap((Map)displayFieldObj);
							String includeFrom = (String)displayFieldMap.get("includeFrom");
							if (includeFrom != null) {
							    if (explicitUseLocalDisplayFieldValue == null) {
							        f.put("useLocalDisplayFieldValue", true); 
                                }
							    if (explicitForeignDisplayFieldValue == null) {
	                                // If displayField is an includeFrom, pass the name of the
								    // included field as the foreignDisplayField
	                                String[] path = includeFrom.split("\\.");
	                                f.put("foreignDisplayField", path[path.length - 1]);
							    }
							}
						}
					}
					
					// Built-in type settings only fill flags the field leaves unset. toString()
					// lets both Boolean and "true"/"false" string values convert. A failure is
					// logged and the field is still sent.
					try {
						String typeName = (String)f.get("type");
						Map typeDef = BasicDataSource.getBuiltinType(typeName);
						if (typeDef != null) {
							// inherit built-in types' visibility/edit settings if not overridden
							if (f.get("hidden") == null && typeDef.get("hidden") != null) {
								f.put("hidden", Boolean.valueOf(typeDef.get("hidden").toString()));
							}
							if (f.get("canView") == null && typeDef.get("canView") != null) {
								f.put("canView", Boolean.valueOf(typeDef.get("canView").toString()));
							}
							if (f.get("canEdit") == null && typeDef.get("canEdit") != null) {
								f.put("canEdit", Boolean.valueOf(typeDef.get("canEdit").toString()));
							}
							if (f.get("canSave") == null && typeDef.get("canSave") != null) {
								f.put("canSave", Boolean.valueOf(typeDef.get("canSave").toString()));
							}
						}
					} catch (Exception e) {
						log.warn(e);
					}

					// Read before nativeName is stripped, because it is needed for the columnCode
					// hash.
					String columnName = (String)f.get("nativeName");
					// canView defaults to true, and a canView inherited from a built-in type above
					// already counts here. A viewable field, or any field of a client-only
					// DataSource, loses its server-side properties. Otherwise the field is reduced
					// to name and canView.
					if (DataTools.getBoolean(f, "canView", true) || isClientOnly()) {
						// strip out sensitive information for all basicDS fields
						f.remove("hashCipher");
						f.remove("creatorOverrides");
						f.remove("autoQuoteCustomExpressions");
						f.remove("customCriteriaExpression");
						f.remove("customInsertExpression");
						f.remove("customSelectExpression");
						f.remove("customSQL");
						f.remove("customUpdateExpression");
						f.remove("serverFormula");
						// strip out sensitive information for BasicDS fields on non-Client Only DSes
						if (!isClientOnly()) {
							f.remove("includeFrom");
							f.remove("viewRequires");
							f.remove("viewRequiresAuthentication");
							f.remove("viewRequiresRole");
							f.remove("editRequires");
							f.remove("editRequiresAuthentication");
							f.remove("editRequiresRole");
							f.remove("initRequires");
							f.remove("initRequiresAuthentication");
							f.remove("initRequiresRole");
							f.remove("updateRequires");
							f.remove("updateRequiresAuthentication");
							f.remove("updateRequiresRole");
						}
						// strip out other server-side properties for all BasicDS fields
						f.remove("javaClass");
						f.remove("javaCollectionClass");
						f.remove("javaKeyClass");
						f.remove("sequenceName");
						f.remove("sqlDateFormat");
						f.remove("sqlFalseValue");
						f.remove("sqlStorageStrategy");
						f.remove("sqlTrueValue");
						f.remove("tableName");
	
						f.remove("implicitSequence");
						f.remove("typeInherited");
						f.remove("typeExplicitlyDeclared");
	
						f.remove("__cachedType");
						
						f.remove("isBinary");
						f.remove("isJSON");
						// trim server-only properties from validators
						List allValidators = (List)f.get("validators");
						List publicValidators = new ArrayList();
						if (allValidators != null) {
							for (int j = 0; j < allValidators.size(); j++) {
								Map privateMap = (Map)allValidators.get(j);
								String[] exclusions = new String[] { "serverObject", "serverCondition" }; 
								List inclusions = DataTools.setDisjunction(privateMap.keySet(), DataTools.arrayToList(exclusions));
								if (!inclusions.isEmpty()) {
									publicValidators.add(DataTools.subsetMap(privateMap, inclusions));
								}
							}
						}
						f.put("validators", publicValidators);
					} else {
						// field not viewable: keep only name and canView
						Iterator keys = f.keySet().iterator();
						while (keys.hasNext()) {
							String key = (String)keys.next();
							if (!"name".equals(key) && !"canView".equals(key)) {
								keys.remove();
							}
						}
					}
					
					
					// nativeFK is never sent. It is only turned into codes for sql DataSources
					// with autoLinkFKs.
					String nativeFKs = (String)f.remove("nativeFK");
					
					if ("sql".equals(getType()) && autoLinkFKs) {
						// hash nativeFK so it isn't sent to the client in plain form
						if (nativeFKs != null) {
							// Expects "table.column". Both parts are lowercased, so the hashes do
							// not depend on case. A value without a dot fails on parts[1], and
							// that is logged without failing the whole config.
							String[] parts = nativeFKs.split("\\.");
							try {
								String tableCode = DataTools.hashValue(parts[0].toLowerCase());
								String columnCode = DataTools.hashValue(parts[1].toLowerCase());
								f.put("fkTableCode", tableCode);
								f.put("fkColumnCode", columnCode);
							} catch (Exception e) {
								log.error("Can't hash foreign key", e);
							}
						}

						// Falls back to the field name when no nativeName is declared.
						if (columnName == null) {
							columnName = (String)f.get("nativeName");
							if (columnName == null) columnName = (String)f.get("name");
						}

						// hash the column name
						try {
							String columnCode = DataTools.hashValue(columnName.toLowerCase());
							f.put("columnCode", columnCode);
						} catch (Exception e) {
							log.error("Can't hash columnName", e);
						}
					}
					
					// nativeName is never sent to the client
					f.remove("nativeName");
						
					fieldList.add(f);
				}
			}
			// For each suppressed base name, only the first matching field is flagged (break).
			i = suppressedFilenames.iterator();
			while (i.hasNext()) {
				String fieldName = (String)i.next();
				if (fieldName == null) continue;
				Iterator j = fieldList.iterator();
				while (j.hasNext()) {
					Map field = (Map)j.next();
					String nameInList = (String)field.get("name");
					if (nameInList != null) {
						if (fieldName.toLowerCase().equals(nameInList.toLowerCase())) {
							field.put("filenameSuppressed", true);
							break;
						}
					}
				}
			}
			
			maskedDS.put("fields", fieldList);
		}
		
        //Case to handle using Axis Web Services as DS
        if(useAxisForSQLDS && "sql".equals(getType())) {
          ds.put("__autoConstruct", "WSDataSource");
	    }

		// Hashes the lowercased table name, falling back to the DataSource ID when no tableName
		// was configured.
		if ("sql".equals(getType()) && autoLinkFKs) {
			// hash the table name to help avoid sending it to the client
			try {
				if (tableName == null) tableName = (String)maskedDS.get("ID");
				String tableCode = DataTools.hashValue(tableName.toLowerCase());

				maskedDS.put("tableCode", tableCode);
			} catch (Exception e) {
				log.error("Can't hash tableName", e);
			}
		}
		
		return maskedDS;
	}

	/**
	 * Returns the fields of this DataSource as an XML string.
	 *
	 * @return XML representation of the data source fields.
	 */
	public String getFieldXML() throws Exception {
		return getFieldXML(fieldList);
	}
	
	/**
	 * Wraps each Map as one tab-indented <field> element inside <fields>. Entries that are not
	 * maps are logged and skipped. An empty list gives just the <fields></fields> pair.
	 */
	public static String getFieldXML(List fields) throws Exception {
		StringBuffer xml = new StringBuffer();
		xml.append("<fields>\n");
		Iterator i = fields.iterator();
		while (i.hasNext()) {
			Object map = i.next();
			if (!(map instanceof Map)) {
				log.warn("Found object of type " + map.getClass() + " in list passed " +
					"to getFieldXML - was expecting Map");
			} else {
				StringWriter out = new StringWriter();
				XML.recordToXML("field", (Map)map, out);
				xml.append("\t");
				xml.append(out.toString());
			}
		}
		xml.append("</fields>\n");
		return xml.toString();
	}

	/**
	 * Perform any datasource-specific escaping on a raw value for use in a where clause.
	 *
	 * @param javaValue value to be escaped
	 * @param field the field the value is associated with
	 * @return the value's string form, or null for a null value
	 */
	public String escapeValueForWhereClause(Object javaValue, Object field) throws Exception {
		// default implementation applies to java-backed datasources.
		return javaValue == null ? null : javaValue.toString();
	}

	/**
	 * Does a record exist with the given value in the given column?
	 * 
	 * @param columnName name of the field to match
	 * @param value value to match
	 * @return true if the record exists, false otherwise.
	 * @throws Exception
	 */
	public boolean hasRecord(String columnName, Object value) throws Exception {
		// Single-column form; the value is matched through the normal fetch criteria.
		Map criteria = new HashMap();
		criteria.put(columnName, value);
		return hasRecord(criteria);
	}

	public boolean hasRecord(Map criteria) throws Exception {
		// Runs a full fetch and reports whether any row came back. Empty criteria are true
		// whenever the DataSource has any record.
		DSRequest req = new DSRequest(getName(), "fetch");
		req.setCriteria(criteria);
		req.context = req.context;
		DSResponse resp = req.execute();		

		if (resp.getRowCount() == 0) return false;
		return true;
	}

	/**
	 * A convenience method to fetch a Record object given its primary key.
	 *
	 * @param id the primary key value, or a Map holding the primary key values
	 * @return a Record object with this Id
	 * @throws Exception on any error
	 */
	public Map<String,Object> fetchById(Object id) throws Exception {
		return fetchById(id, null); 
	}

	public Map<String,Object> fetchById(Object id, RPCManager rpc) throws Exception {
		return fetchById(id, rpc, null); 
	}

	/**
	 * A convenience method to fetch a Record object given its primary key.
	 *
	 * @param id the primary key value, or a Map holding the primary key values
	 * @param rpc RPCManager to use for the request, may be null
	 * @param outputs output fields to request, may be null
	 * @return a Record object with this Id
	 * @throws Exception on any error
	 */
	public Map<String,Object> fetchById(Object id, RPCManager rpc, List<String> outputs) throws Exception {
		return fetchById(id, rpc, outputs, false);
	}
	
	/**
	 * Throws when there is no primary key. A Map id contributes only the primary key entries it
	 * actually contains; missing keys are left out of the criteria rather than raising an error.
	 * Any other id is matched against getPrimaryKey() alone. Returns whatever getRecord() yields
	 * for the fetch response.
	 */
	protected Map<String,Object> fetchById(Object id, RPCManager rpc, List<String> outputs, boolean calledFromAudit) throws Exception {
		List pks = getPrimaryKeys();

		if (pks.size() == 0) {
			throw new Exception("Cannot fetch by ID - " + 
				"DataSource has no primary key field"
			);
		}

		Map criteria = new HashMap();
		if(id instanceof Map){
			// We need to look for the primary keys in the map if a map was passed in
			Iterator pkIterator = pks.iterator();
			while (pkIterator.hasNext()) {
				Object fieldName = pkIterator.next();
				if (((Map)id).containsKey(fieldName)) {
					criteria.put(fieldName, ((Map)id).get(fieldName));
				}
			}

		} else {
			criteria = new HashMap();
			criteria.put(getPrimaryKey(), id);
		}

		DSRequest req = new DSRequest(getName(), "fetch");
		req.setCriteria(criteria);
		req.context = req.context;
		if (rpc != null) req.setRPCManager(rpc);
		if (outputs != null) {
			req.setOutputs(outputs);
		} 
		// Lets the fetch be identified as an audit request.
		if (calledFromAudit) {
			// mark as an audit request
			req.setIsAuditRequest(true);
		}
		DSResponse resp = req.execute();
		return resp.getRecord();
	}

	/**
	 * An explicit enumTranslateStrategy wins. Otherwise it is "name" for auto-derived schemas and
	 * "string" for the rest.
	 */
	public String getEnumTranslateStrategy() {
		String value = (String)dsConfig.get("enumTranslateStrategy");
		if (value == null) {
			// default behavior depends on whether schema was auto-derived or not
			boolean autoDerive = DataTools.getBoolean(dsConfig, "autoDeriveSchema", false);
			if (autoDerive) {
				value = "name";
			} else {
				value = "string";
			}
		}
		return value;
	}

	public void setEnumTranslateStrategy(String newValue) {
		dsConfig.put("enumTranslateStrategy", newValue);
	}

	/**
	 * Defaults to "_ordinal" when unset.
	 */
	public String getEnumOrdinalProperty() {
		String value = (String)dsConfig.get("enumOrdinalProperty");
		if (value == null) {
			value = "_ordinal";
		}
		return value;
	}

	/**
	 * Defaults to "_constant" when unset.
	 */
	public String getEnumConstantProperty() {
		String value = (String)dsConfig.get("enumConstantProperty");
		if (value == null) {
			value = "_constant";
		}
		return value;
	}

	public void setEnumOrdinalProperty(String newValue) {
		dsConfig.put("enumOrdinalProperty", newValue);
	}

	public void setEnumConstantProperty(String newValue) {
		dsConfig.put("enumConstantProperty", newValue);
	}

	/**
	 * Returns the {@link Evaluator} associated with this DataSource, instantiating one
	 * if one doesn't already exist.
	 * @return The Evaluator associated with this DataSource.
	 */
	public Evaluator getEvaluator() {
		// Created on first use. Operators added through addSearchOperator live on this instance
		// and apply to later matchesCriteria calls.
		if (evaluator == null) evaluator = new Evaluator();
		return evaluator;
	}

	public void addSearchOperator(Operator op) {
		getEvaluator().addSearchOperator(op);
	}
	
	
	/**
	 * Determines if a set of values matches the given criteria
	 * @param values the values to test
	 * @param advancedCriteria the criteria to match
	 * @return true if the given values match the critera, otherwise false
	 * @throws Exception if we have trouble evaluating the operator
	 */
	public boolean matchesCriteria(Map values, AdvancedCriteria advancedCriteria) throws Exception {
		return getEvaluator().valuesMatchCriteria(values, advancedCriteria);
	}
	/**
	 * Determines if a set of values matches the given criteria
	 * @param values the values to test
	 * @param criteria the raw criteria, parsed as AdvancedCriteria
	 * @return true if the given values match the critera, otherwise false
	 * @throws Exception if we have trouble evaluating the operator
	 */
	public boolean matchesCriteria(Map values, Map criteria) throws Exception {
		// The raw map is parsed into AdvancedCriteria on every call.
		AdvancedCriteria adv = Evaluator.parseAdvancedCriteria(criteria);
		return getEvaluator().valuesMatchCriteria(values, adv);
	}
	
	/**
	 * release references to objects that otherwise might not be freed.
	 * 
	 * @see com.belvenix.datasource.FreeResourcesHandler#freeResources(com.belvenix.datasource.DSRequest)
	 */
	@Override
	public void freeResources(DSRequest req) {
		// A null request is ignored. Otherwise the request's DataSource reference is cleared.
		if (req != null) {
			if (!req.isDataSourceNull()) req.ds = null;
		}
	}

	@Override
	public void freeQueueResources(DSRequest req) {
		// Clearing the init state is off unless the config enables it. The finally block detaches
		// the DataSource from the request even when clearing throws.
		try {
			if (config.getBoolean("clear.inInitState.at.queue.end", false))
				clearInInitState();
		} catch (Exception e) {
			log.warn("Exception freeing QueueResources", e);
		} finally {
			if (!req.isDataSourceNull()) req.ds = null;
		}
	}	
	
	public boolean hasRelation(DataSource relatedDS) throws Exception {
		Relation r = getRelation(relatedDS);
		if (r == null) return false;

		return true;
	}
	
	/**
	 * Is every field the relation to <code>relatedDS</code> points to a primary key?
	 **/

	public boolean isRelatedThroughPrimaryKey(DataSource relatedDS) throws Exception {
		// False when there is no relation or it has no target fields; true only when every target
		// field is a primary key.
		Relation r = getRelation(relatedDS);
		if (r == null) return false;

		List<DSField> keys = r.getToFields();
		if (keys == null || keys.size() == 0) return false;

		boolean allPKs = true;
		Iterator<DSField> i = keys.iterator();
		while (i.hasNext()) {
			DSField f = i.next();
			if (!f.isPrimaryKey()) {
				allPKs = false;
				break;
			}
		}
		return allPKs;
	}

	/**
	 * Add the entry to the cachedRelations
	 */
	protected void addCachedRelationInfo(String key, RelationInfo info) {
		
		// Replaces any earlier entry under the same key.
		cachedRelations.put(key, info);
		
	}

	/**
	 * Remove the entry from cachedRelation map, if present
	 */
	protected void removeCachedRelation(String key) {
		cachedRelations.remove(key);
	}
	
	protected RelationInfo getCachedRelationInfo(String key) {
		return cachedRelations.get(key);
	}
	
	/**
	 * Clears the cache of relation info
	 */
	public void clearCachedRelations(){ cachedRelations.clear();}
	
	/**
	 * True when some multiple-valued field has a three-part foreignKey "join.target.field" whose
	 * first two segments equal the base names of joinDS and targetDS. Other foreignKey shapes
	 * never match.
	 */
	private boolean _matchesM2MFK(DataSource joinDS, DataSource targetDS) {
		String joinName = joinDS.getBaseName();
		String targetName = targetDS.getBaseName();
		Iterator i = getFields().iterator();
		while (i.hasNext()) {
			DSField field = (DSField)i.next();
			if (!field.isMultiple()) continue;
			String fk = field.getForeignKey();
			if (fk == null) continue;
			String[] parsed = fk.split("\\.");
			if (parsed.length == 3) {
				if (parsed[0].equals(joinName) && parsed[1].equals(targetName)) 
					return true;
			}
		}
		return false;
	}

	/**
	 * All getRelation overloads funnel into the five-argument form. Unless given, includeVia
	 * defaults to null, logProblems to true and dsRequest to null.
	 */
	public Relation getRelation(DataSource relatedDS, String includeVia) throws Exception {
		return getRelation(new DataSource[] { relatedDS}, includeVia, true, /*DSRequest*/ null);
	}
	/**
	 * Returns the relation between this DataSource and <code>relatedDS</code>, if any.
	 * 
	 * @param relatedDS dataSource on whose fields we are trying to relate
	 * @return the relation, or null
	 */
	public Relation getRelation(DataSource relatedDS) throws Exception {
		return getRelation(new DataSource[] { relatedDS}, null, true, /*DSRequest*/ null);	
	}
	
	/**
	 * Returns the relation between this DataSource and <code>relatedDS</code>, if any.
	 * 
	 * @param relatedDS dataSource on whose fields we are trying to relate
	 * @param logProblems whether to log problems found
	 * @return the relation, or null
	 */
	public Relation getRelation(DataSource relatedDS, boolean logProblems) throws Exception {
		return getRelation(new DataSource[] { relatedDS}, null, logProblems, /*DSRequest*/ null);	
	}

	/**
	 * Returns the relation between this DataSource and <code>relatedDS</code>, if any.
	 * 
	 * @param relatedDS dataSource on whose fields we are trying to relate
	 * @param dsRequest DSRequest in which to interpret relationship fields
	 * @return the relation, or null
	 */
	public Relation getRelation(DataSource relatedDS, DSRequest dsRequest) throws Exception {
		return getRelation(new DataSource[] { relatedDS}, null, true, dsRequest);	
	}
	
	/**
	 * Returns the relation between this DataSource and <code>relatedDS</code>, if any.
	 * 
	 * @param relatedDS dataSource on whose fields we are trying to relate
	 * @param logProblems whether to log problems found
	 * @param dsRequest DSRequest in which to interpret relationship fields
	 * @return the relation, or null
	 */
	public Relation getRelation(DataSource relatedDS, boolean logProblems, DSRequest dsRequest) throws Exception {
		return getRelation(new DataSource[] { relatedDS}, null, logProblems, dsRequest);	
	}
	
	/**
	 * Returns the relation between this DataSource and any of <code>relatedDS</code>, if any.
	 * 
	 * @param relatedDS array of dataSources on whose fields we are trying to relate
	 * @param dsRequest DSRequest in which to interpret relationship fields
	 * @return the relation, or null
	 */
	public Relation getRelation(DataSource[] relatedDS, DSRequest dsRequest) throws Exception {
		return getRelation(relatedDS, null, true, dsRequest);	
	}
	
	/**
	 * Returns the relation between this DataSource and any of <code>relatedDS</code>, if any.
	 *
	 * @param relatedDS array of dataSources on whose fields we are trying to relate
	 * @param includeVia name of the "via" relation, if this is a request for a via relation
	 * @param dsRequest DSRequest in which to interpret relationship fields
	 * @return the relation, or null
	 */
	public Relation getRelation(DataSource[] relatedDS, String includeVia, DSRequest dsRequest) throws Exception {
		return getRelation(relatedDS, includeVia, true, dsRequest);	
	}


	/**
	 * Returns the relation between this DataSource and any of <code>relatedDSArray</code>, if any.
	 * Optionally logs problems depending on the supplied flag.
	 * 
	 * @param relatedDSArray array of dataSources on whose fields we are trying to relate
	 * @param logProblems whether to log problems found
	 * @param dsRequest DSRequest in which to interpret relationship fields
	 * @return the relation, or null
	 */
	public Relation getRelation(DataSource[] relatedDSArray, boolean logProblems, DSRequest dsRequest) throws Exception {
		return getRelation(relatedDSArray, null, logProblems, dsRequest);	
	}		
	/**
	 * Returns the relation between this DataSource and any of <code>relatedDSArray</code>, if any.
	 * Optionally logs problems depending on the supplied flag.
	 * 
	 * @param relatedDSArray array of dataSources on whose fields we are trying to relate
	 * @param includeVia name of the "via" relation, if this is a request for a via relation
	 * @param logProblems whether to log problems found
	 * @param dsRequest DSRequest in which to interpret relationship fields
	 * @return the relation, or null
	 */
	public Relation getRelation(DataSource[] relatedDSArray, String includeVia , boolean logProblems, DSRequest dsRequest) throws Exception {
		return getRelation(relatedDSArray, includeVia, null, logProblems, dsRequest);	
	}


    public Relation getRelation(DataSource[] relatedDSArray,
                                String includeVia,
                                String queryFK,
                                boolean logProblems,
                                DSRequest dsRequest) throws Exception {
        String includePath = "";
        for(DataSource ds : relatedDSArray) {
            if (!"".equals(includePath)) {
                includePath += ".";
            }
            includePath += ds.getBaseName();
        }
        // Example: includePath "A.B" with includeVia "x" gives "A.B*iv*x". The suffixes keep
        // lookups with a different includeVia or queryFK from sharing a cache entry.
        String cachedRelationKey = includePath +
            (includeVia != null ? "*iv*" + includeVia : "") +
            (queryFK != null ? "*qfk*" + queryFK : "");

		HashMap<String,DataSource> inInitState = getInInitState();
        // Copied so that DataSources loaded during an indirect search go into this map, not into
        // the map returned by getInInitState.
        Map<String,DataSource> dsObjectsMap = new HashMap<String,DataSource>(inInitState);

        if (getCachedRelationInfo(cachedRelationKey) != null && dsObjectsMap != null) {
            log.debug("Returning cached relation for " + getName() + " -> " + includePath + " (the relation is not necessarily direct)");
            // The cached RelationInfo is turned back into a Relation against this call's copy of
            // the DataSource map.
            return Relation.create(getCachedRelationInfo(cachedRelationKey), dsObjectsMap, dsRequest);
        }

        // Try getting a relationship trying context first, and direct field if any issues.
        Relation relation = null;

        // A non-blank includeVia seeds the context; otherwise queryFK does. The backward pass
        // rebuilds it with the boolean flipped in each case.
        RelationContext ctx = (includeVia != null && !includeVia.trim().isEmpty() ? RelationContext.instance(includeVia, false) : RelationContext.instance(queryFK, true));

        // First, try mapping from this ds to the related ds.
        if (relatedDSArray.length == 1) {
            relation = _getRelation(this,
                                    relatedDSArray[0],
                                    logProblems,
                                    dsObjectsMap,
                                    null,
                                    false,
                                    ctx);
        } else if (relatedDSArray.length == 2 && _matchesM2MFK(relatedDSArray[0], relatedDSArray[1])) {
            // Special case for relatedProperty fields in M2M joins.  The DataSource chain for this is
            // like:  thisDS -> joinDS -> relatedDS.  But since the relatedProperty specifies the
            // target and the joinTable directly, as relatedProperty="joinDS.relatedDS", we simply map
            // directly.
            relation = _getRelation(this,
                                    relatedDSArray[1],
                                    logProblems,
                                    dsObjectsMap,
                                    null,
                                    false,
                                    ctx);
        } else {
            List<Relation> relations = new ArrayList<Relation>();
            // i starts at -1 so that the first hop runs from this to relatedDSArray[0]. Each later
            // hop links consecutive entries.
            for(int i = -1; i < relatedDSArray.length-1; i++) {
                DataSource baseDS = (i >= 0) ? relatedDSArray[i] : this;
                DataSource relatedDS = relatedDSArray[i+1];
                Relation r = _getRelation(baseDS,
                                          relatedDS,
                                          logProblems,
                                          dsObjectsMap,
                                          null,
                                          false,
                                          ctx);
                // One unresolved hop empties the list, so a partial chain is never returned.
                if (r == null || !r.isValid()) {
                    relations.clear();
                    break;
                }
                relations.add(r);
            }
            Relation r = null;
            for(Relation x : relations) {
                if (relation == null) {
                    relation = x;
                } else {
                    // r is the previous hop, which may already be a multi-step chain from an
                    // indirect or many-to-many lookup, so the next hop goes at its tail rather
                    // than right after r. Example: this->A resolved as this->J->A, so A->B is
                    // attached after J->A.
                    Relation last = r;
                    while(last.getNextRelation() != null) {
                        last = last.getNextRelation();
                    }
                    last.setNextRelation(x);
                }
                r = x;
            }
        }

        // If we weren't able to go forward, try mapping from the related ds to this ds.
        if (relation == null || !relation.isValid() || (ctx != null && !ctx.finished())) {

            // The forward result is also discarded when it left the context unfinished. The
            // context is rebuilt because the forward pass advanced it.
            relation = null;
            ctx = (includeVia != null && !includeVia.trim().isEmpty() ? RelationContext.instance(includeVia, true) : RelationContext.instance(queryFK, false));

            if (relatedDSArray.length != 1) {
                List<Relation> relations = new ArrayList<Relation>();
                // Walks from the last DataSource back to this one, so the hops come out in reverse
                // order.
                for(int i = relatedDSArray.length-1; i >= 0; i--) {
                    DataSource baseDS = relatedDSArray[i];
                    DataSource relatedDS = (i > 0) ? relatedDSArray[i-1] : this;
                    Relation r = _getRelation(baseDS,
                                              relatedDS,
                                              logProblems,
                                              dsObjectsMap,
                                              null,
                                              false,
                                              ctx);
                    if (r == null || !r.isValid()) {
                        relations.clear();
                        break;
                    }
                    relations.add(r);
                }
                Relation r = null;
                for(Relation x : relations) {
                    if (relation == null) {
                        relation = x;
                    } else {
                        Relation last = r;
                        while(last.getNextRelation() != null) {
                            last = last.getNextRelation();
                        }
                        last.setNextRelation(x);
                    }
                    r = x;
                }
            } else {
                relation = _getRelation(relatedDSArray[0],
                                        this,
                                        logProblems,
                                        dsObjectsMap,
                                        null,
                                        false,
                                        ctx);
            }

            if (relation != null) {
                // Only the head is marked, and inverseRelation reads only the head.
                relation.setInverse();
            }
        }




        String nextDS = "";
        // A path counts only if the context, when present, has been used up.
        if (relation != null && relation.isValid() && (ctx == null || ctx.finished())) {
            // A backward-pass chain runs from the related DataSources toward this one; reversing
            // it makes the returned path start at this DataSource.
            relation = inverseRelation(relation);
            String msg = "Path selected from " + getName() + " to " + DataTools.escapeHTML(includePath) + ": ";
            for(Relation r = relation; r != null; r = r.getNextRelation()) {
                msg += " -> " + r.getFromDataSource().getName();
                nextDS = r.getToDataSource().getName();
            }
            msg += " -> " + nextDS;
            log.debug(msg);
            // Only successes are cached, so a failed path is searched again on every call.
            addCachedRelationInfo(cachedRelationKey, RelationInfo.create(relation));
            return relation;
        }
        String message =
            "DataSource " + getName() + " includes fields from DataSource " + DataTools.escapeHTML(includePath) +
            " but we cannot establish a direct or indirect relation between those DataSources.  " +
            "You must specify foreignKey field(s) on the including DataSource (" + getName() + ") that " +
            "either express a direct relationship to " + DataTools.escapeHTML(includePath) + ", or express an indirect relationship via " +
            "one or more intervening tables";

        if (logProblems) {
            log.warn(message);
        }
        return null;
    }


    /**
     * Only the head's inverse flag is checked. When it is set, the whole chain is rebuilt in
     * reverse, with from and to swapped on every link and otherFK negated. Example: X->Y, Y->Z
     * becomes Z->Y, Y->X. When it is unset, the same object is returned.
     */
    public static Relation inverseRelation(Relation relation) {

        if (!relation.getInverse()) {
            return relation;
        }

        List<Relation> listFrom = new ArrayList<Relation>();
        Relation r = relation;
        while(r != null) {
            listFrom.add(r);
            r = r.getNextRelation();
        }
        Relation result = new Relation();
        Relation work = null;
        for(int i = listFrom.size()-1; i >= 0; i--) {
            if (work == null) {
                work = result;
            } else {
                Relation previous = work;
                work = new Relation();
                previous.setNextRelation(work);
            }
            r = listFrom.get(i);
            work.setFromDataSource(r.getToDataSource());
            work.setFromAlias(r.getToAlias());
            work.setFromFields(r.getToFields());
            work.setToDataSource(r.getFromDataSource());
            work.setToAlias(r.getFromAlias());
            work.setToFields(r.getFromFields());
            work.setJoinType(r.getJoinType());
            work.setOtherFK(!r.getOtherFK());
        }
        return result;
    }

    public static Relation _getRelation(DataSource baseDS,
                                        DataSource relatedDS,
                                        boolean logProblems,
                                        Map<String,DataSource> dsObjectsMap,
                                        Map seenBefore,
                                        boolean directOnly,
                                        RelationContext ctx)
    throws Exception {

        Relation relation = new Relation();
        relation.setFromDataSource(baseDS);
        relation.setToDataSource(relatedDS);

        boolean foundLink = false;

        // 1 - See if baseDS has a direct relation defintion for relatedDS

        // The fkSets structure is a Map of Lists.  The key is the dataSource name which is
        // related to baseDS.  The values are a List of DSFields which are involved.
        Map<String,List<DSField>> fkSets = new LinkedHashMap<String,List<DSField>>();
        foundLink = _findDirectFK(baseDS, relatedDS, false, relation, ctx, fkSets);

        if (!directOnly) {
            // A link found while the context is still pending (non-empty, unfinished, not drafted,
            // not in use, naming a DataSource) did not consume it, so the link is dropped to keep
            // the search going. Direct-only lookups skip this check and keep the forward link.
            if (foundLink && ctx != null && !ctx.empty() && !ctx.finished() && !ctx.drafted() && !ctx.inUse() && ctx.ds() != null) {
                foundLink = false;
                relation = new Relation();
                relation.setFromDataSource(baseDS);
                relation.setToDataSource(relatedDS);
            }
        }

        // See if relatedDS has a direct relation definition for baseDS (this defines an inverse relation)
        if (!foundLink) {
            // No fkSets is passed, so only baseDS's own foreign keys feed the indirect search
            // below.
            foundLink = _findDirectFK(relatedDS, baseDS, true, relation, ctx, null);
        }

        if (directOnly) {
            // Direct-only callers get the relation back even without a link and test isValid
            // themselves.
            return relation;
        }

        // A link that doesn't satisfy a pending context is discarded before looking further
        if (foundLink && ctx != null && !ctx.empty() && !ctx.finished() && !ctx.drafted() && !ctx.inUse() && ctx.ds() != null) {
            foundLink = false;
            relation = new Relation();
            relation.setFromDataSource(baseDS);
            relation.setToDataSource(relatedDS);
        }

        if (!foundLink && dsObjectsMap != null) {
            foundLink = _findIndirectRelation(relation, baseDS, relatedDS, fkSets, dsObjectsMap, logProblems, seenBefore, ctx);
        }


        // Remaining possibility: a many-to-many link declared on a field as
        // "joinDS.relatedDS.field", reached through a join DataSource.
        if (!foundLink && dsObjectsMap != null) {
            for(Iterator i = baseDS.getFields().iterator(); i.hasNext() && !foundLink;) {
                DSField field = (DSField) i.next();
                List<String> allMultiFKs = field.getAllFKs(true, false);
                if (allMultiFKs.isEmpty()) {
                    continue;
                }
                boolean otherFK = false;
                List<String> pks = baseDS.getPrimaryKeys();
                List<String> pksUsed = new ArrayList<String>();

                String joinDSName = null;
                DataSource joinDS = null;

                for(String fk : allMultiFKs) {

                    // Split the fk into its three parts.

                    String[] parsed = fk.split("\\.");
                    String dsName = null;
                    if (parsed.length != 3) {
                        // This is invalid, but we'll just move on.
                        continue;
                    }
                    // parsed[1] names the target DataSource. Entries aimed at any other DataSource
                    // are skipped.
                    dsName = parsed[1];
                    if (!relatedDS.getBaseName().equals(dsName)) {
                        continue;
                    }
                    // We have a candidate - grab the joinDS and look for a foreignKey on it
                    // that points back to one of baseDS's primary keys.

                    joinDSName = parsed[0];
                    joinDS = DataSourceManager.get(joinDSName);

                    if (joinDS == null) {
                        log.warn("Looking for relation " + fk + " declared for field " + field.getName() +
                                 " in DataSource " + baseDS.getName() + ", the join dataSource (" + joinDSName +
                                 ") does not exist");
                        continue;
                    }

                    for(Iterator j = joinDS.getFields().iterator(); j.hasNext();) {
                        DSField joinField = (DSField) j.next();
                        String joinFK = joinField.getForeignKey();
                        if (joinFK == null || joinFK.isEmpty()) {
                            continue;
                        }

                        String[] joinParsed = joinFK.split("\\.");
                        if (joinParsed.length != 2) {
                            continue;
                        }
                        if (!baseDS.getBaseName().equals(joinParsed[0])) {
                            continue;
                        }
                        // At this point, we found a foreignKey that points to baseDS from our
                        // join table.  Now all we have to do is make sure its primary key
                        // is different from all other foreignKeys we used on our join table
                        // and we have a node in our chain.

                        if (pks.contains(joinParsed[1]) && !pksUsed.contains(joinParsed[1])) {

                            // pksUsed pairs each primary key of baseDS at most once per field. The
                            // outer loop keeps running after a match, so further entries naming
                            // relatedDS can add more key pairs.
                            relation.addFromField(baseDS.getField(joinParsed[1]));
                            relation.addToField(joinField);
                            pksUsed.add(joinParsed[1]);

                            foundLink = true;
                            break;
                        }
                    }
                }
                if (foundLink) {
                    relation.setToDataSource(joinDS);
                    int joinType = field.getJoinType(false);
                    // A join type of -1 on the field falls back to 1.
                    relation.setJoinType(joinType == -1 ? 1 : joinType);
                    relation.setOtherFK(false);

                    // The join table is only an intermediate step, so chain another
                    // relation from it to the DataSource we actually want.

                    Relation nextRelation = _getRelation(joinDS,
                                                         relatedDS,
                                                         logProblems,
                                                         dsObjectsMap,
                                                         seenBefore,
                                                         false,
                                                         ctx);
                    if (nextRelation == null) {
                        log.warn("Looking for relation " + DataTools.prettyPrint(allMultiFKs) +
                                 " declared for field " + field.getName() +
                                 " in DataSource " + baseDS.getName() + ", join DataSource '" + joinDSName +
                                 "' is not related to the target DataSource '" + relatedDS.getName() + "'");
                        continue;
                    }

                    // The second hop takes its join type from its first from-field, which lives on
                    // joinDS, with the same fallback from -1 to 1.
                    joinType = ((DSField) nextRelation.getFromFields().get(0)).getJoinType(false);
                    nextRelation.setJoinType(joinType == -1 ? 1 : joinType);
                    relation.setNextRelation(nextRelation);

                }
                if (!foundLink) {
                    log.warn("Unable to discover relation " + allMultiFKs +
                             " declared for field '" + field.getName() +
                             "' in DataSource " + baseDS.getName() + " after looking for a many-many link using a join dataSource");
                }
            }
        }
        return relation;
    }

    private static boolean _findDirectFK(DataSource sourceDS, DataSource targetDS, boolean inverse, Relation relation, RelationContext ctx,
                                         Map<String,List<DSField>> fkSets) {
        boolean foundLink = false;
        // Context fields are tried only while the context has fields left. The all-fields pass
        // runs only when there is no context, the context is not in use, or it has finished.
        boolean checkCtxFields = (ctx != null && !ctx.empty() && !ctx.finished());
        boolean checkDSFields = (ctx == null || !ctx.inUse() || ctx.finished());

        // First pass checks only the context's fields, a second pass all fields of sourceDS
        while (checkCtxFields || checkDSFields) {
            List<DSField> fields = null;
            // Context fields apply only when the context names no DataSource or names sourceDS.
            // Every named field must exist on sourceDS; otherwise the context is ignored for this
            // pass.
            if (checkCtxFields && (ctx.ds() == null || sourceDS.getBaseName().equals(ctx.ds()))) {
                List<String> ctxFields = ctx.fields();
                if (ctxFields != null && !ctxFields.isEmpty()) {
                    for(DSField f : sourceDS.getFields()) {
                        if (ctxFields.contains(f.getName())) {
                            if (fields == null) fields = new ArrayList<DSField>();
                            fields.add(f);
                        }
                    }
                    if (fields == null || ctxFields == null || fields.size() != ctxFields.size()) {
                        fields = null;
                    }
                }
            }
            if (fields == null) {
                // A context that is in use but unfinished forbids falling back to all fields, so
                // no link is found.
                if (!checkDSFields) {
                    break;
                }
                checkCtxFields = false;
                fields = sourceDS.getFields();
            }

            for(Iterator i = fields.iterator(); i.hasNext();) {
                DSField field = (DSField) i.next();

                List<String> allFKs = field.getAllFKs(false, true);
                if (allFKs.isEmpty()) {
                    continue;
                }

                // The first foreign key of a field keeps the caller's orientation. Every later one
                // on the same field is flagged otherFK.
                boolean otherFK = inverse;
                for(String fk : allFKs) {
                    String[] parsed = fk.split("\\.");
                    String dsName = null;
                    if (parsed.length == 1) {
                        // Unqualified foreignKey: it names a field of the same DataSource
                        dsName = sourceDS.getBaseName();

                        // validateField is consulted whenever a context is present
                        if (sourceDS.getBaseName().equals(targetDS.getBaseName()) &&
                            (ctx == null || ctx.validateField(dsName, field.getName()))) {
                            // An unqualified key links only when source and target share a base
                            // name. The to-field is the sourceDS field named by the foreignKey.
                            relation.addFromField(field);
                            relation.addToField(sourceDS.getField(parsed[0]));
                            relation.setJoinType(field.getJoinType());
                            relation.setOtherFK(otherFK);
                            foundLink = true;
                        }
                    } else {
                        // Qualified foreignKey: "dataSource.field"
                        dsName = parsed[0];
                        if (parsed.length == 2 && targetDS.getBaseName().equals(parsed[0])) {

                            DataSource fromDS = relation.getFromDataSource();
                            DataSource toDS = relation.getToDataSource();

                            // validateField is consulted whenever a context is present
                            if ((relation.getToFields() == null || !relation.getToFields().contains(toDS.getField(parsed[1]))) &&
                                (relation.getFromFields() == null || !relation.getFromFields().contains(fromDS.getField(parsed[1]))) &&
                                (ctx == null || ctx.validateField(sourceDS.getBaseName(), field.getName()))) {

                                DSField fromField, toField;

                                // In the inverse lookup, field belongs to relatedDS and points at
                                // baseDS. From and to are swapped so the relation still reads from
                                // baseDS to relatedDS.
                                if (!inverse ) {
                                    fromField = field;
                                    toField = targetDS.getField(parsed[1]);
                                } else {
                                    fromField = targetDS.getField(parsed[1]);
                                    toField = field;
                                }

                                relation.addFromField(fromField);
                                relation.addToField(toField);

                                if (inverse) {
                                    // The inverse side falls back to 1 when the field reports -1.
                                    // The forward side uses the field's no-argument join type.
                                    int jt = field.getJoinType(false);
                                    relation.setJoinType(jt != -1 ? jt : 1);
                                } else {
                                    relation.setJoinType(field.getJoinType());
                                }
                                relation.setOtherFK(otherFK);
                                foundLink = true;
                            }
                        }
                    }

                    // Record every foreignKey field by the DataSource it references
                    if (fkSets != null && dsName != null) {
                        // Recorded whether or not the key matched targetDS. Unqualified keys are
                        // filed under sourceDS's own name.
                        List<DSField> fks = fkSets.get(dsName);
                        if (fks == null) {
                            fks = new ArrayList<DSField>();
                            fkSets.put(dsName, fks);
                        }
                        fks.add(field);
                    }
                    otherFK = true;
                }

                // foundLink is cumulative, so once any field has matched, every later field in
                // this pass is confirmed as well.
                if (ctx != null && !ctx.finished() && ctx.drafted()) {
                    if (foundLink) {
                        ctx.confirmField(field.getName());
                    } else {
                        ctx.cancelField(field.getName());
                    }
                }
            }

            if (ctx != null && !ctx.empty() && !ctx.finished() &&  ctx.drafted()) {
                // A valid draft advances the context and ends the search. Otherwise the draft is
                // dropped and the all-fields pass may still run.
                if (ctx.validDraft()) {
                    ctx.next();
                    break;
                }
                ctx.cancel();
            }
            if (!checkCtxFields && checkDSFields) {
                break;
            }
            checkCtxFields = false;
        }


        return foundLink;
    }

    private static boolean _findIndirectRelation(Relation relation,
                                                 DataSource baseDS, DataSource relatedDS,
                                                 Map<String,List<DSField>> fkSets,
                                                 Map<String,DataSource> dsObjectsMap,
                                                 boolean logProblems,
                                                 Map seenBefore,
                                                 RelationContext ctx)
        throws Exception {
        // A top-level call gives each referenced DataSource a fresh seenBefore map, so one
        // candidate branch cannot hide DataSources from its siblings. Nested calls share their
        // caller's map, which stops foreign key cycles from recursing forever.
        boolean topLevelLookup = (seenBefore == null);

		List<Map> candidates = new ArrayList<Map>();

		dsloop: for(Iterator<String> i=fkSets.keySet().iterator();i.hasNext();) {

			String dsName = i.next();

			if (topLevelLookup) seenBefore = new HashMap();

			if(seenBefore.containsKey(dsName)) continue dsloop;
			DataSource ds = dsObjectsMap.get(dsName);

			if(ds == null) {

				// DataSources outside the map are loaded and kept in it for the rest of this
				// lookup. A foreignKey to an unknown DataSource aborts with an exception rather
				// than being skipped.
				ds = DataSourceManager.get(dsName, null);

				if(ds == null) {
					throw new Exception("DataSource '" + baseDS.getName() +
                                        "' declares a foreignKey relation to DataSource '" +
                                        DataTools.escapeHTML(dsName) + "', which does not exist.");
				}

				dsObjectsMap.put(dsName, ds);
			}

			seenBefore.put(dsName, ds);

			// Composite foreign keys: if several fields reference this dataSource and no two of
			// them share the same foreignKey value, they are treated together as one composite key.
			List<DSField> fks = fkSets.get(dsName);

			// Example: fields a -> "X.id" and b -> "X.code" form one composite candidate. Fields a
			// -> "X.id" and b -> "X.id" repeat a value, so each is tried alone. A single field
			// always takes the per-field branch.
			boolean compositeFK = true;
			List seenFKValues = new ArrayList();
			for(DSField fk : fks) {
				if (seenFKValues.contains(fk.getForeignKey())) {
					compositeFK = false;
					break;
				}
				seenFKValues.add(fk.getForeignKey());
			}

			if (compositeFK && fks.size() > 1) {
                // Each candidate works on its own copy of the context, so failed attempts do not
                // advance the caller's context. Only the winner's state is copied back below.
                RelationContext localCtx = RelationContext.instance(ctx);

                Relation rootRelation = null;
                if (localCtx != null) {
                    // With a context, the link from baseDS to ds must itself be a direct
                    // relation; otherwise this path is skipped.

                    rootRelation = _getRelation(baseDS,
                                                ds,
                                                logProblems,
                                                dsObjectsMap,
                                                seenBefore,
                                                true,
                                                localCtx);
                    if (rootRelation == null || !rootRelation.isValid()) {
                        continue;
                    }
                }

				// Only a valid relation from ds to relatedDS becomes a candidate.
				Relation candidate = _getRelation(ds,
                                                  relatedDS,
                                                  logProblems,
                                                  dsObjectsMap,
                                                  seenBefore,
                                                  false,
                                                  localCtx);
				if (candidate != null && candidate.isValid()) {
					Map map = new HashMap();
                    map.put("rootRelation", rootRelation);
					map.put("relation", candidate);
					map.put("ds", ds);
					map.put("fks", fks);
                    map.put("ctx", localCtx);
					candidates.add(map);
				}
			} else {
				for(DSField fkField : fks) {

                    // Each foreignKey field is tried as its own path to ds.

                    RelationContext localCtx = RelationContext.instance(ctx);

                    Relation rootRelation = null;
                    if (localCtx != null) {
                        rootRelation = _getRelation(baseDS,
                                                    ds,
                                                    logProblems,
                                                    dsObjectsMap,
                                                    seenBefore,
                                                    true,
                                                    localCtx);
                        if (rootRelation == null || !rootRelation.isValid()) {
                            continue;
                        }
					}

					// Only a valid relation from ds to relatedDS becomes a candidate.
					Relation candidate = _getRelation(ds,
                                                      relatedDS,
                                                      logProblems,
                                                      dsObjectsMap,
                                                      seenBefore,
                                                      false,
                                                      localCtx);
					if(candidate != null && candidate.isValid()) {
						Map map = new HashMap();
                        map.put("rootRelation", rootRelation);
						map.put("relation", candidate);
						map.put("ds", ds);
                        map.put("ctx", localCtx);
						map.put("fks", new ArrayList() {{
                            add(fkField);
                        }});

                        candidates.add(map);
					}
				}
			}
		}

		// The candidate list now contains only candidates with a valid relation
		// and we should select the one with the fewest 'hops'.
		int shortest = java.lang.Integer.MAX_VALUE;
		int index = -1;

		for(int i=0;i<candidates.size();i++) {
			Relation r = ((Relation)candidates.get(i).get("relation"));
			// Counts the links in the chain from ds onward. The hop from baseDS to ds is the same
			// for every candidate and is not counted.
			int length = 1;
			while(r.getNextRelation()!=null) {
				r = r.getNextRelation();
				length++;
			}

			// Strict less-than keeps the first of equally short paths. fkSets is a LinkedHashMap,
			// so that is the first referenced DataSource in field declaration order.
			if(length < shortest) {
				shortest = length;
				index = i;
				String msg = "Found new shortest path from " + baseDS.getName() + " to " +
							 relatedDS.getName() + ".  Path is: " +
							 baseDS.getName();
				r = ((Relation)candidates.get(i).get("relation"));
				String nextDS = "";
				while(r != null) {
					msg += " -> " + r.getFromDataSource().getName();
					nextDS = r.getToDataSource().getName();
					r = r.getNextRelation();
				}
				msg += " -> " + nextDS;
				log.debug(msg);

			} else {
				String nextDS = "";
				String msg = "Ignoring a path from " + baseDS.getName() + " to " +
							 relatedDS.getName() + " - we already know of one at least " +
							 "as as short.  The ignored path is: " + baseDS.getName();
				r = ((Relation)candidates.get(i).get("relation"));
				while(r != null) {
					msg += " -> " + r.getFromDataSource().getName();
					nextDS = r.getToDataSource().getName();
					r = r.getNextRelation();
				}
				msg += " -> " + nextDS;
				log.debug(msg);
			}

		}

		// Okay - at this point if index isn't -1, we selected a valid path.
		if(index != -1) {
			DataSource ds = (DataSource) candidates.get(index).get("ds");
			List<DSField> fks = (List) candidates.get(index).get("fks");
			Relation selected = (Relation) candidates.get(index).get("relation");
			relation.setToDataSource(ds);

            RelationContext localCtx = (RelationContext) candidates.get(index).get("ctx");
            if (localCtx != null) {
                ctx.setState(localCtx);
            }

            Relation root = (Relation) candidates.get(index).get("rootRelation");
            if (root != null) {
                // With a context, the root relation already holds key pairs validated by a direct
                // lookup, so they are used instead of being rebuilt from fks.
                relation.setFromFields(root.getFromFields());
                relation.setToFields(root.getToFields());
                relation.setJoinType(root.getJoinType());
            } else {
                for(Iterator j = fks.iterator(); j.hasNext();) {
                    DSField field = (DSField) j.next();

                    String[] parsed = field.getForeignKey().split("\\.");

                    if (parsed.length == 1) {
                        relation.addToField(field);
                        relation.setJoinType(field.getJoinType());
                    } else if (parsed.length == 2 && ds.getName().equals(parsed[0]) &&
                               (relation.getToFields() == null || !relation.getToFields().contains(ds.getField(parsed[1]))) &&
                               (relation.getFromFields() == null || !relation.getFromFields().contains(field))) {
                        relation.addFromField(field);
                        relation.addToField(ds.getField(parsed[1]));
                        relation.setJoinType(field.getJoinType());
                    }
                }
            }

			relation.setNextRelation(selected);
		}

		return index != -1 ? true : false;
    }


    public String getProperty(String key) {
        return dsConfig.getString(key, null);
    }

    public Object getObjectProperty(String key) {
        return dsConfig.get(key);
    }

    public List getListProperty(String key) {
        return (List) dsConfig.get(key);
    }

    public DataTypeMap getMapProperty(String key) {
        return dsConfig.getMap(key);
    }

    public boolean canJoinIncludedFields() {
        return false;
    }

    public boolean inheritsParent() {
        return false;
    }

    public List getLocalFieldNames() {
        // Returns a new list on each call, empty when there are no raw fields.
        Map fields = getRawFields();
        if (fields == null) {
            return new ArrayList();
        }
        return new ArrayList(fields.keySet());
    }

    public List getLocalFields() {
        List fieldNames = getLocalFieldNames();
        List fields = new ArrayList();
        if ( fieldNames != null ) {
            for (Iterator i = fieldNames.iterator(); i.hasNext();) {
                fields.add(getField((String) i.next()));
            }
        }
        return fields;
    }

    public boolean isInherited(DSField field) {
        String name = field.getName();
        for(DataSource ds = getSuper(); ds != null; ds = ds.getSuper()) {
            List locals = ds.getLocalFieldNames();
            if (locals.contains(name)) {
                return true;
            }
            // A DataSource that is its own super would loop forever, so the walk stops there.
            if ( ds == ds.getSuper() ) {
                break;
            }
        }
        return false;
    }

    /**
     * True only for a field that is not declared locally but is declared by some ancestor.
     */
    public boolean isPureInherited(DSField field) {
        List locals = getLocalFieldNames();
        String name = field.getName();
        if (locals.contains(name)) {
            return false;
        }
        return isInherited(field);
    }

    public boolean isAutoDerived(DSField field) {
        DataSource autoDerive = getAutoDeriveDS();
        if (autoDerive == null) {
            return false;
        }
        List fields = autoDerive.getLocalFieldNames();
        String name = field.getName();
        return fields.contains(name);
    }

    public static enum DSInheritanceMode {
        FULL, NONE;

        /**
         * Prints "full" or "none" rather than the constant name.
         */
        public String toString() {
            return name().toLowerCase();
        }
    }


    /**
     * <p>
     * 	Determine whether a field is "pure autoDerived".
     * </p>
     * <p>
     * 	A field is PureAutoDerived if: 
     * </p>
     * - the name of the field is not present in getLocalFieldNames()<br>
     * AND<br>
     * - {@link DataSource#isAutoDerived} returns true for the field
     * 
     * @param  field  the field
     * @return true if the field is "pure autoDerived", false otherwise
     *  @see DataSource#isAutoDerived    
     */
    public boolean isPureAutoDerived(DSField field) {
        List locals = getLocalFieldNames();
        String name = field.getName();
        // A field declared locally is never pure autoDerived, whatever isAutoDerived says.
        if (locals.contains(name)) return false;
        return isAutoDerived(field);
    }
    
    /**
     * Obtains the DataSource that is this DataSource's superclass.
     *
     * @return this DataSource's superclass, or null if this DataSource does not have a superclass.
     */
    protected DataSource getSuper() {
        return null;
    }

    protected DataSource getSuper(ValidationContext context) {
        return null;
    }
    
    /**
     * Used for project-provided custom datasources. Should return an instance of the autoDeriveDS.
     * 
     * @return the auto derive form custom datasource.
     */
    public DataSource getAutoDeriveDS() {
        return null;
    }

    /**
     * <p>
     * 	Determines whether the supplied field is a binary metadata field - that is, whether its name is
     * 	<code>nameField_filename</code>, <code>nameField_filesize</code>, or <code>nameField_date_created</code>
     *  and the DataSource defines the field <code>nameField</code>.
     * </p><p>
     *  This method is case-insensitive when comparing field names.  If the specified field is
     * 	<code>null</code> or the name field for which this field is a metadata field isn't present, then method will
     *  return <code>false</code>.
     * </p><p>
     *  This method does not check the type of the metadata fields.
     * </p>
     *
     * @param field field object to test
     * @return <code>true</code> if the field is a binary metadata field for an existing name field, or false
     *         otherwise.
     * @see DataSource#getFilenameField(DSField)
     * @see DataSource#getFilenameField(String)
     * @see DataSource#getFilesizeField(DSField)
     * @see DataSource#getFilesizeField(String)
     * @see DataSource#getDateCreatedField(DSField)
     * @see DataSource#getDateCreatedField(String)
     */
    public boolean isBinaryMetadata(DSField field) {
        if (field == null) return false;
        String name = field.getName();
        if (name == null) return false;
        String lowerName = name.toLowerCase();
        List fields = _getFieldNames();
        // Example: "Photo_FILENAME" matches suffix "_filename" case-insensitively, and its base
        // "Photo", cut from the original-case name, is then matched against "photo".
        String[] sfx = {"_filename", "_filesize", "_date_created"};
        for (int i = 0; i < sfx.length; i++) {
            if (lowerName.endsWith(sfx[i])) {
                String baseName = name.substring(0, name.length() - sfx[i].length());
                for (int j = 0; j < fields.size(); j++) {
                    if (baseName.equalsIgnoreCase((String) fields.get(j))) return true;
                }
            }
        }
        return false;
    }

    /**
     * Whether a field is "expensive" to compute.
     * 
     * @param field the field
     * @return true if the field is "expensive"
     */
    public boolean isExpensive(DSField field) {
        
        if (field == null) return false;

        Object explicitVal = field.get("expensive");
        if (explicitVal != null) {
            return DataTools.asBoolean(explicitVal);
        }

        // The order matters: an explicit flag, then response encoding, then long text, outputWhen
        // and detail. The first match decides.
        if (field.shouldEncodeInResponse()) return true;

        String type = field.getType();
        if ((type != null) && (type.equals("text"))) {
            Long length = field.getLength();
            if (length != null) {
                // The threshold defaults to 255. A text field of length 256 is expensive, while
                // 255 is not. A text field with no length is never expensive by this rule.
                long threshold = (long) Config.getGlobal().getInt("sql.expensiveFieldLengthThreshold", 255);
                if (length > threshold) return true;
            }
        }
        
        if (field.get("outputWhen") != null) return true;

        // detail fields count as expensive
        if (field.getBoolean("detail")) return true;
        
        return false;
    }

    /**
     * Test whether a field is "expensive" in the context of a particular DSRequest object. Fields with an explicit
     * <code>expensive</code> property report that value, and fields which are not includeFrom fields are delegated
     * to {@link #isExpensive(DSField)} regardless of the DSRequest. An includeFrom field is not expensive if another
     * field in the request's outputs is included via the same include path and includeVia.
     * 
     * @param field the field
     * @param request the DSRequest which is processing the field
     * @return true if the field is "expensive". Always returns true for includeFrom fields when request is null.
     */
    public boolean isExpensive(DSField field, DSRequest request) {
        if (field == null) return false; // null field cannot be expensive

        Object explicitVal = field.get("expensive");
        if (explicitVal != null) {
            return DataTools.asBoolean(explicitVal);
        }

        // The explicit expensive flag is checked before delegating, so it wins for both kinds of
        // field.
        if (field.getIncludeFrom() == null)
            return isExpensive(field); // is not includeFrom, delegate to isExpensive(DSField)

        if (field.shouldEncodeInResponse())
            return true;

        // without a request or known includeFrom fields, treat the field as expensive
        if (request == null || includeFromFields == null) return true;

        IncludeFromInfo thisInfo = includeFromFields.get(field.getName());
        if (thisInfo == null)
            return true;

        String thisPath = thisInfo.getIncludePath();
        String thisVia = thisInfo.getIncludeVia();

        List reqOutputs = request.getOutputs();
        if (reqOutputs == null || reqOutputs.isEmpty())
            return true;
        // An includeFrom field is cheap when any other requested output shares its include path
        // and includeVia, since one join then serves both. Example: outputs "custName" and
        // "custCity" both via "customer" make each other cheap.
        for (Iterator i = reqOutputs.iterator(); i.hasNext();) {
            String outputName = (String) i.next();
            if (outputName.equals(field.getName()))
                continue;
            IncludeFromInfo siblingInfo = includeFromFields.get(outputName);
            if (siblingInfo == null)
                continue;
            // another output is included via the same path and includeVia, so this one is not expensive
            if (DataTools.equals(thisPath, siblingInfo.getIncludePath())
                    && DataTools.equals(thisVia, siblingInfo.getIncludeVia()))
                return false;
        }
        return true;
    }

    /**
     * If a field is a binary field with associated filename storage, this gets the name of the associated
     * filename storage field.
     *
     * 
     * @param baseField the field for which you are interested in obtaining the filename field
     * @return the associated filename field, or null if baseField is null.
     */
    public String getFilenameField(DSField baseField) {
        if(baseField == null) return null;
        return getFilenameField(baseField.getName());
    }

    /**
     * If named field is a binary field with associated filename storage, this gets the name of the associated
     * filename storage field.
     *
     * 
     * @param baseFieldName the name of a field for which you are interested in obtaining the filename field
     * @return the associated filename field, or the hypothetical field name if none exists.
     */
    public String getFilenameField(String baseFieldName) {
        // The first answer for a base name is cached, including a hypothetical name, and is
        // returned from then on without looking at the fields again.
        if(filenameField.containsKey(baseFieldName)) return filenameField.get(baseFieldName);
        filenameField.put(baseFieldName, getMetadataField(baseFieldName, "_filename"));
        return filenameField.get(baseFieldName);
    }

    /**
     * If a field is a binary field with associated filesize storage, this gets the name of the associated
     * filesize storage field.
     *
     * 
     * @param baseField the field for which you are interested in obtaining the filesize field
     * @return the associated filesize field, or null if baseField is null.
     */
    public String getFilesizeField(DSField baseField) {
        if(baseField == null) return null;
        return getFilesizeField(baseField.getName());
    }

    /**
     * If named field is a binary field with associated filesize storage, this gets the name of the associated
     * filesize storage field.
     *
     * 
     * @param baseFieldName the name of a field for which you are interested in obtaining the filesize field
     * @return the associated filesize field, or the hypothetical field name if none exists.
     */
    public String getFilesizeField(String baseFieldName) {
        if(filesizeField.containsKey(baseFieldName)) return filesizeField.get(baseFieldName);
        filesizeField.put(baseFieldName, getMetadataField(baseFieldName, "_filesize"));
        return filesizeField.get(baseFieldName);
    }

    /**
     * If a field is a binary field with associated date created storage, this gets the name of the associated
     * date storage field.
     *
     * 
     * @param baseField the field for which you are interested in obtaining the date created field
     * @return the associated date created field, or null if baseField is null.
     */
    public String getDateCreatedField(DSField baseField) {
        if(baseField == null) return null;
        return getDateCreatedField(baseField.getName());
    }

    /**
     * If named field is a binary field with associated date created storage, this gets the name of the associated
     * date created storage field.
     *
     * 
     * @param baseFieldName the name of a field for which you are interested in obtaining the date created field
     * @return the associated date created field, or the hypothetical field name if none exists.
     */
    public String getDateCreatedField(String baseFieldName) {
        if(dateCreatedField.containsKey(baseFieldName)) return dateCreatedField.get(baseFieldName);
        dateCreatedField.put(baseFieldName, getMetadataField(baseFieldName, "_date_created"));
        return dateCreatedField.get(baseFieldName);
    }

    /**
     * Returns the metadata field associated with <i>baseFieldName</i> in this datasource.
     *
     * @param baseFieldName the base field we want to get a metadata field for.
     * @param suffix the binary metadata field name suffix (ie "_filename")
     * @return the metadata field name, or the hypothetical field name if no metadata field is present.
     */
    protected String getMetadataField(String baseFieldName, String suffix) {
        // The actual field name is returned in its stored case. Example: base "photo" with a field
        // "Photo_Filename" returns "Photo_Filename". With no match, "photo_filename" itself is
        // returned.
        String fld = baseFieldName + suffix;
        List fields = _getFieldNames();
        for (int i = 0; i < fields.size(); i++) {
            if (fld.equalsIgnoreCase((String) fields.get(i))) return (String) fields.get(i);
        }
        return fld;
    }

    /**
     * Delegates to {@link com.belvenix.criteria.Evaluator#parseAdvancedCriteria(Map)}.
     *
     * @param rawCriteria  the raw criteria
     * @return the advanced criteria
     */
    public static AdvancedCriteria parseAdvancedCriteria(Map rawCriteria) {
        return Evaluator.parseAdvancedCriteria(rawCriteria);
    }

    public boolean handlesRelations() {
        return false;
    }

    public boolean embedsRelatedObjects() {
        return false;
    }
    
    public boolean handlesNto1Relations() {
        return false;
    }

    protected Object getRelationFieldValue(RelationFieldInfo relationFieldInfo, Object obj, List recursedList,
                                         ValidationContext vc) throws Exception {
        // Reads only the relation's field name from the object and returns its value.
        return (Object) DataTools.getProperties(obj, DataTools.buildList(new String[]{relationFieldInfo.getFieldName()})).get(relationFieldInfo.getFieldName());
    }

    protected void setRelationFieldValue(RelationFieldInfo relationFieldInfo, Object obj, Object value) throws Exception {
        // Sets only the relation's field on the object, passing this data source along with the
        // value.
        DataTools.setProperties(DataTools.buildMap(relationFieldInfo.getFieldName(), value), obj, this);
    }

    /**
     * Records a mis-defined "includeFrom" field as ambiguous, to be reported later.
     * 
     * @param newField the new field
     * @param existingField the existing field
     * @param incFromKey the include-from key
     */
    protected void markIncFromAsAmbiguous(String newField, String existingField, String incFromKey) {
        // Created lazily. Insertion order is kept so warnings come out in the order they were
        // found, and only the first existing field recorded for a name is kept.
        if (ambiguousIncFrom == null)
            ambiguousIncFrom = new LinkedHashMap<String, String>();
        // keep only the first mapping recorded for a field
        if (!ambiguousIncFrom.containsKey(newField)) {
            ambiguousIncFrom.put(newField, existingField);
        }
    }

    /**
     * Logs a warning about each mis-defined "includeFrom" field.
     */
    protected void reportAmbiguousIncFrom() {
        if (ambiguousIncFrom != null)
            for (Map.Entry<String, String> report : ambiguousIncFrom.entrySet()) {
                String reportedField, existingField;
                reportedField = report.getKey();
                existingField = report.getValue();
                log.warn("Field definition '" + reportedField + "' of the '" + getName() + "' DataSource includes the same field from the same related DataSource as does the '"
                        + existingField
                        + "' field. This is not allowed, for more details see the 'Ambiguous includeFrom definitions and logging' "+
                        "section of includeVia docs in Smartclient reference.");
            }
    }
    
    /**
     * Checks if the passed in <code>def</code> is ambiguous, and logs a warning if the definition is dynamic.
     * 
     * @param def the definition
     * @return <code>true</code> if the passed in include-from definition is ambiguous, otherwise <code>false</code>
     */
    protected boolean isIncFromAmbiguous(IncludeFromDefinition def) {
        if (includeFromFields != null && def != null) {
            String incFromKey = buildIncFromKey(def);
            for (Map.Entry<String, IncludeFromInfo> report : includeFromFields.entrySet()) {
                // Ambiguous means another field already holds the same key. The same field
                // matching its own key is not ambiguous. Only dynamic definitions are logged here;
                // the rest are reported through reportAmbiguousIncFrom.
                if (incFromKey.equals(report.getValue().getKey())
                        && !def.getThisFieldName().equals(report.getValue().getThisFieldName())) {
                    if (def.isDynamic()){
                        log.warn("Dynamic field '" + def.getThisFieldName()
                                + "' includes the same field from the same related DataSource as does the '"
                                + report.getValue().getThisFieldName()
                                + "' field. This is not allowed, for more details see the 'Ambiguous includeFrom definitions and logging' "+
                                "section of includeVia docs in Smartclient reference.");
                    }
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * @param def the IncludeFrom definition for which key will be built
     * @return key for the associated includeFrom definition
     */
    static String buildIncFromKey(IncludeFromDefinition def) {
       return buildIncFromKey(def.getThisDataSource().getBaseName(), def.getIncludePath()+"."+def.getIncludedFieldName(),
                              def.getIncludeVia(), (def.getThisField() != null ? def.getThisField().getString("includeSummaryFunction") : null),
                              (def.getThisField() != null ? def.getThisField().getString("valueOperation") : null), 
                              def.isCriteria(), def.isSortBy());
    }
    
    /**
     * @param ds name of the DataSource
     * @param includeFrom the includeFrom definition
     * @param includeVia the includeVia definition
     * @param function the summary function
     * @param valueOperation the valueOperation definition
     * @param isCriteria whether the definition is used for criteria
     * @param isSortBy whether the definition is used for sorting
     * @return key for the associated includeFrom definition
     */
    static String buildIncFromKey(String ds, String includeFrom, String includeVia, String function,
                                  String valueOperation, boolean isCriteria, boolean isSortBy) {
       // Null parts are appended as the text "null", so a missing includeVia and an includeVia
       // that literally reads "null" give the same key.
       return new StringBuffer().append(ds).append("___").append(includeFrom).append("___")
                                .append(includeVia).append("___").append(function).append("___")
                                .append(valueOperation).append("___").append(isCriteria)
                                .append("___").append(isSortBy).toString();
    }

    /**
     * Inspects the given field for an <code>includeFrom</code> or <code>valueOperation</code> definition. If found,
     * this method parses it, looks up each DataSource of the include path, discovers the relation between them,
     * locates the included field and copies its properties into the given field where they are not already set.
     * <p/>
     * If any of these steps fail, then this will log a warning and return null.
     * <p/>
     * Each dependency is looked up with <code>DataSourceManager.get(DataSourceName, DSRequest)</code> unless it is
     * already being initialized or cached on the request.
     * 
     * @param field a DSField object
     * @param dsRequest context under which the request is being processed.  May be passed
     * as null if one is not currently available, in which case this method will construct a dummy DSRequest.
     * @return the includeFrom information, or null if the field has no valid definition
     * @throws Exception if an error occurs
     */
    protected IncludeFromInfo getIncludeFromInfo(DSField field, DSRequest dsRequest) throws Exception {
        // Data sources still being initialized are checked first, then the request's cached
        // instances, and only then DataSourceManager.
        HashMap<String, DataSource> inInitState = getInInitState();
        boolean createdDummyDSRequest = false;
        try {
            // Fallback for callers where dsRequest is not available
            if (dsRequest == null) {
                dsRequest = new DSRequest();
                createdDummyDSRequest = true;
                log.debug("Created dummy DSRequest for includeFrom processing (fallback path)");
            }

            // A field already resolved on this data source returns its stored info before any
            // parsing or lookup.
            if (includeFromFields != null && includeFromFields.get(field.getName()) != null) {
            return includeFromFields.get(field.getName());
            }
            String includePath = null;
            String includedFieldName = null;
            String operationId = null;
            String text = (String) field.get("includeFrom");
            if (text != null) {
                // For "a.b.c", includePath is "a.b" and includedFieldName is "c". A value with no
                // period, such as "c", is rejected.
                String[] parsed = text.split("\\.");
                if (parsed.length < 2) {
                    log.warn("Field "+field.getName()+" has invalid IncludeFromDefinition definition: '"+text+"'.  Should be of the form 'dataSourceName.fieldName'. You can also define "+
                    "multiple data sources to request certain  path to connect indirectly related data sources: 'dataSourceName1.dataSourceName2.fieldName'.");
                    return null;
                }
                includePath = text.substring(0,text.lastIndexOf("."));
                includedFieldName = text.substring(text.lastIndexOf(".")+1);
            } else {
                text = (String) field.get("valueOperation");
                if (text != null) {
                    // "ds.op.fld" gives path "ds", operationId "op" and field "fld". "op.fld"
                    // targets this data source's own base name. One part, or four or more, is
                    // rejected.
                    String[] parsed = text.split("\\.");
                    if (parsed.length < 2 || parsed.length > 3) { 
                        log.warn("Field '"+field.getName()+ "' has invalid valueOperation: '" +text+
                                  "'. Should be of the form 'dataSourceName.operationId.fieldName' or 'operationId.fieldName' if"+
                                  " valueOperation targets same dataSource.");
                        return null;
                    }
                    includedFieldName = parsed[parsed.length - 1];
                    operationId = parsed[parsed.length - 2];
                    includePath = parsed.length == 2 ? getBaseName() : parsed[0];
                }   
            }
            
            // guard against infinite recursion
            if (dsRequest.getAttribute("_includeFromsAlreadySeen") == null) {
                dsRequest.setAttribute("_includeFromsAlreadySeen", new HashMap<String, IncludeFromInfo>());
            }
            @SuppressWarnings("unchecked")
            Map<String, IncludeFromInfo> includeFromsAlreadySeen = (Map<String, IncludeFromInfo>) dsRequest
                .getAttribute("_includeFromsAlreadySeen");
            // The key is built from whichever text was parsed (includeFrom or valueOperation),
            // with the criteria and sortBy flags always false here. Example: base name "order"
            // with includeFrom "customer.name" and nothing else set gives
            // "order___customer.name___null___null___null___false___false".
            String incFromKey = buildIncFromKey(getBaseName(), text, field.getString("includeVia"),
                                                field.getString("includeSummaryFunction"),
                                                field.getString("valueOperation"), false, false);
            // A key already seen for this same field, or an entry whose stored key differs or is
            // null, is returned as is. When a different field produced the same key, it is
            // recorded as ambiguous and processing continues, so the entry is replaced below.
            if (includeFromsAlreadySeen.containsKey(incFromKey)) {
                IncludeFromInfo cached = includeFromsAlreadySeen.get(incFromKey);
                if (cached == null || !incFromKey.equals(cached.getKey())
                    || DataTools.equals(cached.getThisFieldName(), field.getName())) {
                    return cached;
                }
                // if the same includeFrom info is generated by a different field we have to 
                // report the ambiguous definition
                markIncFromAsAmbiguous(field.getName(), cached.getThisFieldName(), incFromKey);
            }

            //the "path"-format is a period delimited list of datasources.  We locate the DataSource object for each successive datasource.
            if (includePath != null) {
                IncludeFromInfo includeFromInfo = new IncludeFromInfo();
                String[] parsed = includePath.split("\\.");
                DataSource[] dataSources = new DataSource[parsed.length];
                String[] dataSourceNames = new String[parsed.length];
                for (int i=0;i<parsed.length;i++) {
                    String dsName = parsed[i];
                    DataSource ds = inInitState.get(dsName);
                    if (ds == null && dsRequest != null) {
                        ds = dsRequest.getCachedDataSourceInstance(dsName);
                    }
                    if (ds == null) ds = DataSourceManager.get(dsName, dsRequest);
                    if (ds == null) {
                        log.warn("includeFrom field named '" + field.getName() +
                                "' refers to a related DataSource ('" + dsName + "') that does not exist. Ignoring this field.");
                        return null;
                    }
                    dataSources[i] = ds;
                    dataSourceNames[i] = dsName;
                }
                includeFromInfo.setThisDataSourceName(getBaseName());
                includeFromInfo.setThisFieldName(field.getName());
                includeFromInfo.setIncludedFieldName(includedFieldName);
                includeFromInfo.setIncludePath(includePath);
                includeFromInfo.setDataSourceNames(dataSourceNames);
                includeFromInfo.setValueOperationId(operationId);
                // some sources may have multiple relations between same DataSources, so in this case we should pick 
                // the one preferred by developers by specifying includeVia
                String includeVia = (String)field.getProperty("includeVia");
                Relation relationObject = getRelation(dataSources, includeVia, dsRequest);
                if (relationObject != null && relationObject.isValid()) {
                    includeFromInfo.setRelation(RelationInfo.create(relationObject));
                    if (includeVia != null && !"".equals(includeVia.trim()))
                        includeFromInfo.setIncludeVia(includeVia);
                    // The included field always comes from the last data source in the path. The
                    // earlier entries only serve relation discovery.
                    DataSource includeFromDS = dataSources[dataSources.length - 1];
                    DSField includedField = includeFromDS.getField(includedFieldName);                    
                    if (includedField == null) {
                        // field is not present in the target DS, check the additionalOutputs 
                        DSField addOutFld = dsRequest.getAdditionalOutputsField(includedFieldName);
                        if (addOutFld != null) {
                            includedField = addOutFld;
                        }
                        
                        if (includedField == null) {
                            log.warn("includeFrom field named '" + field.getName() + "' refers to a '" + includedFieldName
                                     + "' field that does not exist in '" + includeFromDS.getName()
                                     + "' data source. Ignoring this field.");
                            return null;
                        }
                    }
                    // guard against infinite recursion (for instance, if includeFrom: "age" refers to an age field that has includeFrom: "age")
                    if (getName().equals(includeFromDS.getName()) && includedField.equals(field)) {
                        log.warn("includeFrom field named '" + field.getName() + "' of datasource '" + getName() + "' refers to itself. Ignoring this field.");
                        return null;
                    }
                    // Registered before recursing into the target field, so a chain of includes
                    // that leads back to this field with the same key stops at the already-seen
                    // check above and does not recurse again.
                    includeFromsAlreadySeen.put(incFromKey, includeFromInfo);
                    includeFromInfo.setTargetIncludeFrom(includeFromDS.getIncludeFromInfo(includedField, dsRequest));
                    includeFromInfo.setTargetInspected(true);
    
                    // apply changes both to the dsField and to its config declaration
                    DataTypeMap configField = null;
                    DataTypeMap configFieldsList = dsConfig.getMap("fields");
                    if (configFieldsList != null) {
                        configField = configFieldsList.getMap(field.getName());
                    }
                    // Unless canEdit is already true, an included field is forced read-only, both
                    // on the field and on its config declaration.
                    if (!field.getBoolean("canEdit")) {
                        field.put("canEdit", Boolean.FALSE);
                        if (configField != null) {
                            configField.put("canEdit", Boolean.FALSE);
                        }
                    }
                    // preset includeFrom in the original declaration
                    if (configField != null && !configField.containsKey("includeFrom")) {
                        String includeFrom = (String) field.get("includeFrom");
                        if(includeFrom != null && !includeFrom.isEmpty()) {
                            configField.put("includeFrom", includeFrom);
                        }
                    }
                    // declare foreign key
                    if (configField != null && !configField.containsKey("foreignKey")) {
                        String fk = field.getForeignKey();
                        if(fk != null && !fk.isEmpty()) {
                            configField.put("foreignKey", fk);
                        }
                    }
    
                    Iterator copyableProps = includedField.keySet().iterator();
                    while (copyableProps.hasNext()) {
                        Object propertyName = copyableProps.next();
                        // Keys, relation settings, validation and requirement rules, computed
                        // values and includeVia stay with the included field and are never copied.
                        // displayField is also skipped when a summary function is set.
                        if (propertyName == null || "primaryKey".equals(propertyName) || "foreignKey".equals(propertyName) ||
                                      "joinType".equals(propertyName) || "required".equals(propertyName) ||
                                      "conditionallyRequired".equals(propertyName) || "validators".equals(propertyName) || 
                                      "__cachedType".equals(propertyName) || propertyName.toString().startsWith("editRequires") ||
                                      propertyName.toString().startsWith("updateRequires") ||
                                      propertyName.toString().startsWith("initRequires") || 
                                      "template".equals(propertyName) || "formula".equals(propertyName) || 
                                      "valueOperation".equals(propertyName) || "includeVia".equals(propertyName) || 
                                      (field.getProperty("includeSummaryFunction") != null && "displayField".equals(propertyName))) {
                            continue;
                        }
                        if ("type".equals(propertyName)) {
                            // always override the type, unless the original simply used default type.
                            boolean overwrite = (field.getType() == null || field.typeIsDefaulted());
    
                            // For a multiple-valued field whose type is not built in, the type is
                            // still replaced when it names the foreign key's data source. Example:
                            // foreignKey "item.id" with type "item", or a single-part key with
                            // type equal to this data source's ID.
                            if (!overwrite && field.isMultiple() && getBuiltinType(field.getType()) == null) {
                                String fk = field.getForeignKey();
                                if (fk != null && fk.trim().length() != 0) {
                                    String[] fkElements = fk.split("\\.");
                                    if (fkElements.length == 1) { 
                                        overwrite = getID().equals(field.getType());
                                    } else if(fkElements.length == 2) {
                                        overwrite = fkElements[0].equals(field.getType());
                                    }
                                }
                            }
    
                            if (overwrite) {
                                // An included sequence becomes a plain integer, since the value is
                                // only read here, not generated.
                                if ("sequence".equalsIgnoreCase(includedField.getString(propertyName))) {
                                    // an included sequence becomes a plain integer
                                    field.put("type", "integer");
                                } else {
                                    // give the field a data-type identical to the related fields data type
                                    field.put("type", includedField.get("type"));
                                }
                                if (configField != null) configField.put("type", field.get("type"));
                            }
                        } else if (!field.containsKey(propertyName)) {
                            field.put(propertyName, includedField.get(propertyName));
                            if (configField != null) configField.put(propertyName, includedField.get(propertyName));
                        }
                    }
    
                    // a DataSource is allowed to claim that it will explicitly embed related objects
                    if (handlesRelations() && embedsRelatedObjects()) {
                        RelationInfo r = includeFromInfo.getRelation();
                        String propertyName = null;
                        while (r != null) {
                            if (propertyName == null) {
                                propertyName = (String) r.getFromFields().get(0);
                            } else {
                                propertyName = propertyName + "/" + (String) r.getFromFields().get(0);
                            }
                            r = r.getNextRelation();
                        }
                        // at the very end, append the path of the related property
                        if (includeFromInfo.getTargetIncludeFrom() != null) {
                            propertyName = propertyName + "/" + includedField.getValueXPath();
                        } else {
                            propertyName = propertyName + "/" + includedFieldName;
                        }
                        field.setValueXPath(propertyName);
                        if (configField != null) configField.put("valueXPath", propertyName);
                    }
                    
                    // Only a fully prepared info gets its key, which the ambiguity check in
                    // isIncFromAmbiguous compares against.
                    includeFromInfo.setPrepared(true);
                    includeFromInfo.setKey(incFromKey);
                    return includeFromInfo;
                } else {
                    log.warn("includeFrom field named '" + field.getName() +
                            "' refers to a related DataSource ('" + dataSourceNames[dataSourceNames.length-1] +
                            "'). Failed to discover relation between data sources. Ignoring this field.");
                    return null;
                }
            }

            //no valid 'includeFrom' configuration
            return null;
        } finally {
            // Clean up dummy DSRequest if we created one
            if (createdDummyDSRequest) {
                // The dummy request is marked as started before its resources are freed.
                dsRequest.setRequestStarted(true);
                dsRequest.freeAllResources();
                log.debug("Freed dummy DSRequest created for includeFrom processing");
            }
        }
    }

    /**
     * Does this DataSource implementation support the given custom summary function in a SummaryFunction definition?
     * 
     * @param functionName a custom summary function name
     * @return true if the function is supported
     */
    public boolean supportsSummaryFunction(String functionName) {
        return false;
    }


    /**
     * Return the javaClass used by the named field, taken from the field's "javaClass" property.
     *
     * @param propertyName the field's name
     * @param field the dsField object.
     * @param value Object to inspect. (note, can pass null for parameter)
     * @return the property's javaClass.  Can return null, if the java class is not specified.
     * @throws Exception if an exception occurs
     */
    public Class getPropertyJavaClass(String propertyName, DSField field, Object value) throws Exception {
        if (field == null) return null;
        String typeName = (String) field.getProperty("javaClass");
        
        if (typeName != null) return Reflection.classForName(typeName);

        return null;
    }

    /**
     * Returns the Java type for the given field, or <code>null</code> if no type is defined.
     *
     * @param fieldName  the field name
     * @return the Class, or null if no type is defined.
     */
    public Class getFieldJavaType(String fieldName) {
        return getFieldJavaType(getField(fieldName));
    }

    /**
     * Returns the Java type for the given field, or <code>null</code> if no type is defined.
     *
     * @param field  the field
     * @return the Class, or null if no type is defined.
     */
    public Class getFieldJavaType(DSField field) {
        return null;
    }

    /**
     * Empties the per-field class cache so the next lookup calls getPropertyJavaClass again.
     */
    public void _clearConvertedProperties() {
        convertedProps.clear();
    }

    /**
     * The cache is keyed by field only, so the name and value of later calls are ignored once a
     * field is cached. A null class is cached too, and the lookup is not repeated.
     */
    public Class _getPropertyJavaClass(String name, DSField field, Object value) throws Exception {
        if (convertedProps.containsKey(field)) {
            return convertedProps.get(field);
        }
        Class c = getPropertyJavaClass(name, field, value);

        convertedProps.put(field, c);
        return c;
    }

    // --------------------------------------------------------
    // Streaming DataSources
    // --------------------------------------------------------

    public boolean hasNextRecord(DSResponse response) throws StreamingResponseException {
        // The streaming methods in this class always throw, so a data source type has to override
        // them to stream.
        throw new StreamingResponseException("Streaming is not supported by this DataSource type");
    }

    public Map streamNextRecord(DSResponse response) throws StreamingResponseException {
        throw new StreamingResponseException("Streaming is not supported by this DataSource type");
    }

    public Object streamNextRecordAsObject(DSResponse response)  throws StreamingResponseException {
        throw new StreamingResponseException("Streaming is not supported by this DataSource type");
    }

    /**
     * Returns the progressiveLoadingThreshold configuration property, or 200000 if it is not set.
     * @return the progressive loading threshold
     */
    public int getProgressiveLoadingThreshold() {
        // Integers are returned directly. Any other value is parsed from its string form, and
        // Integer.parseInt throws NumberFormatException on non-numeric text.
        Object fromConfig = dsConfig.get("progressiveLoadingThreshold");
        if (fromConfig == null) {
            return 200000;
        } else if (fromConfig instanceof Integer) {
            return (Integer) fromConfig;
        } else {
            // parse a string value
            return Integer.parseInt(fromConfig.toString());
        }
    }

    /**
     * Defaults to 1 when not configured. A string value is parsed the same way as the progressive
     * loading threshold.
     */
    public int getLookAhead() {
        Object fromConfig = dsConfig.get("lookAhead");
        if (fromConfig == null) {
            return 1;
        } else if (fromConfig instanceof Integer) {
            return (Integer) fromConfig;
        } else {
            // parse a string value
            return Integer.parseInt(fromConfig.toString());
        }
    }

    /**
     * Defaults to 20 when not configured. A string value is parsed the same way as the progressive
     * loading threshold.
     */
    public int getEndGap() {
        Object fromConfig = dsConfig.get("endGap");
        if (fromConfig == null) {
            return 20;
        } else if (fromConfig instanceof Integer) {
            return (Integer) fromConfig;
        } else {
            // parse a string value
            return Integer.parseInt(fromConfig.toString());
        }
    }
    /**
     * The inheritance mode used by this DataSource.
     *
     * @return the inheritance mode used by this DataSource; FULL by default.
     */
    public DSInheritanceMode getInheritanceMode() {
        // The inheritance mode returned is always FULL.
        return DSInheritanceMode.FULL;
    }

    // --------------------------------------------------------
    // Utility / housekeeping methods
    // --------------------------------------------------------

    /**
     * Does nothing; you should overwrite this if you can participate in a transaction.
     *
     * @param dsTransaction information about the transaction
     * @throws Exception on error
     * @see DSTransaction
     */
    @Override
    public void commit(DSTransaction dsTransaction) throws Exception {
    }

    /**
     * Does nothing; you should overwrite this if you can participate in a transaction.
     *
     * @param dsTransaction information about the transaction
     * @throws Exception on error 
     * @see DSTransaction
     */
    @Override
    public void rollback(DSTransaction dsTransaction) throws Exception {
    }

    /**
     * Write the CreateTrace data to System.out, or to a file if specified.
     *
     * @param createTrace The list of create trace entries to dump
     * @param dsName      If not null, only those DataSources with an ID
     *                    starting with this name are included in the dump.
     * @param filename    If not null, the File with this name is opened/created
     *                    and used instead of System.out
     * @param dumpStack   if true, will produce stack traces (costly)
     * @param dumpConfig  if true, will output instance config (often large)
     */
    public static void dumpCreateTrace(List<Map> createTrace, String dsName, String filename,
                                       boolean dumpStack, boolean dumpConfig) throws Exception {
        // The dump holds the list's lock while it iterates, so other code that synchronizes on the
        // same list cannot change it mid-dump.
        synchronized (createTrace) {
            PrintStream out = null;
            if (filename == null) {
                out = System.out;
            } else {
                File file = new File(filename);
                // PrintStream(File) truncates an existing file, so each dump replaces earlier file
                // contents.
                file.createNewFile();
                out = new PrintStream(file);
            }

            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
            out.println("\nDumping Create Trace data for DataSource " + (dsName == null ? "(all)" : (dsName + "*")));

            Iterator<Map> i = createTrace.iterator();
            while (i.hasNext()) {
                Map map = i.next();

                String id = (String) map.get("ID");
                // Matching is by ID prefix, so "order" also selects "orderItem". Each entry needs
                // a String "ID", a Long "time" in epoch milliseconds and, when dumpStack is set, a
                // StackTraceElement[] "stack".
                if (dsName != null && !id.startsWith(dsName)) continue;   // skip unmatched

                // always dump simple line with ID and instanceId
                out.println(sdf.format(new Date(((Long) map.get("time")).longValue())) + " ID: " + map.get("ID") + ", instanceId: " + map.get("instanceId"));

                // optional dump of Config (large)
                if (dumpConfig) {
                    out.println("Config: " + map.get("config"));
                }

                // optional dump of stack (wide)
                if (dumpStack) {
                    out.println("Stacktrace: ");
                    StackTraceElement[] ste = (StackTraceElement[]) map.get("stack");
                    for (int j = 0; j < ste.length; j++) {
                        out.println(ste[j]);
                    }
                }
            }

            out.println("\nEnd of Create Trace data for DataSource " + (dsName == null ? "(all)" : dsName) + "\n");
            // Only a stream opened here is closed; System.out is left open.
            if (filename != null) {
                out.close();
            }
        }
    }

    /**
     * Convert relative dates in criteria. Internal.
     * @param advancedCriteria (AdvancedCriteria) an AdvancedCriteria object
     * to inspect for relative dates.
     * @return an AdvancedCriteria with equivalent logic where any relative dates have
     * been converted to absolute ones.
     */
    public static AdvancedCriteria convertRelativeDates(AdvancedCriteria advancedCriteria) {
        return convertRelativeDates(advancedCriteria, null);
    }

    /**
     * Convert relative dates in criteria. Internal.
     * @param advancedCriteria (AdvancedCriteria) an AdvancedCriteria object
     * to inspect for relative dates.
     * @param baseDate (Date) the base date from which to measure relative dates.
     * @return an AdvancedCriteria with equivalent logic where any relative dates have
     * been converted to absolute ones.
     */
    public static AdvancedCriteria convertRelativeDates(AdvancedCriteria advancedCriteria, Date baseDate) {
        // Converts in place; the returned object is the one passed in.
        advancedCriteria.convertRelativeDates(baseDate);
        return advancedCriteria;
    }

    public static Criterion convertRelativeDates(Criterion criterion) {
        return convertRelativeDates(criterion, null, null);
    }

    public static Criterion convertRelativeDates(Criterion criterion, Date baseDate, DataSource ds) {
        return convertRelativeDates(criterion, baseDate, ds, false);
    }

    /**
     * Convert relative dates in criteria. Internal.
     * @param criterion (Criterion) a Criterion object
     * to inspect for relative dates.
     * @param baseDate (Date) the base date from which to measure relative dates.  Null for the current date.
     * @param ds repository of datetime columns
     * @return equivalent logic where any relative dates have
     * been converted to absolute ones.
     */
    public static  Criterion convertRelativeDates(Criterion criterion, Date baseDate, DataSource ds, boolean useEmbeddedTZ) {

        if (criterion == null) return null;

        // The base instant is fixed once and handed down the recursion, so every relative date in
        // the tree is measured from the same moment.
        Date localBaseDate = baseDate != null ? baseDate : new Date();

        if (criterion instanceof LogicalCriterion) {
            LogicalCriterion logicalCriterion = (LogicalCriterion) criterion;
            List<Criterion> newCriterions = new LinkedList<Criterion>();

            // Null sub-criteria are dropped. The logical criterion is changed in place and the
            // same instance is returned.
            for (Criterion subCriterion : logicalCriterion.getCriteria()) {
                if (subCriterion != null) {
                    if (subCriterion instanceof LogicalCriterion) {
                        // recursively process sub-criterion
                        Criterion newCriterion = convertRelativeDates(subCriterion, localBaseDate, ds, useEmbeddedTZ);
                        newCriterions.add(newCriterion);
                    } else {
                        // A leaf may come back as a different criterion type, such as a
                        // DateRangeCriterion or NotCriterion, so the list is rebuilt rather than
                        // edited.
                        Criterion newCriterion = mapRelativeDate(subCriterion, localBaseDate, ds, useEmbeddedTZ);
                        newCriterions.add(newCriterion);
                    }
                }
            }

            logicalCriterion.setCriteria(newCriterions);
            return criterion;
        } else {
            return mapRelativeDate(criterion, localBaseDate, ds, useEmbeddedTZ);
        }

    }

    public static Criterion mapRelativeDate(Criterion criterion, Date baseDate, DataSource ds, boolean useEmbeddedTZ) {

        Date localBaseDate = baseDate != null ? baseDate : new Date();

        String fieldName = criterion.getFieldName();
        boolean logicalDate = false;
        boolean confirmedAsTemporalField = false;
        if (ds != null) {
            // When ds is given, fieldName must name a field of ds. If the type can't be derived,
            // both flags stay false and the value is treated as a non-logical, unconfirmed field.
            String type = ds.getField(fieldName).getType();
            try {
                String simpleBaseType = ds.getSimpleBaseType(type);
                // Only a "date" base type counts as a logical date; datetime and time fields get
                // the whole-day widening below.
                logicalDate = "date".equals(simpleBaseType);
                confirmedAsTemporalField = "date".equals(simpleBaseType) || "datetime".equals(simpleBaseType) || "time".equals(simpleBaseType);
            } catch (Exception e) {
                log.warn("Exception deriving field type", e);
            }
        }

        if (criterion instanceof SimpleCriterion) {

            RelativeDate relativeDate = null;
            RelativeDateRangePosition rangePosition = null;
            RelativeDateShortcut shortcut = null;
            boolean assignedRelativeDate = false;
            GregorianCalendar absoluteDate = null;

            // save a flag indicating that dateValue is fully definitive and does not need field type cross-reference
            boolean isDateValue = false;

            // A relative date arrives as a Map with a "value" string and an optional "browserTZ"
            // offset. It is converted regardless of field type.
            if(DateUtil.isRelativeDate(criterion.getValue())){
                isDateValue = true;
                Map<String, Object> valueMap = (Map<String, Object>) criterion.getValue();
                rangePosition = RelativeDateRangePosition.START;
                relativeDate = new RelativeDate((String) valueMap.get("value"), rangePosition);
                // if we have a valid browserTZ see if we also have the useEmbeddedTZ flag
                String embeddedTZ = (String) valueMap.get("browserTZ");
                if(useEmbeddedTZ && embeddedTZ != null && embeddedTZ.length() > 0){
                    // we have useEmbeddedTZ and a browserTZ
                    // get clientTZ (TZ of user/browser)
                    TimeZone clientTZ = TimeZone.getTimeZone("GMT"+embeddedTZ);
                    if(clientTZ == null){
                        log.warn("Error: No valid Java TimeZone for embeddedTZ '" + embeddedTZ + "'.  Using server timezone instead");
                    }
                    // send clientTZ to getAbsoluteDate with the request;
                    GregorianCalendar work = relativeDate.getAbsoluteDate(localBaseDate, logicalDate, clientTZ);
                    // and convert the time
                    absoluteDate = new ISCGregorianCalendar(work);

                } else {
                    absoluteDate = new ISCGregorianCalendar(relativeDate.getAbsoluteDate(localBaseDate, logicalDate, null));
                }

                // reset any existent shortcut value, if found
                shortcut = RelativeDateShortcut.parseShortcut((String) valueMap.get("value"));

            } else if (confirmedAsTemporalField) {
                
                // On a temporal field a plain string counts only if it parses as a shortcut;
                // anything else leaves isDateValue false and the criterion is returned unchanged.
                String value = criterion.getValue() == null ? "" : criterion.getValue().toString();
                
                shortcut = RelativeDateShortcut.parseShortcut(value);
                if (shortcut != null) {
                    rangePosition = RelativeDateRangePosition.START;
                    relativeDate = new RelativeDate(value, rangePosition);
                    absoluteDate = new ISCGregorianCalendar(relativeDate.getAbsoluteDate(localBaseDate, logicalDate, null));
                    isDateValue = true;
                }
            }

            if(isDateValue){
                // for non-logical dates, yesterday/today/tomorrow are widened to cover the whole day
                if (!logicalDate && shortcut!= null && (shortcut.equals(RelativeDateShortcut.YESTERDAY) || shortcut.equals(RelativeDateShortcut.TODAY) || shortcut.equals(RelativeDateShortcut.TOMORROW))) {
                    // The operator ID must be non-null here.
                    if (criterion.getOperatorId().equals("equals")) {
                        Date startOfDay = DateUtil.getStartOf(absoluteDate, Period.DAY, logicalDate).getTime();
                        Date endOfDay = DateUtil.getEndOf(absoluteDate, Period.DAY, logicalDate).getTime();
                        return new DateRangeCriterion(fieldName, "betweenInclusive", startOfDay, endOfDay);
                    } else if (criterion.getOperatorId().equals("notEqual")) {
                        Date startOfDay = DateUtil.getStartOf(absoluteDate, Period.DAY, logicalDate).getTime();
                        Date endOfDay = DateUtil.getEndOf(absoluteDate, Period.DAY, logicalDate).getTime();
                        DateRangeCriterion dateRangeCriterion = new DateRangeCriterion(fieldName, "betweenInclusive", startOfDay, endOfDay);
                        return new NotCriterion(dateRangeCriterion);
                    } else if (criterion.getOperatorId().equals("lessThan") || criterion.getOperatorId().equals("greaterOrEqual")) {
                        Date startOfDay = DateUtil.getStartOf(absoluteDate, Period.DAY, logicalDate).getTime();
                        return new SimpleCriterion(fieldName, criterion.getOperatorId(), startOfDay);
                    } else if (criterion.getOperatorId().equals("greaterThan") || criterion.getOperatorId().equals("lessOrEqual")) {
                        Date endOfDay = DateUtil.getEndOf(absoluteDate, Period.DAY, logicalDate).getTime();
                        return new SimpleCriterion(fieldName, criterion.getOperatorId(), endOfDay);
                    } else {
                        return new SimpleCriterion(fieldName, criterion.getOperatorId(), absoluteDate);
                    }
                } else {
                    return new SimpleCriterion(fieldName, criterion.getOperatorId(), absoluteDate);
                }
            }

        } else if (criterion instanceof RelativeDateRangeCriterion) {
            RelativeDateRangeCriterion rangeCriterion = (RelativeDateRangeCriterion) criterion;

            // Each bound may already be a Date or still a RelativeDate. A null bound stays null
            // and is passed through as null. Bounds are resolved without any browser time zone.
            Date startDate = rangeCriterion.getMin() instanceof Date ? (Date) rangeCriterion.getMin() : null;
            Date endDate = rangeCriterion.getMax() instanceof Date ? (Date) rangeCriterion.getMax() : null;

            if (startDate == null) {
                RelativeDate start = (RelativeDate) rangeCriterion.getMin();
                if (start != null) {
                    startDate = start.getAbsoluteDate(localBaseDate, logicalDate).getTime();
                }
            }

            if (endDate == null) {
                RelativeDate end = (RelativeDate) rangeCriterion.getMax();
                if (end != null) {
                    endDate = end.getAbsoluteDate(localBaseDate, logicalDate).getTime();
                }
            }

            return new DateRangeCriterion(fieldName, criterion.getOperatorId(), startDate, endDate);
        }

        // Criteria of other types, and simple criteria without a recognised relative value, are
        // returned as given.
        return criterion;
    }

    public static Object convertRelativeDates(Map criteria, DSRequest request) {
        // No DataSource is passed, so every field is treated as a non-logical date.
        return convertRelativeDates(criteria, null, null, false, request);
    }

    /**
     * Convert relative dates in criteria. Internal.
     * @param criteria (Map) a criteria Map to inspect for relative dates.
     * @param baseDate (Date) the base date from which to measure relative dates.  Null for the current date.
     * @param ds the datasource that owns the specified criteria.
     * @param req request used to build AdvancedCriteria when needed.
     * @return criteria Map with equivalent logic where any relative dates have
     * been converted to absolute ones.
     */
    public static Object convertRelativeDates(Map criteria, Date baseDate, DataSource ds, boolean useEmbeddedTZ, DSRequest req) {
        if (criteria == null) return null;
        Date localBaseDate = baseDate != null ? baseDate : new Date();
        Iterator i = criteria.keySet().iterator();
        while (i.hasNext()) {
            String fieldName = (String) i.next();
            Object value = criteria.get(fieldName);
            if(DateUtil.isRelativeDate(value)) {
                Map<String, Object> valueMap = (Map<String, Object>) value;
                boolean logicalDate = false;
                if (ds != null) {
                    String type = ds.getField(fieldName).getType();
                    try {
                        logicalDate = "date".equals(ds.getSimpleBaseType(type));
                    } catch (Exception e) {
                        log.warn("Exception deriving field type", e);
                    }
                }
                // yesterday, today and tomorrow require special date criteria handling
                RelativeDateShortcut shortcut = RelativeDateShortcut.parseShortcut((String) valueMap.get("value"));
                // When any field holds yesterday/today/tomorrow on a non-logical-date field, the
                // whole Map is rebuilt as an AdvancedCriteria and returned instead of the Map.
                // Fields already converted earlier in this loop carry their absolute values into
                // it. req must be non-null on this path.
                if (!logicalDate && shortcut!= null && (shortcut.equals(RelativeDateShortcut.YESTERDAY) || shortcut.equals(RelativeDateShortcut.TODAY) || shortcut.equals(RelativeDateShortcut.TOMORROW))) {

                    //convert criteria Map to a list of criterion that can be represented in AdvancedCriteria object
                    AdvancedCriteria ac = req.getAdvancedCriteria(criteria);
                    // The caller's baseDate is passed on, not localBaseDate, so a null baseDate
                    // lets the inner call take its own current instant.
                    return new AdvancedCriteria(convertRelativeDates(ac.asCriterion(), baseDate, ds, useEmbeddedTZ));
                }
                RelativeDateRangePosition rangePosition = RelativeDateRangePosition.START;
                RelativeDate relativeDate = new RelativeDate((String) valueMap.get("value"), rangePosition);
                GregorianCalendar absoluteDate;
                // if we have a valid browserTZ see if we also have the useEmbeddedTZ flag
                String embeddedTZ = (String) valueMap.get("browserTZ");
                if(useEmbeddedTZ && embeddedTZ != null && embeddedTZ.length() > 0){
                    // we have useEmbeddedTZ and a browserTZ
                    // get clientTZ (TZ of user/browser)
                    TimeZone clientTZ = TimeZone.getTimeZone("GMT"+embeddedTZ);
                    if(clientTZ == null){
                        log.warn("Error: No valid Java TimeZone for embeddedTZ '" + embeddedTZ + "'.  Using server timezone instead");
                    }
                    // send clientTZ to getAbsoluteDate with the request;
                    GregorianCalendar work = relativeDate.getAbsoluteDate(localBaseDate, logicalDate, clientTZ);
                    // and convert the time
                    absoluteDate = new ISCGregorianCalendar(work);

                } else {
                    absoluteDate = new ISCGregorianCalendar(relativeDate.getAbsoluteDate(localBaseDate, logicalDate, null));
                }
                // Replacing the value of a key already in the map is not a structural change, so
                // the keySet iterator above stays valid while values are swapped in place.
                criteria.put(fieldName, absoluteDate);
            }
        }
        return criteria;
    }

    @Override
    public String toString() {
        return getID() + " DataSource with instanceId " + getInstanceId();
    }


    /**
     * Set up a storage model for this DataSource. The base implementation does nothing.
     *
     * @param dropFirst if storage models with this name exist, drop them before creating
     * new ones.
     */
    public void createStorage(boolean dropFirst) throws Exception {}

    /**
     * @return whether the DataSource is cacheable; always true here
     */
    public boolean isCacheable() {
        // Independent of _isCacheable and isCacheableAcrossSandboxes().
        return true;
    }

    public boolean isCacheableAcrossSandboxes() {
        // The result is computed once per instance and kept. setIsCacheable() overrides it,
        // including before the first call.
        if (_isCacheable == null) {
            // if immutableAcrossSandboxes is set, assume the DataSource instance is immutable
            // and safe to cache
            if (dsConfig.getBoolean("immutableAcrossSandboxes", false)) {
                _isCacheable = Boolean.TRUE;
            } else if (isSandboxEligible(this)) {
                _isCacheable = Boolean.FALSE;
            } else {
                // otherwise check the DataSource this one is derived from
                String parentDatasourceId = getSourceDataSourceID();

                if (isSandboxEligible(parentDatasourceId)) {
                    _isCacheable = Boolean.FALSE;
                } else {
                    _isCacheable = Boolean.TRUE;
                }
            }
        }
        log.debug(getID() + " isCacheable?: " + _isCacheable.toString());
        return _isCacheable;
    }

    public void setIsCacheable(boolean value) {
        _isCacheable = value;
    }
    /**
     * Returns whether the DataSource with the given ID is sandbox-eligible.
     * @param ID The datasource id to check
     * @return true if the DataSource is sandbox eligible; false otherwise, or if it can't be loaded
     */
    public static boolean isSandboxEligible(String ID) {
        if (ID == null) {
            return false;
        }
        DataSource ds = null;
        // Whether an RCS was already open is read before the lookup. Only when none was open is
        // the fetched instance freed here.
        boolean rcsActive= DataSourceManager.isActiveRCSOpen();
        try {
            ds = DataSourceManager.get(ID);
            return isSandboxEligible(ds);
        } catch (Exception e) {
            // The DataSource could not be loaded. Proceed as if it is NOT sandbox
            // eligible, which is the most conservative approach.
            return false;
        } finally {
            if(!rcsActive) {
                DataSourceManager.free(ds);
            }
        }
    }

    /**
     * Returns whether the given DataSource is sandbox-eligible: either its dbName has
     * sandboxing enabled, or it has no dbName and is a mock or "fromServer" DataSource.
     * Results are cached by DataSource ID.
     * @param ds The datasource to check
     * @return true if the DataSource is sandbox eligible, otherwise false
     */
    public static boolean isSandboxEligible(DataSource ds) {
        if (ds == null) {
            return false;
        }

        String ID = ds.getID();
        // Results are cached per ID for the life of the cache, including a false recorded after an
        // exception, so later calls for that ID never re-check.
        Boolean result = sandboxEligibleCache.get(ID);
        if (result == null) {
            // Defaults to false, so only a positive check marks the DataSource eligible.
            result = Boolean.FALSE;   // be safe: not sandbox eligible unless we can prove otherwise
            try {
                String dbName = ds.getConfig().getString("dbName");
                // A dbName decides alone: the reflective DBSandbox check is used, and the mock and
                // fromServer tests below are not reached.
                if (dbName != null) {
                    // invoked reflectively
                    Boolean sandboxingEnabled = (Boolean)
                            Reflection.invokeStaticMethod("com.belvenix.sql.DBSandbox",
                                    "isEnabled", new Object[]{dbName});
                    if (sandboxingEnabled) result = Boolean.TRUE;
                } else if (ds.isMock() || ds.getConfig().getBoolean("fromServer", false)) {
                    // mock DataSources and those marked fromServer
                    result = Boolean.TRUE;
                }
            } catch (Exception e) {
                log.warn("Caught exception when checking if DataSource " + ds.getName() + " is" +
                        "eligible for sandboxing", e);
            }
            sandboxEligibleCache.put(ID, result);
        }
        log.debug(ID + "isSandboxEligible?: " + result);

        return result;
    }


    public DataSource() {
        // This runs during construction, so an override of isValidSubclass() is called before the
        // subclass's own field initializers and constructor body have run; overrides must not
        // depend on subclass state.
        checkIsValidSubclass();
    }

    // log any direct subclasses of DataSource that are not BasicDataSources
    private void checkIsValidSubclass() {
        Class<? extends DataSource> c = getClass();
        Class dsc = DataSource.class;
        Class bdsc = BasicDataSource.class;
        // Only exact DataSource and BasicDataSource instances skip the check; every other class,
        // including subclasses of BasicDataSource, is warned about unless isValidSubclass()
        // returns true.
        if (c != dsc && c != bdsc) {
            if (!isValidSubclass()) {
                log.warn(c + ": Direct subclassing of DataSource is not allowed. Subclass " +
                        "BasicDataSource instead. If you are sure you need to subclass DataSource " +
                        "directly, implement isValidSubclass() returning true.");
            }
        }
    }

    // DataSource subclasses that are intentionally subclassing DataSource directly must
    // override this to return true, to suppress the warning.
    protected boolean isValidSubclass() {
        return false;
    }

    /**
     * Can this DataSource query its own table? The base implementation logs a warning
     * and returns false.
     * @return true if the datasource queries its own table
     */
    public boolean canQueryTable() throws Exception {
        log.warn("canQueryTable() method called on unsupported DataSource type - returning false");
        return false;
    }

    /**
     * Sets the "componentSchema" flag in this DataSource's config.
     */
    public void setComponentSchema(boolean componentSchema) {
        dsConfig.put("componentSchema", componentSchema);
    }

    public boolean getComponentSchema() {
        Boolean ret = (Boolean) dsConfig.get("componentSchema");
        // A missing or false value both give false.
        if (ret != null && ret) {
            return true;
        }
        return false;
    }

    /**
     * Utility method for DataSources
     * @param sortByFields field names, each optionally prefixed with "-" for descending order
     * @return a list of fields where each field in the list is translated based on field.sortByField
     * information in the server
     */
    public List getSortByFields(List sortByFields) {
        // A null list gives an empty result, never null.
        List result = new ArrayList();
        if (sortByFields == null) {
            return result;
        }

        Iterator i = sortByFields.iterator();
        while (i.hasNext()) {
            String fieldName = (String) i.next();
            boolean ascending = true;
            // A leading "-" marks descending order and is kept through the mapping. For example
            // "-name" whose field has sortByField "sortName" becomes "-sortName".
            if (fieldName.startsWith("-")) {
                fieldName = fieldName.substring(1);
                ascending = false;
            }

            DSField field = getField(fieldName);

            if (field != null) {
                String sortByField = field.getProperty("sortByField");
                // A blank sortByField is ignored. Unknown field names pass through unchanged.
                if (sortByField != null && !"".equals(sortByField.trim())) {
                    fieldName = sortByField;
                }
            }
            result.add((ascending ? "" : "-") + fieldName);
        }
        return result;
    }

    /** foreignKey and displayField details of a field, see getIncludedDisplayFieldProperties() */
    public static class DisplayFieldProperties {
        public String fieldName;
        public String displayFieldName;
        public String fkDataSourceName;
        public String fkFieldName;
        public String foreignDisplayFieldDataSourceName;
        public String foreignDisplayFieldName;
        public String batchUploadOperationId;
        public boolean batchUploadCaseSensitive = false;

    }

    /**
     * Given a specific fieldName on this DataSource, determine if the field specifies a foreignKey and
     * a displayField that is included from another DataSource.  If so, and both target the same
     * DataSource, return a properties object describing them.
     * <p/>
     * @param fieldName field to return properties from
     * @return a properties object for the specified field, if appropriate or null.
     */
    public DisplayFieldProperties getIncludedDisplayFieldProperties(String fieldName) {
        // Returns null unless the field exists, declares both foreignKey and displayField, and
        // that displayField names a field with includeFrom.
        DisplayFieldProperties props = new DisplayFieldProperties();
        props.fieldName = fieldName;
        DSField field = getField(fieldName);
        if (field == null) return null;
        String fk = field.getForeignKey();
        if (fk == null || field.get("displayField") == null) {
            return null;
        }

        DSField displayField = getField((String)field.get("displayField"));
        if (displayField == null) return null;

        String dfTarget = displayField.getIncludeFrom();
        if (dfTarget == null) return null;

        props.displayFieldName = displayField.getName();

        // "orders.id" splits into DataSource "orders" and field "id"; a bare "id" refers to this
        // DataSource. Elements after the second are ignored.
        String[] fkElements = fk.split("\\.");
        String[] dfElements = dfTarget.split("\\.");

        if (fkElements.length == 1) {
            props.fkDataSourceName = getName();
            props.fkFieldName = fkElements[0];
        } else {
            props.fkDataSourceName = fkElements[0];
            props.fkFieldName = fkElements[1];
        }
        if (dfElements.length == 1) {
            props.foreignDisplayFieldDataSourceName = getName();
            props.foreignDisplayFieldName = dfElements[0];
        } else {
            props.foreignDisplayFieldDataSourceName = dfElements[0];
            props.foreignDisplayFieldName = dfElements[1];
        }

        // Lookups by display value only work when the key and the display field come from the same
        // DataSource.
        if (!props.fkDataSourceName.equals(props.foreignDisplayFieldDataSourceName)) {
            log.info("Field " + fieldName + " on DataSource " + getName() + " declares a foreignKey "+
                "and a displayFIeld that target different dataSource. This is rarely correct." );
            return null;
        }

        props.batchUploadOperationId = (String)field.get("batchUploadOperationId");
        // Accepts a Boolean or a string; parseBoolean treats only "true", in any case, as true.
        if (field.get("batchUploadCaseSensitive") != null && Boolean.parseBoolean(field.get("batchUploadCaseSensitive").toString())) {
            props.batchUploadCaseSensitive = true;
        }

        return props;
    }

    /**
     * returns the record which has the specified displayValue associated with the fieldname.  Used in
     * transformImportValue().
     * <p/>
     * @param fieldName field
     * @param displayValue the display Value that will be used the lookup the associated foreignKey.
     * @return returnFields Map representing the related record, or null.
     */
    @Deprecated
    public Map getRelatedDisplayRecord(String fieldName, Object displayValue) throws Exception {
        return getRelatedDisplayRecord(fieldName, displayValue, null);
    }

    public Map getRelatedDisplayRecord(String fieldName, Object displayValue, DSRequest dsRequest) throws Exception {
        DisplayFieldProperties props = getIncludedDisplayFieldProperties(fieldName);
        if (props == null) return null;

        // The fetch runs against the foreignKey's DataSource, matching on the display field and
        // returning only the key field.
        DSRequest fetch = new DSRequest(props.fkDataSourceName, "fetch");
        fetch.inheritClientContext(dsRequest);

        // With exactCase the display value must match case as well.
        if (props.batchUploadCaseSensitive) {
            fetch.setTextMatchStyle("exactCase");
        }

        Map criteria = new HashMap();
        criteria.put(props.foreignDisplayFieldName, displayValue);
        fetch.setCriteria(criteria);
        fetch.setOperationId(props.batchUploadOperationId);
        fetch.setOutputs(DataTools.makeList(props.fkFieldName));
        return fetch.execute().getDataMap();
    }

    /**
     * Given a specific fieldName on this DataSource with a foreignKey and an included displayField,
     * look up the related record by its display value and return its foreignKey value, depending on
     * the field's importStrategy.
     * <p/>
     * @param fieldName field the value belongs to
     * @param rawValue displayValue of the field this is looking for.
     * @param defaultStrategy strategy used when the field's importStrategy is unset or "auto".
     * @return the foreignKey corresponding to the displayValue; rawValue (or null for "displayRequired")
     * if no related record is found; null if the lookup doesn't apply.
     */
    @Deprecated
    public Object transformImportValue(String fieldName, Object rawValue, String defaultStrategy) throws Exception {
        return transformImportValue(fieldName, rawValue, defaultStrategy, null);
    }

    public Object transformImportValue(String fieldName, Object rawValue, String defaultStrategy, DSRequest dsRequest) throws Exception {
        DisplayFieldProperties props = getIncludedDisplayFieldProperties(fieldName);
        Object transformed = null;
        if (props == null) {
            return transformed;
        }

        DSField field = getField(fieldName);
        String importStrategy = field == null ? null : (String) field.get("importStrategy");
        // An unset or "auto" importStrategy falls back to defaultStrategy. Any strategy other than
        // "display" or "displayRequired" yields null.
        if (importStrategy == null || "auto".equals(importStrategy)) {
            importStrategy = defaultStrategy;
        }

        if ("display".equals(importStrategy) || "displayRequired".equals(importStrategy)) {
            Map record = getRelatedDisplayRecord(fieldName, rawValue, dsRequest);
            if (record == null) {
                // No match: "display" keeps the raw value, and "displayRequired" yields null.
                transformed = "displayRequired".equals(importStrategy) ? null : rawValue;
            } else {
                // the foreignKey may be "dataSource.field" or just "field"
                String fk = field.getForeignKey();
                // field is non-null here because the props lookup above already required it.
                String[] fkElements = fk.split("\\.");
                String fkname = fkElements.length == 1 ? fkElements[0] : fkElements[1];
                transformed = record.get(fkname);
            }
        }

        return transformed;
    }

    /**
     * return true if this DataSource is serverOnly.
     * Checks the config property "serverOnly"
     * @return true if this datasource is server only
     */
    public boolean isServerOnly() {
        return dsConfig.getBoolean("serverOnly", false);
    }

    // true if "clientOnly" or "mockMode" is set, or this is a mock DataSource
    public boolean isClientOnly() {
        DataTypeMap<String, Object> config = dsConfig;
        Map<String, Object> annotatedConfig = getAnnotatedConfig();
        // prefer the annotated config when it is a DataTypeMap
        if (annotatedConfig instanceof DataTypeMap) {
            config = (DataTypeMap) annotatedConfig;
        }
        return config.getBoolean("clientOnly", false) || config.getBoolean("mockMode", false) || isMock();
    }

    // whether security is enforced client side; defaults to isClientOnly() unless
    // "enforceSecurityOnClient" is set in the config
    public boolean enforceSecurityOnClient() {
        DataTypeMap<String, Object> config = dsConfig;
        // An explicit enforceSecurityOnClient overrides the default; isClientOnly() is still
        // evaluated each call as the default argument.
        return config.getBoolean("enforceSecurityOnClient", isClientOnly());
    }

    public boolean isAuditDataSource() {
        // Presence of the key is enough, whatever its value.
        return dsConfig.containsKey("auditedDataSourceID");
    }

    /** internal */
    public boolean isMock() {
        // The base class is never a mock.
        return false;
    }

    /**
     * Transform an incoming DataSourceRequest by executing the DataSource-level transformRequestScript
     * (if present), and then executing the transformRequestScript of the operationBinding for the DSRequest
     * (if present).  If both are present, the DataSource-level script runs first.
     *
     * @param dsRequest DataSourceRequest to transform.
     * @param transformContext Variables added to the request's script context before the DataSource-level script runs.
     * @throws Exception
     */
    public void applyTransformRequestScript(DSRequest dsRequest, Map<String, Object> transformContext) throws Exception {
        //
        // run application of a DS-level transform request (if any) first
        //
        if (this.getTransformRequestScript(dsRequest, false) != null) {

            // Caller variables are added only when a DataSource-level script exists. With only an
            // operation-level script they never reach the context. transformContext must be
            // non-null whenever a DataSource-level script exists.
            for (String varName : transformContext.keySet()) {
                dsRequest.addToScriptContext(varName, transformContext.get(varName));
            }

            log.debug("Request criteria prior to DS-level transform: " + dsRequest.getCriteria(false));
            log.debug("Request values prior to DS-level transform: " + dsRequest.getValues(false));

            Object data = DataSourceDMI.evalInlineScript(dsRequest, dsRequest.getRPCManager(), dsRequest.getContext(),
                                                         null, "transformRequestScript");
            if (data != null) {
                String msg = "The DS-level transformRequest script returned a value.  Applying it to ";

                // Fetch and remove carry their input in criteria, so a returned value replaces the
                // criteria. Every other operation type gets it as values. A null return leaves the
                // request unchanged.
                if (DataSource.isFetch(dsRequest.getOperationType()) || DataSource.isRemove(dsRequest.getOperationType())) {
                    log.debug(msg + "criteria");
                    dsRequest.setCriteria(data);
                } else {
                    log.debug(msg + "values");
                    dsRequest.setValues(data);
                }
            }

            log.debug("Request criteria after DS-level transform: " + dsRequest.getCriteria(false));
            log.debug("Request values after DS-level transform: " + dsRequest.getValues(false));
        }

        //
        // run application of a operation-level transform request (if any)
        //
        if (this.getTransformRequestScript(dsRequest, true) != null) {
            Map opBinding = getOperationBinding(dsRequest);

            log.debug("Request criteria prior to op-level transform: " + dsRequest.getCriteria(false));
            log.debug("Request values prior to op-level transform: " + dsRequest.getValues(false));

            // Passing the operation binding makes the evaluator read the script from the binding.
            // It runs after the DataSource-level script, so it sees the criteria or values that
            // script produced.
            Object data = DataSourceDMI.evalInlineScript(dsRequest, dsRequest.getRPCManager(), dsRequest.getContext(),
                                                         opBinding, "transformRequestScript");
            if (data != null) {
                String msg = "The op-level transformRequest script returned a value.  Applying it to ";

                if (DataSource.isFetch(dsRequest.getOperationType()) || DataSource.isRemove(dsRequest.getOperationType())) {
                    log.debug(msg + "criteria");
                    dsRequest.setCriteria(data);
                } else {
                    log.debug(msg + "values");
                    dsRequest.setValues(data);
                }
            }

            log.debug("Request criteria after op-level transform: " + dsRequest.getCriteria(false));
            log.debug("Request values after op-level transform: " + dsRequest.getValues(false));
        }
    }

    /**
     * DataSource implementations can override transformResponse as
     * necessary to suit the business logic of the servlet.  Does nothing by default.
     *
     * @param untransformed List of untransformed data.
     * @throws Exception
     */
    public void transformResponse(List untransformed, DSRequest ctxReq, DSResponse ctxResp) throws Exception {
    }

    /**
     * Transform the response from executing DSRequest by executing the DataSource-level transformResponseScript
     * (if present), and then executing the transformResponseScript of the operationBinding (if present).  If both
     * are present, the DataSource-level script runs first.
     *
     * @param dsRequest DSRequest with which this result was generated.
     * @param dsResponse Response from dsRequest.execute() to transform.
     * @throws Exception
     */
    public void applyTransformResponseScript(final DSRequest dsRequest, final DSResponse dsResponse,
                                             Map<String, Object> transformContext) throws Exception {
        // We might have called this already
        if (Boolean.TRUE.equals(dsRequest.getAttribute("transformResponseScriptApplied"))) {
            return;
        }

        // The flag is set before any script runs. A nested call made while a script is running
        // therefore returns at once, and a script that throws is not run again for this request.
        dsRequest.setAttribute("transformResponseScriptApplied", true);

        boolean transforming = false;
        // Only set up the script context if a transformResponseScript exists
        if (this.transformResponseScriptExists(dsRequest)) {
            transforming = true;

            dsRequest.addToScriptContext("dsResponse", dsResponse);
            if (dsResponse.getData() instanceof List) {
                dsRequest.addToScriptContext("responseObjects", dsResponse.getData());
                if (((List) dsResponse.getData()).size() > 0) {
                    dsRequest.addToScriptContext("responseObject", ((List) dsResponse.getData()).get(0));
                } else {
                    dsRequest.addToScriptContext("responseObject", null);
                }
                // An existing responseRecords entry is left alone, along with whatever
                // responseRecord was already there. Only responseObject and responseObjects are
                // always refreshed.
                if (!dsRequest.getScriptContext().containsKey("responseRecords")) {
                    dsRequest.addToScriptContext("responseRecords", dsResponse.getData());
                    if (((List) dsResponse.getData()).size() > 0) {
                        dsRequest.addToScriptContext("responseRecord", ((List) dsResponse.getData()).get(0));
                    } else {
                        dsRequest.addToScriptContext("responseRecord", null);
                    }
                }
            } else {
                dsRequest.addToScriptContext("responseObject", dsResponse.getData());
                // Non-list data is wrapped in a one-element list, so null data gives
                // responseObjects of [null] rather than an empty list.
                List work = new ArrayList();
                work.add(dsResponse.getData());
                dsRequest.addToScriptContext("responseObjects", work);
                if (!dsRequest.getScriptContext().containsKey("responseRecords")) {
                    dsRequest.addToScriptContext("responseRecord", dsResponse.getData());
                    dsRequest.addToScriptContext("responseRecords", work);
                }
            }

            // Caller-supplied variables are added last, so an entry named dsResponse or
            // responseObject here replaces the built-in one. A null map is allowed on this path.
            if (transformContext != null) {
                for (String varName : transformContext.keySet()) {
                    dsRequest.addToScriptContext(varName, transformContext.get(varName));
                }
            }
        }


        //
        // callback to the DS-level transformation (if any)
        //
        if (this.getTransformResponseScript(dsRequest, false) != null) {
            // A null result keeps the current data. The operation-level script below sees any data
            // set here.
            Object data = DataSourceDMI.evalInlineScript(dsRequest, dsRequest.getRPCManager(), dsRequest.getContext(),
                                                         null, "transformResponseScript");
            if (data != null)
                dsResponse.setData(data);
        }

        //
        // callback to the operation-level transformation (if any)
        //
        if (this.getTransformResponseScript(dsRequest, true) != null) {
            Map opBinding = getOperationBinding(dsRequest);
            Object data = DataSourceDMI.evalInlineScript(dsRequest, dsRequest.getRPCManager(), dsRequest.getContext(),
                                                         opBinding, "transformResponseScript");
            if (data != null)
                dsResponse.setData(data);
        }

        if (transforming)
            log.debug("Response data after transformResponseScript processing: " + DataTools.prettyPrint(dsResponse.getData()));
    }

    /**
     * Apply field translators and fieldValueScripts to all fields in a response.
     *
     * @param dsReq DSRequest with which this result was generated.
     * @param dsResp Response from dsRequest.execute() to transform.
     * @throws Exception
     */
    public void applyFieldValueScripts(DSRequest dsReq, DSResponse dsResp) throws Exception {
        // We might have called this already
        if (Boolean.TRUE.equals(dsReq.getAttribute("fieldValueScriptsApplied")))
            return;

        long startTimeMs = System.currentTimeMillis();
        int count = 0;
        long scriptEvalMs = 0;
        Map context = new HashMap();
        Map<String, DataTranslator> transformers = getConfiguredTranslators();
        Map<String, DataTranslator> defaultTransformers = new HashMap<String, DataTranslator>();
        if (this.shouldApplyDefaultTranslators(dsReq)) {
            defaultTransformers = getDefaultTranslators(dsReq);
        }

        // The flag is set only after translators are built. If building them throws, a later call
        // tries again.
        dsReq.setAttribute("fieldValueScriptsApplied", true);
        dsReq.addToScriptContext("dataSource", this);
        Object data = dsResp.getData();
        List dataList = null;
        // Records are updated in place. A list response is modified directly, and a single record
        // is wrapped in a new list that still holds the same object.
        if (data instanceof List) {
            dataList = (List)data;
        } else {
            dataList = new ArrayList();
            dataList.add(data);
        }

        List<String> fieldNames = dsReq.getConsolidatedOutputs();
        // Only the requested output fields are processed. A null or empty output list means every
        // field of this DataSource.
        if (fieldNames == null || fieldNames.size() == 0){
            fieldNames = this._getFieldNames();
        }
        
        ValidationContext vc = new ValidationContext();
        // Only type coercion runs here; other validators are skipped.
        vc.setSkipNonTypeValidations(true);

        for (String fieldName : fieldNames) {
            DSField field = getField(fieldName);
            // Output names that are not fields of this DataSource are ignored.
            if (field == null) continue;
            DataTranslator transform = transformers.get(fieldName);

            if (transform == null && this.shouldApplyDefaultTranslators(dsReq)) {
                transform = defaultTransformers.get(fieldName);
            }

            if (field.getFieldValueScript() == null && transform == null) continue;

            String name = field.getName();

            Iterator iter = dataList.iterator();
            while (iter.hasNext()) {
                Object listEntry = iter.next();
                Object value = null;

                // Declared type, so we can early transform some basic types
                String declaredType = field.getType();

                // Ensure scriptContext doesn't have any variables left over from processing of a previous field
                dsReq.removeFromScriptContext("valueString");
                // These are cleared per record so a typed value left by an earlier field or record
                // is not seen by this script. When the entry is not a Map, none of them is set
                // again, so the script sees no value variables.
                dsReq.removeFromScriptContext("valueInteger");
                dsReq.removeFromScriptContext("valueFloat");
                dsReq.removeFromScriptContext("valueBoolean");
                dsReq.removeFromScriptContext("valueDate");
                dsReq.removeFromScriptContext("valueDatetime");
                dsReq.removeFromScriptContext("valueTime");
                dsReq.removeFromScriptContext("value");
                
                if (listEntry instanceof Map) {
                    value = ((Map)listEntry).get(name);
        
                    if (transform != null) {
                        // A FieldDataTranslator gets both the raw value as a string and the type-coerced value
                        if (transform instanceof FieldDataTranslator) {
                            // The string form comes from the raw value before any coercion. The
                            // second argument is the coerced value, or null when coercion is
                            // skipped.
                            String preTranslationStringValue = value == null ? null : value.toString();
                            Object preTranslationValue = null;

                            if (Boolean.TRUE.equals(dsReq.getAttribute("responseDataIsTypeValidated"))) {
                                preTranslationValue = value;
                            } else {
                                if (!DataTools.getBoolean(field, "skipTypeCoercion")) {
                                    // This path casts to BasicDataSource. It therefore needs this
                                    // instance to be one whenever a FieldDataTranslator meets data
                                    // that is not already type-validated.
                                    preTranslationValue = ((BasicDataSource)this).validateFieldValue((Map)listEntry, field, value, vc);
                                }
                                // Otherwise preTranslationValue just stays null
                            }

                            value = ((FieldDataTranslator) transform).translate(preTranslationStringValue, preTranslationValue);
        
                        } else {
                            value = transform.translate(value);
                        }
        
                    } else if ((this instanceof BasicDataSource) &&
                               !Boolean.TRUE.equals(dsReq.getAttribute("responseDataIsTypeValidated")) &&
                               !DataTools.getBoolean(field, "skipTypeCoercion"))
                    {
                        // No translators, just do regular type coercion
                        value = ((BasicDataSource)this).validateFieldValue((Map)listEntry, field, value, vc);
                    }
                    
                    // value is now guaranteed to be type coerced (if possible) and the same as what we put into the record
                    // before diving into the fieldValueScript

                    dsReq.addToScriptContext("value", value);
                   
                    // Giving the script a tiny bit of help, add another variable to the map holding the field value
                    // converted to the native type matching the field's declared type
                    if ("text".equals(declaredType)) {
                        dsReq.addToScriptContext("valueString", value == null ? null : value.toString());
                    } else if ("integer".equals(declaredType) && value instanceof Number) {
                        // valueInteger and valueFloat are set only for Number values. A string
                        // such as "5" on an integer field leaves them unset.
                        dsReq.addToScriptContext("valueInteger", value == null ? null : ((Number)value).longValue());
                    } else if ("float".equals(declaredType) && value instanceof Number) {
                        dsReq.addToScriptContext("valueFloat", value == null ? null : ((Number)value).doubleValue());
                    } else if ("boolean".equals(declaredType)) {
                        // This is true for Boolean.TRUE, for a value whose string form is exactly
                        // "true", or for a Number whose intValue is 1. The string check is
                        // case-sensitive, so "TRUE" gives false. 1.5 truncates to 1 and counts as
                        // true. Null gives false, not null.
                        boolean boolValue = Boolean.TRUE.equals(value) ||
                                            (value != null && "true".equals(value.toString())) ||
                                            (value instanceof Number && ((Number)value).intValue() == 1);
                        dsReq.addToScriptContext("valueBoolean", boolValue);
                    } else if ("date".equals(declaredType)) {
                        if (value == null) {
                            dsReq.addToScriptContext("valueDate", null);
                        } else {
                            Date date = null;
                            if (value instanceof Date) {
                                date = (Date) value;        // Date subsumes Timestamp
                            } else {
                                try {
                                    // The date is parsed in the default time zone, and parse
                                    // ignores any text after the date part. A failed parse is
                                    // logged and valueDate is set to null.
                                    date = new SimpleDateFormat("yyyy-MM-dd").parse(value.toString());
                                } catch (ParseException pe) {
                                    log.warn("Field '" + field.getName() + "' is declared to be type 'date', but we " +
                                             "could not parse value '" + value + "' as a date", pe);
                                }
                            }
                            dsReq.addToScriptContext("valueDate", date);
                        }
                    } else if ("datetime".equals(declaredType)) {
                        if (value == null) {
                            dsReq.addToScriptContext("valueDatetime", null);
                        } else {
                            Date date = null;
                            if (value instanceof Date) {
                                date = (Date) value;        // Date subsumes Timestamp
                            } else {
                                try {
                                    // The seconds part is required. A value holding only a date
                                    // fails to parse, is logged, and leaves valueDatetime null.
                                    date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(value.toString());
                                } catch (ParseException pe) {
                                    log.warn("Field '" + field.getName() + "' is declared to be type 'datetime', but we " +
                                             "could not parse value '" + value + "' as a datetime", pe);
                                }
                            }
                            dsReq.addToScriptContext("valueDatetime", date);
                        }
                    } else if ("time".equals(declaredType)) {
                        if (value == null) {
                            dsReq.addToScriptContext("valueTime", null);
                        } else {
                            Date time = null;
                            if (value instanceof Date) {
                                time = (Date) value;        // Date subsumes Timestamp
                            } else {
                                try {
                                    // The result is a Date on the epoch day in the default time
                                    // zone, carrying only the time of day.
                                    time = new SimpleDateFormat("HH:mm:ss").parse(value.toString());
                                } catch (ParseException pe) {
                                    log.warn("Field '" + field.getName() + "' is declared to be type 'time', but we " +
                                             "could not parse value '" + value + "' as a time", pe);
                                }
                            }
                            dsReq.addToScriptContext("valueTime", time);
                        }
                    }
                }

                // Now make the fieldValueScript call
                Object newValue = value;
                if (field.getFieldValueScript() != null) {
                    newValue = evaluateFieldValueScript(dsReq, field, value, listEntry, context);
                }
                count += 1;
                Object _et = context.get("elapsed");
                long elapsed = _et != null && _et instanceof Long ? ((Long) _et).longValue() : 0L;
                scriptEvalMs += elapsed;

                // We put the new value into the record, if we actually were called on a record
                if (listEntry instanceof Map && newValue != null) {
                    ((Map)listEntry).put(field.getName(), newValue);
                }

                if (log.isDebugEnabled()) {
                    // For logging, a null result is compared against what stayed in the record.
                    newValue = newValue == null && listEntry instanceof Map ? ((Map)listEntry).get(field.getName()) : newValue;
                    if ((value == null && newValue == null) || (value != null && value.equals(newValue)))
                        log.debug("applyFieldValueScript ran for field '" + field.getName() + "' but the value [" + value + "] was not changed");
                    else
                        log.debug("applyFieldValueScript transformed the value of field '" + field.getName() + "' from [" + value + "] to [" + newValue + "]");
                }

            }
        }
    }

    /**
     * Check whether the field has a fieldValueScript or Translator configured or not.
     *
     * @param fieldName Name of field to check
     * @param dsReq DSRequest for the operation, so we can check for default translaters
     */
    protected boolean fieldhasTranslatorsOrFieldValueScript(String fieldName, DSRequest dsReq) throws Exception {
        // This is the same lookup as in applyFieldValueScripts: a configured translator first,
        // then a default one. Every call instantiates all translators afresh.
        Map<String, DataTranslator> transformers = getConfiguredTranslators();
        Map<String, DataTranslator> defaultTransformers = new HashMap<String, DataTranslator>();
        if (this.shouldApplyDefaultTranslators(dsReq)) {
            defaultTransformers = getDefaultTranslators(dsReq);
        }

        DSField field = getField(fieldName);
        if (field == null) return false;

        DataTranslator transform = transformers.get(fieldName);

        if (transform == null && this.shouldApplyDefaultTranslators(dsReq)) {
            transform = defaultTransformers.get(fieldName);
        }

        return (field.getFieldValueScript() != null || transform != null);
    }

    /**
     * Derives default translators for this DataSource's fields via com.belvenix.tools.DataImport.
     *
     * @param dsRequest DSRequest for the operation
     * @return Map keyed off field name (and native name) with a value of instantiated DataTranslator
     * @throws Exception
     */
    protected Map<String, DataTranslator> getDefaultTranslators(DSRequest dsRequest) throws Exception {
        String dataImportFQCN = "com.belvenix.tools.DataImport";

        Object dataImport = Reflection.instantiateClass(dataImportFQCN);
        Method method = Reflection.findMethod(dataImport.getClass(), "getTranslators",
                                              new Class[] { Map.class, DataSource.class });
        // native2DSFieldMap() returns null unless a subclass overrides it.
        Map translators = (Map) Reflection._invokeMethod(method, dataImport, new Object[] { this.native2DSFieldMap(), this });

        Map<String, DataTranslator> instantiatedTranslators = new HashMap<String, DataTranslator>();
        Iterator i = translators.keySet().iterator();
        String fieldName;
        Object translator;
        int lastDot;
        while (i.hasNext()) {
            fieldName = (String)i.next();
            String className = (String)translators.get(fieldName);

            // Entries with a null class name are skipped, so those fields get no default
            // translator.
            if (className != null) {

                // Translators declared inside DataImport are inner classes
                if (className.startsWith(dataImportFQCN)) {
                    // The last dot becomes a nested-class separator, so
                    // com.belvenix.tools.DataImport.X becomes com.belvenix.tools.DataImport$X.
                    // Only one level of nesting is handled.
                    lastDot = className.lastIndexOf('.');
                    className = className.substring(0, lastDot) + "$" + className.substring(lastDot+1);
                }
                translator = Reflection.instantiateInnerClass(className, dataImport, null, null);
                if (!(translator instanceof DataTranslator)) {
                    log.warn("ERROR: DataSource " + this.getName() + " is trying to derive a default translator with " +
                             "class name " + className + ", but this class is not an instance of " +
                             "com.belvenix.datasource.DataTranslator.  No default translation will take place " +
                             "for field '" + fieldName + "'");
                } else {
                    instantiatedTranslators.put(fieldName, (DataTranslator)translator);
                    // The field is looked up on the request's DataSource, which need not be this
                    // one.
                    DSField field = dsRequest.getDataSource().getField(fieldName);
                    if (field != null && field.getNativeName() != null) {
                        // The translator is also keyed by native name, so a lookup by either name
                        // finds it.
                        instantiatedTranslators.put(field.getNativeName(), (DataTranslator)translator);
                        
                    }
                }
            }
        }

        return instantiatedTranslators;
    }

    /**
     * Returns true if default field translators should be applied to the response
     * data for this dsRequest.  False by default.
     */
    protected boolean shouldApplyDefaultTranslators(DSRequest dsRequest) {
        // Subclasses override this to enable default translators. While it returns false, this
        // class never calls getDefaultTranslators.
        return false;
    }

    /**
     * Evaluates the field's fieldValueScript in server side context.
     *
     * @param dsReq DSRequest whose script context is made available to the script
     * @param field Field whose fieldValueScript is evaluated
     * @param value Current value of the field
     * @param record Record being processed
     * @param context Receives the evaluation time under "elapsed"
     * @return Result of the script, or null if it returned nothing or failed
     * @throws Exception
     */
    public Object evaluateFieldValueScript(DSRequest dsReq, DSField field, Object value, Object record, Map context) throws Exception {
        String expression = field.getFieldValueScript();
        String language = field.getLanguage();
        Object imports = field.getScriptImports();

        Map bindings = new HashMap();
        Map bindingsClassName = new HashMap();
        bindings.put("dsRequest", dsReq);
        bindingsClassName.put("dsRequest", dsReq.getClass().getName());
        bindings.put("field", field);
        bindingsClassName.put("field", field.getClass().getName());
        bindings.put("record", record);
        // record must be non-null, since its class name is read here.
        bindingsClassName.put("record", record.getClass().getName());

        Iterator<String> scriptContextIter = dsReq.getScriptContext().keySet().iterator();

        while (scriptContextIter.hasNext()) {
            String varName = scriptContextIter.next();

            // The built-in names dsRequest, field and record take precedence. A scriptContext
            // entry with the same name is dropped with a warning.
            if (bindings.containsKey(varName)) {
                log.warn("scriptContext contained a reference with name '" + varName + "'. This collides with a built-in context variable of the same name. Ignoring this custom scriptContext variable - please choose a different name for it", new Exception());
            } else {
                Object obj = dsReq.getScriptContext().get(varName);

                if (obj != null) {
                    bindingsClassName.put(varName, obj.getClass().getName());
                } else {
                    // A null value gets the class name "Object", since no class can be read from
                    // it.
                    bindingsClassName.put(varName, "Object");
                }

                bindings.put(varName, obj);
            }
        }

        DataTypeMap params = new DataTypeMap();
        params.put("engineName", language);
        params.put("imports", imports);
        params.put("script", expression);
        params.put("bindings", bindings);
        params.put("bindingsClassName", bindingsClassName);

        Map<String, Object> result = null;
        try {
            // Do the evaluation in tryCatch block so we don't break the entire flow if the script is broken
            final long startTimeMs = System.currentTimeMillis();
            final IScript script = Scripting.getScript(language);

            script.configure(params);
            result = script.eval();

            // elapsed is written only when evaluation succeeds. On failure the shared context
            // keeps its previous entry.
            context.put("elapsed", System.currentTimeMillis() - startTimeMs);

            // A null map from eval and a missing evalResult entry both yield null.
            if (result == null) return null;
            return result.get("evalResult");
        } catch (Exception e) {
            log.warn("Failed to evaluate fieldValueScript for DataSource '" + this.getName() + "', field '" +
                      field.getName()+ "'. Processing will continue, expect errors " +
                      "in the value of this field.  Error message: " + e.getMessage());
        }
        return null;
    }

    /**
     * Examine all DSFields on a DataSource, looking for configured data translators.
     * <p/>
     * We'll instantiate the custom translation classes and return a Map with an entry for each field
     * that declares a data translator class name.
     *
     * @return Map keyed off fieldName (and native name) with a value of instantiated DataTranslator
     */
    protected Map<String, DataTranslator> getConfiguredTranslators() {
        Map instantiatedTranslators = new HashMap();
        String className = null;
        DSField field = null;
        for (Iterator i = this._getFieldNames().iterator(); i.hasNext();) {
            try {
                field = getField((String)i.next());
                if (field == null) continue;
                className = field.getDataTranslatorClassName();
                if (className != null) {
                    Object translator = Reflection.instantiateClass(className);
                    if (!(translator instanceof DataTranslator)) {
                        log.warn("ERROR: DataSource " + this.getName() + " specifies a translator with class " +
                                 "name " + className + ", but this class is not an instance of " +
                                 "com.belvenix.datasource.DataTranslator.  The default translator will be used for " +
                                 "field '" + field.getName() + "'");
                    } else {
                        // The translator is keyed by both field name and native name. If one
                        // field's native name equals another field's name, the entry stored later
                        // wins.
                        instantiatedTranslators.put(field.getName(), translator);
                        // Also hang this onto the field's native name, just to allow us to minimize branches in logic
                        // when the fieldValueScript/translator is going to be applied.
                        if (field.getNativeName() != null) instantiatedTranslators.put(field.getNativeName(), translator);
                    }
                }
            } catch (Exception e) {
                // A failure for one field is logged, and the remaining fields are still processed.
                log.warn("ERROR: Caught exception when trying to instantiate data translator for DataSource " +
                             this.getName() + ". We were trying to instantiate class " + className +
                             " for field '" + field.getName() + "'", e);
            }
        }

        return instantiatedTranslators;
    }

    /**
     * Subclasses can implement this method to provide a map of native property names to DataSource
     * field names.  Returns null by default.
     *
     * @return Key/value pair of native properties names to ds-server property names.
     */
    public Map native2DSFieldMap() {
        return null;
    }

    /**
     * Returns the operationProperty from the passed DSRequest with the passed name, falling back to the defaultValue
     * if no such property exists.
     * <p/>
     * Knocks on dsRequest to see if the property exists there, and then on the operationBinding.
     *
     * @param dsRequest DSRequest
     * @param name String name of the property we want to look at
     * @param defaultValue Value to return if we can't find a value on dsRequest or operationBinding
     * @return Either the property on dsRequest with passed name, the property on operationBinding with passed name, or
     *         defaultValue (in that precedence)
     */
    public static Object getOperationProperty(DSRequest dsRequest, String name,
                                              Object defaultValue) throws Exception {
        // Precedence is the request, then the operation binding, then defaultValue. A stored null
        // counts as absent, so an explicit null falls through to the next source.
        Object propertyValue = dsRequest.getOperationProperty(name);
        if (propertyValue != null) {
            return propertyValue;
        }

        Map operationBinding = dsRequest.getDataSource().getOperationBinding(dsRequest.getOperationType(), dsRequest.getOperationId());
        if (operationBinding != null) {
            propertyValue = operationBinding.get(name);
            if (propertyValue != null) {
                return propertyValue;
            }
        }

        return defaultValue;
    }

    public Map<String, Object> getRecord(Object data) {
        return getRecord(data, false, false);
    }

    // data - any beanlike object OR a JSONFilter filtering a beanlike object
    public Map<String, Object> getRecord(Object data, boolean bypassDataFilter, boolean dropExtraFields) {
        return getRecord(data, bypassDataFilter, dropExtraFields, null);
    }

    public Map<String, Object> getRecord(Object data, boolean bypassDataFilter,
                                         boolean dropExtraFields, ValidationContext vc)
    {
        IBeanFilter filter = null;
        // The filter is unwrapped here and applied only after the record is built.
        if (data instanceof JSONFilter) {
            filter = ((JSONFilter) data).getBeanFilter();
            data = ((JSONFilter) data).getObj();
        }
        // Only the first element of a list is used. An empty list is treated as null.
        if (data instanceof List) {
            if (((List) data).size() > 0) {
                data = ((List) data).get(0);
            } else {
                data = null;
            }
        }
        Map record = null;
        if (bypassDataFilter) {
            if (data instanceof Map) {
                // A Map is returned as the same object, so later changes to the record affect the
                // caller's data. If getProperties fails, the record stays null.
                record = (Map) data;
            } else {
                try {
                    record = DataTools.getProperties(data);
                } catch (Exception ex) {
                    log.warn("Failed to apply getProperties on data for record", ex);
                }
            }

        } else record = getProperties(data, dropExtraFields, true, vc);
        if (filter != null) {
            try {
                // If filtering fails, the unfiltered record is returned.
                record = filter.filter(record);
            } catch (Exception ex) {
                log.warn("Failed to filter record:" + filter, ex);
            }
        }
        return record;
    }

    /**
     * Obtains the default cache sync strategy from the
     * <code>default.cache.sync.strategy</code> config property.
     *
     * @return System-wide default cache sync strategy name.
     */
    public String getDefaultCacheSyncStrategyName() {
        return config.getString("default.cache.sync.strategy");
    }

    /**
     * Obtains the cache sync strategy name set via the dataSource definition's cacheSyncStrategy attribute.
     *
     * @return DataSource's cache sync strategy name.
     */
    public String getCacheSyncStrategyName() {
        return dsConfig.getString("cacheSyncStrategy");
    }

    /**
     * Obtains the registered cache sync strategy given the name provided, as registered via
     * {@link #registerCacheSyncStrategy(String, CacheSyncStrategy)}.
     *
     * @param strategyName Cache sync strategy name, as registered via {@link #registerCacheSyncStrategy(String, com.belvenix.datasource.cachesync.CacheSyncStrategy)}
     * @return Cache sync strategy.
     */
    public CacheSyncStrategy getCacheSyncStrategy(String strategyName) {
        return registeredCacheSyncStrategies.get(strategyName);
    }

    /**
     * Registers a cache sync strategy with the DataSource.  Registered strategies can then be used via calls
     * to {@link #getCacheSyncStrategy(String)}.
     * <p/>
     * This method will overwrite a strategy if one already exists with <code>name</code>.
     *
     * @param name Name of the strategy.
     * @param strategy Instance of a class extending {@link com.belvenix.datasource.cachesync.CacheSyncStrategy} that will
     *        handle cache synchronization for one or more DataSource transactions.
     */
    public void registerCacheSyncStrategy(String name, CacheSyncStrategy strategy) {
        // A later registration under the same name replaces the earlier one.
        registeredCacheSyncStrategies.put(name,  strategy);
    }


    /**
     * Obtains the default timing for firing cache sync events.  This comes from <code>default.cache.sync.timing</code>
     * set in config.
     *
     * @return Default cache sync timing as a string.
     */
    public String getDefaultCacheSyncTiming() {
        return config.getString("default.cache.sync.timing");
    }

    /**
     * Obtains the timing of cache sync events set via the dataSource definition's cacheSyncTiming attribute.
     *
     * @return Cache sync timing as a string.
     */
    public String getCacheSyncTiming() {
        return dsConfig.getString("cacheSyncTiming");
    }

    // Are there any fields with customSQL or customSelectExpression or autoGenerated that have a value?
    // If they do, we'll need to fetchback, if they don't we won't.
    public boolean hasGeneratedFieldValues(DSRequest dsReq) {
        List<String> outputFields = dsReq.getConsolidatedOutputs();
        Iterator<DSField> i = this.getFields().iterator();
        while (i.hasNext()) {
            DSField field = i.next();
            if ((outputFields != null && !outputFields.contains(field.getName())) ||
                    !(field.getBoolean("customSQL") || field.getBoolean("customSelectExpression") ||
                      field.getBoolean("autoGenerated"))) continue;

            // Any such field on an add means a fetchback is needed
            if (this.isAdd(dsReq.getOperationType())) return true;

            // On update, fetchback if the field has a value in values, or has no value in oldValues
            if (this.isUpdate(dsReq.getOperationType()) &&
                ((dsReq.getValues() != null && dsReq.getValues().get(field.getName()) != null) ||
                 (dsReq.getOldValues() != null && dsReq.getOldValues().get(field.getName()) == null)))
            {
                return true;
            }
        }
        // Other operation types never need a fetchback.
        return false;
    }
	
	public boolean requestIsMissingRequiredValues(DSRequest dsReq) {
    	List<String> outputFields = dsReq.getConsolidatedOutputs();

    	// check for values for required fields
    	for (Iterator<DSField> i = getFields().iterator(); i.hasNext();) {
    		DSField field = i.next();
    		// A null output list means every field is checked.
    		if (outputFields == null || outputFields.contains(field.getName())) {
    			if (field.isRequired()) {
    				// A required field counts as present if either the new value or the old value
    				// is non-null. An update that leaves a required field out therefore passes
    				// when the old values carry it.
    				if (dsReq.getValues() == null || dsReq.getValues().get(field.getName()) == null) {
                        if(dsReq.getOldValues() == null || dsReq.getOldValues().get(field.getName()) == null) {
    					    return true;
                        }
    				}
    			}
    		}
    	}
    	
    	return false;
    	
    }
    
    /**
     * Returns true only when every value set differs from its matching old value set. One
     * unchanged set, a null set, or a count mismatch between value sets and old value sets gives
     * false.
     */
    public boolean requestHasUsableOldValues(DSRequest dsReq) {
        List<Map> values = dsReq.getValueSets();
        List<Map> criteria = dsReq.getCriteriaSets();
        List<Map> oldValues = dsReq.getOldValueSets();

        if (values.size() != oldValues.size()) {
            return false;
        }
        
        for(int i = 0; i < values.size(); i++) {
            // Criteria are read by the same index, so the criteria list must be at least as long
            // as the value sets.
            Map v = values.get(i), c = criteria.get(i), ov = oldValues.get(i);

            if(v == null || ov == null) {
                return false;
            }
        
            // merge the criteria into the values being compared
            if(c != null) {
                // The merge goes into a copy so the request's own value map is left unchanged.
                v = new HashMap<String, Object>(v);
                v.putAll(c);
            }
            // include the values of fields dropped from the request
            Map dropped = dsReq.getDroppedFieldValues(i);
            if (dropped != null) {
                // Copied again so dropped values never land in the request's own map or its
                // criteria.
                v = new HashMap<String, Object>(v);
                v.putAll(dropped);
            }

            boolean diff = false;
            int missingOVs = 0;
            for (Iterator<String> iter = v.keySet().iterator(); iter.hasNext(); ) {
                String key = iter.next();
                Object vObj = v.get(key);
                Object ovObj = ov.get(key);
                // This is counted before the null checks, so a key absent from the old values adds
                // to missingOVs even when its new value is null.
                if (!ov.containsKey(key)) {
                    missingOVs++;
                }
                if (vObj == null && ovObj == null) {  // both null counts as equal
                    continue;
                }
                
                if(vObj == null || ovObj == null) {
                    diff = true;
                    break;
                }
    
                // Values match if equals() holds or their toString() forms agree, so an Integer 5
                // and the String "5" count as unchanged.
                if(!vObj.equals(ovObj) && !vObj.toString().equals(ovObj.toString())) {
                    diff = true;
                    break;
                }
            }
    
            if(!diff && v.keySet().size() + missingOVs < ov.keySet().size()) {
                // the old values hold keys that the values lack, so they differ
                diff = true;
            }
            
            if(!diff) {
                return false;
            }
        }
        
        return true;
    }
    
    /** 
     * Checks whether the response values lack a value for a required field among the request's outputs
     * (all fields if no outputs are specified).
    */
    public boolean responseValuesMissingRequiredValue(DSRequest dsReq, Map responseValues) {
        List<String> outputFields = dsReq.getConsolidatedOutputs();
        // check for values for required fields
        for (Iterator<DSField> i = getFields().iterator(); i.hasNext();) {
            DSField field = i.next();
            if (outputFields == null || outputFields.contains(field.getName())) {
                // responseValues must not be null. Only a non-null value for a required output
                // field satisfies the check.
                if (field.isRequired() && responseValues.get(field.getName()) == null) {
                    return true;
                }
            }
        }
        return false;
    }
    
    /**
     * Should external cache sync resulting from this request be deferred?
     *  
     * @param request
     * @return <code>true</code> by default
     * @throws Exception
     */
    public boolean shouldDeferCacheSync(DSRequest request) throws Exception {
        return true;
    }
    
    /**
     * Should the cache sync timing be switched automatically? Returns <code>false</code> by default.
     */
    public boolean shouldAutoSwitchCacheSyncTiming() {
    	return false;
    }
    
    /**
     * Decide whether this update request will require child updates.
     * 
     * @param dsReq
     * @return does the request require child updates? <code>false</code> by default
     */
    public boolean requestRequiresChildUpdates(DSRequest dsReq) throws Exception {
    	return false;
    }
    
    public void applyEarlyResponseTransformations(DSRequest dsRequest, DSResponse dsResponse, Map transformContext) throws Exception {}
    
    /** 
     * Returns a previously cached compiled script, or null if none is cached under the key.
     * 
     * @param scriptCacheKey cache key which should be unique for each script
     */
    public javax.script.CompiledScript getCompiledScript(String scriptCacheKey) {
        return compiledScripts.get(scriptCacheKey);
    }
    
    /**
     * Caches a compiled script for future use in an internal cache.
     * 
     * @param scriptCacheKey the key for accessing the script
     * @param script the previously compiled code which is to be cached
     */
    public void cacheCompiledScript(String scriptCacheKey, javax.script.CompiledScript script) {
        // A second script cached under the same key replaces the first.
        compiledScripts.put(scriptCacheKey, script);
    }
    
	/** 
	 * Returns the schema name from this DataSource's configuration.
	 * @return the schema name
	 */
	public String getSchemaName() {
		return getSchemaName(dsConfig);
	}
	/** 
	 * Returns the schema name from the given configuration
	 * @param theConfig the given DataSource configuration
	 * @return String the schema name, null by default
	 */
	public String getSchemaName(Map theConfig) {
		return null;
	}
	
	public Map getSequences() {
		return null;
	}
	
	public String getDefaultSubqueryOutputFieldName(DSRequest req) {
		// A query output on the request overrides the DataSource default. A null request is
		// allowed.
		if (req != null && req.getQueryOutput() != null) {
			return req.getQueryOutput();
		}
		return getDefaultSubqueryOutputFieldName();
	}
    
    public String getDefaultSubqueryOutputFieldName(){
        // The primary key comes first, then the first integer or float field, then the first
        // field. The result is null when the DataSource has no fields.
        if (getPrimaryKey() != null) {
        	return getPrimaryKey();
        }
        // try numeric fields, else fall back to the first field
        String firstField = null;
        for (String fieldName : _getFieldNames()) {
        	if (firstField == null) 
        		firstField = fieldName;
        	
        	DSField field = getField(fieldName);
        	// Every name from _getFieldNames must resolve through getField, or field.getType()
        	// throws.
        	String type = getSimpleBaseType(field.getType());
        	if ("integer".equals(type) || "float".equals(type))
        		return fieldName;
        }
        return firstField;
    }
    
    public List convertToRecordFormat(Object data) {
		return convertToRecordFormat(data, null);
	}
    
    public List convertToRecordFormat(Object data, ValidationContext vc) {
        boolean freeVC = false;
        if(vc == null) {
            freeVC = true;
            vc = new ValidationContext();
        }
        
        List target = new ArrayList();
        try {
            IBeanFilter filter = null;
            // The JSONFilter is unwrapped first so its bean filter applies to each record of the
            // wrapped object.
            if (data instanceof JSONFilter) {
                filter = ((JSONFilter)data).getBeanFilter();
                data = ((JSONFilter)data).getObj();
            }
            
            List source;
            if(data instanceof List) {
                // A List is used as given, not copied. Other Collections are copied, a single
                // object becomes a one-element list, and null gives an empty result.
                source = (List) data;
            } else {
                // wrap other data in a list
                source = new ArrayList();
                if(data instanceof Collection) {
                    source.addAll((Collection)data);
                } else if(data != null) {
                    source.add(data);
                }
            }
            
            for(Iterator i = source.iterator(); i.hasNext();) {
                Object object = i.next();
                
                Map properties;
                
                // Maps pass through as they are. Other objects are turned into property maps using
                // the validation context.
                if(object instanceof Map) {
                    properties = (Map) object;
                } else {
                    properties = getProperties(object, true, true, vc);
                }
                
                if(filter != null) {
                    try {
                        if(filter instanceof IContextBeanFilter) {
                            target.add(((IContextBeanFilter)filter).filter(properties, vc));
                        } else {
                            target.add(filter.filter(properties));
                        }
                    } catch(Exception ex) {
                        log.warn("Failed to filter record:'" + properties + "'. Skipping.", ex);
                    }
                } else {
                    target.add(properties);
                }
            }
        } finally {
            // Only a context created here is freed. A caller-supplied context stays the caller's
            // to free.
            if(freeVC) {
                vc.freeResources();
            }
        }
        
        return target;
    }
	
    /**
     * Can this DataSource apply aggregation itself?
     * 
     * @return <code>false</code> by default
     * 
     * @see #shouldApplyManualAggregation()
     */
    public boolean supportsAggregationInherently() {
    	return false;
    }
	
    /**
     * Should manual aggregation be applied?
     * <p>
     * Never when supportsAggregationInherently() returns <code>true</code>. Otherwise the DataSource's
     * <em>suppressManualAggregation</em> setting decides if present, else the
     * <em>datasource.suppress.manual.aggregation</em> configuration property.
     * 
     * @see #supportsAggregationInherently()
     */
    public boolean shouldApplyManualAggregation() {
    	if (supportsAggregationInherently())
    		return false;
    	// The Boolean is checked for null before it is negated, since unboxing a null would throw.
    	if (getConfig().getBoolean("suppressManualAggregation") != null) {
    		return !getConfig().getBoolean("suppressManualAggregation");
    	}
    	// With neither setting present, the property defaults to false and manual aggregation is
    	// applied.
    	return !config.getBoolean("datasource.suppress.manual.aggregation", false);
    }
    
    public String getSQLPaging(DSRequest req, Map operationBinding) {
    	return null;
    }
    
    /**
     * Should a sort be forced for this request? Returns <code>false</code> by default.
     */
    protected boolean shouldForceSort(DSRequest req) {
    	return false;
    }
    

	public String getDBType() throws Exception {
		return null;
	}
	/**
	 * Stub method called at the start of a DSRequest processing chain.
	 * 
	 * @param dsRequest
	 */
	public void dsRequestStarted(DSRequest dsRequest) {
		
	}

	/**
	 * @param fieldName
	 * @return <code>true</code> for a 1:many relation field
	 */
	public boolean is1ManyRelationField(String fieldName) {
    	DSField field = getField(fieldName);
        // An unknown field name gives false rather than an error.
        if(field != null) {
    		return field.is1ManyRelation();
    	}
    	
    	return false;
	}
	/**
	 * @param fieldName
	 * @return <code>true</code> for a many:many relation field
	 */
	public boolean isManyManyRelationField(String fieldName) {
    	DSField field = getField(fieldName);
        if(field != null) {
    		return field.isManyManyRelation();
    	}
    	
    	return false;
	}

	public boolean isRelationField(String fieldName) {
		return is1ManyRelationField(fieldName) || isManyManyRelationField(fieldName);
	}

	public List<DSField> get1ManyRelationFields() {
		List<DSField> list = new ArrayList<DSField>();
    	Iterator<DSField> i = getFields().iterator();
        while(i.hasNext()) {
            DSField field = i.next();
        	if (field.is1ManyRelation()) {
        		list.add(field);
        	}
        }
        return list;
	}

	public List<DSField> getManyManyRelationFields() {
		List<DSField> list = new ArrayList<DSField>();
    	Iterator<DSField> i = getFields().iterator();
        while(i.hasNext()) {
            DSField field = i.next();
        	if (field.isManyManyRelation()) {
        		list.add(field);
        	}
        }
        return list;
	}

	public List<DSField> getRelationFields() {
		List<DSField> all = get1ManyRelationFields();
		// get1ManyRelationFields builds a new list on each call, so appending to it here changes
		// no other list.
		all.addAll(getManyManyRelationFields());
		return all;
	}

	public boolean has1ManyRelationFields() {
		// Each of these checks rebuilds the relation lists by walking all fields.
		return get1ManyRelationFields().size() > 0;
	}

	public boolean hasManyManyRelationFields() {
		return getManyManyRelationFields().size() > 0;
	}

	public boolean hasRelationFields() {
		return getRelationFields().size() > 0;
	}

	public String getRelatedDSName(String fieldName) {
		return getRelatedDSName(getField(fieldName));
	}
	
	public String getRelatedDSName(DSField field) {
		String relatedDSName = null;
    	// Gives null for an unknown field or a field that is not a relation.
    	if (field != null && field.isRelation()) {
    		relatedDSName = field.getRelatedDSName();
    	}
		return relatedDSName;
	}
	
	public String getJoinDSName(String fieldName) {
		return getJoinDSName(getField(fieldName));
	}
	
	public String getJoinDSName(DSField field) {
		String joinDSName = null;
    	// Only many:many relation fields have a join DataSource. Any other field, or an unknown
    	// name, gives null.
    	if (field != null && field.isManyManyRelation()) {
    		joinDSName = field.getJoinDSName();
    	}
		return joinDSName;
	}

	public boolean isSQLDataSource() {
		return false;
	}
}
