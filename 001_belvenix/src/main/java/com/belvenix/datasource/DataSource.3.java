package com.belvenix.datasource;

import com.belvenix.base.Base;
import com.belvenix.base.Config;
import com.belvenix.collections.DataTypeMap;
import com.belvenix.io.ISCFile;
import com.belvenix.js.IToJSON;
import com.belvenix.log.Logger;
import com.belvenix.store.DataStructCache;
import com.belvenix.util.DataTools;
import com.belvenix.velocity.Velocity;
import com.belvenix.xml.XML;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Defines a dataSource.
 *
 */
public class DataSource extends Base implements Committable, IType, IToJSON,
        FreeResourcesHandler, Serializable {

    static private Logger log = new Logger(DataSource.class.getName());

    protected String dsName, dsConfigFile;

    protected DataTypeMap<String,Object> dsConfig;

    protected List<String> fieldList;

    /**
     * -1 means no config file timestamp is tracked.
     */
    protected long configTimestamp = -1L;

    /**
     * Key to set within the Velocity context as a flag so that we know whether
     * to JSON-escape values for use in a template.
     */
    static String serializeAsJSONAttr = config.getString("velocity.parseAsJSON.attribute.name",
                                                         "__parseAsJSON");

    static Map builtinTypes;

    private static int count = 0, failCount = 0; private static long nanosecs = 0;
    /**
     * These caches are built lazily; null means not yet computed.
     */
    private List<String> fieldNames = null;
    private List<String> directFields = null;
    protected List<String> nonIncludedFields = null;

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

}
