package com.belvenix.datasource;

import com.belvenix.base.Base;
import com.belvenix.collections.DataTypeMap;
import com.belvenix.criteria.AdvancedCriteria;
import com.belvenix.criteria.CriteriaUtils;
import com.belvenix.criteria.DefaultOperators;
import com.belvenix.criteria.OperatorBase;
import com.belvenix.criteria.criterion.LogicalCriterion;
import com.belvenix.criteria.criterion.SimpleCriterion;
import com.belvenix.js.IToJSON;
import com.belvenix.log.Logger;
import com.belvenix.util.DataTools;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class DataSource extends Base implements Committable, IType, IToJSON, FreeResourcesHandler, Serializable {


	private static Logger log = new Logger(DataSource.class.getName());

	/**
	Configuration information for this DataSource.
	*/
	protected DataTypeMap<String, Object> dsConfig;

	/**
	 * Names of the fields that identify a file in a FileSource DataSource.
	 */
    public static final List<String> FS_PRIMARY_KEYS = Arrays.asList("fileName", "fileType", "fileFormat", "tenantId");


    private List<String> fieldNames = null;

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
}
