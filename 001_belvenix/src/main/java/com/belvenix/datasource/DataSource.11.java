package com.belvenix.datasource;

import com.belvenix.base.Base;
import com.belvenix.collections.DataTypeMap;
import com.belvenix.criteria.AdvancedCriteria;
import com.belvenix.criteria.Evaluator;
import com.belvenix.criteria.Operator;
import com.belvenix.js.IToJSON;
import com.belvenix.log.Logger;
import com.belvenix.rpc.RPCManager;
import com.belvenix.util.DataTools;
import com.belvenix.xml.XML;
import java.io.Serializable;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Base DataSource: holds the config map and field list, lazily creates an Evaluator for criteria
 * matching, and caches RelationInfo by key.
 */
public class DataSource extends Base implements Committable, IType, IToJSON, FreeResourcesHandler, Serializable {

	private static Logger log = new Logger(DataSource.class.getName());

	protected DataTypeMap<String,Object> dsConfig;
	protected List<String> fieldList;
	
	public static boolean useAxisForSQLDS = false;
	Evaluator evaluator;
	
	/** Cached relation info, keyed by name */
	private Map<String, RelationInfo> cachedRelations = new HashMap<String, RelationInfo>();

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


}
