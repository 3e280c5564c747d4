package com.belvenix.datasource;

import com.belvenix.base.Config;
import com.belvenix.base.Reflection;
import com.belvenix.collections.DataTypeMap;
import com.belvenix.datasource.cachesync.GenericRefetchStrategy;
import com.belvenix.datasource.cachesync.GenericRequestValuesPlusKeysStrategy;
import com.belvenix.datasource.cachesync.NoOpStrategy;
import com.belvenix.datasource.cachesync.RequestValuesStrategy;
import com.belvenix.datasource.cachesync.ResponseValuesStrategy;
import com.belvenix.js.IToJSON;
import com.belvenix.log.Logger;
import com.belvenix.util.DataTools;
import com.belvenix.velocity.Velocity;
import com.belvenix.xml.XML;
import java.io.Reader;
import java.io.Serializable;
import java.io.StringReader;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * A <code>DataSource</code> holds the configuration of a data source together with the
 * operations that act on it.
 * <p>
 * DataSources can be created from a configuration map or from XML, and can also be supplied
 * at runtime by registered <code>DynamicDSGenerator</code>s.
 */
public class DataSource extends com.belvenix.base.Base
        implements Committable, IType, IToJSON, FreeResourcesHandler, Serializable {

    private static Logger log = new Logger(DataSource.class.getName());

    /**
     * The DataSource configuration properties.
     * <p>
     * This is a <code>DataTypeMap</code> rather than a plain <code>Map</code>, so typed
     * accessors such as <code>getString</code> are available:
     * <pre>
     * String someValue = dsConfig.getString("some-field-name");
     * </pre>
     */
    protected DataTypeMap<String,Object> dsConfig; 

    /**
     * The DataSource ID, taken from the "ID" property of the configuration.
     */
    protected String dsName;

    /**
     * Names of this DataSource's fields.
     */
    protected List<String> fieldList;

    /**
     * Token used for simple config reference replacement; read from the "templateConfigToken"
     * property, defaulting to "$config".
     */
    protected String templateConfigToken;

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

    /**
     * Keys are a String prefix or a Pattern, and the first matching key in insertion order wins.
     * Removal and clearing build a new map under ddsgSyncFlag and then swap the field. Readers
     * take one read of the field and iterate it without locking.
     */
    private static volatile LinkedHashMap<Object, DynamicDSGenerator> dynamicDSGenerators = new LinkedHashMap<Object, DynamicDSGenerator>();

    // stack of all DynamicDSGenerators that are set as default  
    private static volatile Stack<DynamicDSGenerator> defaultDDSGs = new Stack();
    
    /**
     * Serializes writers of the two registries; readers never take this lock.
     */
    private final static Object ddsgSyncFlag = new Object();
    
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
     * Each thread has its own stack, so recursion detection never sees ids from other threads.
     * Pooled threads should call purgeThreadDynamicId so the stack does not outlive the request.
     */
    protected final static ThreadLocal<Stack> gettingDynamicStackContainer = new ThreadLocal<Stack>();

    public static Map creationCount = new HashMap<>();
    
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
     * Set by initializeBuiltinTypes and read through getBuiltinTypes.
     */
    static Map builtinTypes;

    /*
     * Name of the template context attribute that marks a value to be serialized as JSON
     * during template evaluation.
     */
    static String serializeAsJSONAttr = DataSource.config.getString("velocity.parseAsJSON.attribute.name", "__parseAsJSON");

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
     * State of the lazy initialization of builtinTypes.
     */
    private static boolean builtinTypesInitialized = false, 
    builtinTypesInitializing = false;
    private static final Object builtinTypesLock = new Object();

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
}
