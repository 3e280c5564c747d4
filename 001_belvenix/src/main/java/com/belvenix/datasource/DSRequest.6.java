package com.belvenix.datasource;
import com.belvenix.js.JSONFilter;
import com.belvenix.log.Logger;
import com.belvenix.mail.TemplatedMailMessage;
import com.belvenix.rpc.BaseRequest;
import com.belvenix.rpc.DataExport;
import com.belvenix.util.AtomicFileOutputStream;
import com.belvenix.util.DataTools;
import com.belvenix.velocity.IOWrapper;
import com.belvenix.velocity.Velocity;

import jakarta.mail.Message;

import java.io.BufferedOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.regex.Pattern;
import org.joda.time.DateTime;

public class DSRequest extends BaseRequest<DSRequest, DSResponse> implements Committable, Callable<DSResponse> {
    
    private static Logger log = new Logger(DSRequest.class.getName());

    private boolean beenThroughMailProcessing = false;

    private List outputs = null;

    private boolean addInexpensiveFields = false;
    private List consolidatedOutputs;

    public void executePostUpdateDataSourceOperations(DSResponse dsResponse) throws Exception {

        // Runs only for responses carrying the "_cameThruDsExecute" marker, which
        // executePostTransformOperations clears.
        if (!Boolean.TRUE.equals(dsResponse.getParameter("_cameThruDsExecute"))) return;

        // Only add, remove and update operations trigger the DataSource's post-update operations.
        if (DataSource.isAdd(this.getOperationType()) ||
            DataSource.isRemove(this.getOperationType()) ||
            DataSource.isUpdate(this.getOperationType()))
                this.getDataSource().executePostUpdateDataSourceOperations(this, dsResponse);     
    }

    public void executePostCacheSyncTransformations(DSResponse dsResponse) throws Exception {

        if (DataSource.isFetch(this.getOperationType())) {
            this.fetchRelatedValues(dsResponse);

            DataSource _ds = this.getDataSource();
            if (_ds!=null
                && DataSource.isFetch(this.getOperationType()) && 
                _ds.shouldApplyManualAggregation()) {
                    Map _wCrit = this.getWorkingCriteriaMap();
                    
                    // Both criteria must be stored before aggregation runs, because the second
                    // filter pass below reads "_postAggregationCriteria" back from the request
                    // attributes.
                    setAttribute("_postAggregationCriteria", getPostAggregationCriteria(_wCrit));
                    setAttribute("_preAggregationCriteria", getPreAggregationCriteria(_wCrit));
            }

            // Order matters: filter on the plain criteria, group and aggregate, filter the
            // aggregated rows on the post-aggregation criteria, and sort last so the sort sees the
            // final rows.
            this.applyManualFilter(dsResponse, null);
            if (this.applyManualGroupByAndAggregation(dsResponse))
                this.applyManualFilter(dsResponse, this.getAttribute("_postAggregationCriteria"));

            this.applyManualSort(dsResponse);
        }

        List outputColumns = null;

        // look up the operation binding, if we have a DataSource
        Map operationBinding = null;
        DataSource ds = this.getDataSource();
        if (ds != null) {
            operationBinding = ds.getOperationBinding(this.getOperationType(), this.getOperationId());
        }

        // if there's a operation binding and it has an outputs directive
        if (operationBinding!=null && operationBinding.get("outputs")!=null) {
            String outputString = (String)operationBinding.get("outputs");
            // The list is split on commas and trimmed, so "a, b ,c" gives [a, b, c].
            String[] outputArray = outputString.split(",");

            // set up the output columns
            outputColumns = new ArrayList();
            for (int i=0; i<outputArray.length; i++){
                outputColumns.add(outputArray[i].trim());
            }
        }

        // we don't apply any of this if we're in loadSchema
        if("loadSchema".equals(this.getOperationType()))
            return;

        List<String> clientOutputs  = null;
        // With addInexpensiveFields set, the list consolidated by an earlier call is reused in
        // place of the client's outputs.
        if (addInexpensiveFields && consolidatedOutputs != null) {
            clientOutputs = consolidatedOutputs;
        } else {
            clientOutputs = this.outputs() ;
        }
        
        // the client gave outputs; reconcile them with any server outputs
        if (clientOutputs != null) {
        	
        	boolean unionMode;
            if (outputColumns != null) {
                // are all the client outputs also in the server outputs?
                if (outputColumns.containsAll(this.outputs())){
                    outputColumns = this.outputs();
                } else {
                	// intersect
                	List<String> resultList = new ArrayList<String>();
                	Boolean tempbool = true;
                	for (String item : clientOutputs) {
                		if (outputColumns.contains(item))
                			resultList.add(item);
                	}
                	// The intersection keeps client order. With server outputs "a,b", client [b,c]
                	// gives [b]; client [c] gives nothing, so [a,b] is kept.
                	if (resultList.size()>0)
                		outputColumns = resultList;
                	else
                		log.warn("The dsRequest contains a client-specified 'outputs', but this does not contain any fields that are also present in the server-specified 'outputs' for this operationBinding (" + this.getOperationId() + "). Ignoring the client-specified value");
                }
            } else {
                // need to build the server side outputs from the client specified

                // get the field names form the DS
                List fieldNames = ds._getFieldNames();

                // go through the names in 'outputs' and figure out if they are valid
                outputColumns = new ArrayList<String>();
                // In unionMode every client name is accepted, even if it is not a field of this
                // DataSource.
                unionMode = Boolean.TRUE.equals(this.getAttribute("unionMode"));
                for (Iterator i = clientOutputs.iterator(); i.hasNext() ;) {

                    String outputName = (String) i.next();

                    // names that aren't fields of this DataSource (unless we're in unionMode)
                    if (!unionMode && !fieldNames.contains(outputName)) {
                        // see if it's a dynamicInclude
                        if (IncludeFromDefinition.isDynamicInclusion(outputName)) {
                            // A dynamic inclusion is recorded under the field name it resolves to,
                            // not under the raw client string.
                            IncludeFromDefinition work = new IncludeFromDefinition(outputName, this);
                            outputColumns.add(work.getThisFieldName());
                        } else {
                            if (this.getAdditionalOutputsField(outputName) != null) {
                                outputColumns.add(outputName);
                            } else {
                                log.warn("The dsRequest contains a client-specified 'outputs' which contains a reference to a field '" + outputName + "' that is not on this DataSource and is not a dynamic reference to a field on another DataSource. Ignoring it.");
                            }
                        }
                    } else {
                        outputColumns.add(outputName);
                    }
                }
            }

            // Stored so that later calls with addInexpensiveFields set can reuse it.
            consolidatedOutputs = outputColumns;
        }

        List dataList = dsResponse.getDataList();

        // retain an unfiltered dataList
        List unfilteredDataList = null;
        // The copy is a new list holding the same record objects, so later steps that drop or
        // replace entries leave it intact, but the hash field removal below also changes the
        // records it holds.
        if (dataList != null)
            unfilteredDataList = new ArrayList(dataList);

        DeclarativeSecurity.applyCreatorOverridesToResultSet(dataList, this);

        applyVisibleWhenFiltering(dataList);

        // remove hash fields that aren't in the outputs
	    if (ds != null && dataList != null) {
	    	// Names are collected first and removed afterwards. Hash fields stay when getOutputs()
	    	// is null, and entries that are not Maps are skipped.
	    	List<String> fieldsToRemove = new ArrayList<String>();
            for (DSField field : ds.getFields()) {
                // if this is a hash field remove it at this point if it isn't in the outputs
               if (field.getStoreWithHash() != null) {
                   List outputs = getOutputs();
                   if (outputs != null && !outputs.contains(field.getName()))
                   		fieldsToRemove.add(field.getName());
               }
            }
            for (String fieldName : fieldsToRemove) {	
                for (Object obj: dataList) {
	                if (!(obj instanceof Map)) continue;
	                Map record = (Map) obj;
	            	record.remove(fieldName);
	            }
	        }     
	    }

        // transform the response
        Map transformContext = new HashMap();
        transformContext.put("responseObjectsUnfiltered", unfilteredDataList);
        ds.applyEarlyResponseTransformations(this, dsResponse, transformContext);

        // transformResponse may already have been applied to this request
        if (!Boolean.TRUE.equals(getAttribute("transformResponseApplied"))) {
            ds.transformResponse(dsResponse.getDataList(), this, dsResponse);
            setAttribute("transformResponseApplied", true);
        }
        ds.applyTransformResponseScript(this, dsResponse, transformContext);

        ds.applyFieldValueScripts(this, dsResponse);

    }

    /**
     * Applies the operation binding's export settings to the response, runs any direct
     * export and sends any mail defined on the operation binding.
     * @param dsResponse response produced by the {@code DataSource}
     * @throws Exception problem occurred
     */
    public void executePostTransformOperations(DSResponse dsResponse) throws Exception {

        // Clearing this marker makes any later executePostUpdateDataSourceOperations call on this
        // response return at once, so post-update operations run at most once per response.
        dsResponse.setParameter("_cameThruDsExecute", null);

        Map operationBinding = null;
        DataSource ds = this.getDataSource();
        if (ds != null)
            operationBinding = ds.getOperationBinding(this.getOperationType(), this.getOperationId());
        // if we got an operationBinding, see if it has any export properties
        if (operationBinding!=null) {
            // Only keys present in the binding override the response; each value is cast, so a
            // value of another type throws ClassCastException.
            if (operationBinding.containsKey("exportResults")) {
                Boolean exportResults = (Boolean) operationBinding.get("exportResults");
                dsResponse.setExportResults(exportResults);
            }
            if (operationBinding.containsKey("exportFilename")) {
                dsResponse.setExportFilename((String) operationBinding.get("exportFilename"));
            }
            if (operationBinding.containsKey("exportAs")) {
                dsResponse.setExportAs((String) operationBinding.get("exportAs"));
            }
            if (operationBinding.containsKey("exportDelimiter")) {
                dsResponse.setExportDelimiter((String) operationBinding.get("exportDelimiter"));
            }
            if (operationBinding.containsKey("exportTitleSeparatorChar")) {
                dsResponse.setExportTitleSeparatorChar((String) operationBinding.get("exportTitleSeparatorChar"));
            }
            if (operationBinding.containsKey("lineBreakStyle")) {
                dsResponse.setLineBreakStyle((String) operationBinding.get("lineBreakStyle"));
            }
            if (operationBinding.containsKey("exportDisplay")) {
                dsResponse.setExportDisplay((String) operationBinding.get("exportDisplay"));
            }
            if (operationBinding.containsKey("exportHeader")) {
                dsResponse.setExportHeader((String) operationBinding.get("exportHeader"));
            }
            if (operationBinding.containsKey("exportHeaderless")) {
                dsResponse.setExportHeaderless(DataTools.asBoolean(operationBinding.get("exportHeaderless"), false));
            }
            if (operationBinding.containsKey("exportFooter")) {
                dsResponse.setExportFooter((String) operationBinding.get("exportFooter"));
            }
            if (operationBinding.containsKey("exportFields")) {
                Map map = (Map) operationBinding.get("exportFields");
                // Only the value under the map's first key is used, and only if it is a List; the
                // map must not be empty.
                Object value = map.get(map.keySet().toArray()[0]);
                if (value != null && value instanceof List)
                    dsResponse.setExportFields((List) value);
            }
            if (operationBinding.containsKey("exportDatesAsFormattedString")) {
                Boolean exportDatesAsFormattedString = (Boolean) operationBinding.get("exportDatesAsFormattedString");
                dsResponse.setExportDatesAsFormattedString(exportDatesAsFormattedString);
            }
            if (operationBinding.containsKey("exportNumbersAsFormattedString")) {
                Boolean exportNumbersAsFormattedString = (Boolean) operationBinding.get("exportNumbersAsFormattedString");
                dsResponse.setExportNumbersAsFormattedString(exportNumbersAsFormattedString);
            }
        }

        // Export directly when there is no RPCManager and we're writing to the filesystem, when an
        // export stream or export object was given, or when exportAs is "objects"
        if ((this.getRPCManager() == null && this.shouldExportToFilesystem()) || this.getExportTo() != null || this.getExportObjectCalled() || "objects".equals(this.getExportAs())) {
            this.copyExportSettingsToResponse(dsResponse);

            List data = new ArrayList();
            Iterator iterator = null;
            Object initData = dsResponse.getData();
            // Data is normalized for export: a List is used as is, an array is copied, an Iterator
            // is streamed, and anything else, null included, becomes a one-element list.
            if (initData instanceof List) {
                data = (List)initData;
            } else if (initData instanceof Object[]) {
                Object[] arr = (Object[])initData;
                for (int i=0; i<arr.length; i++)
                    data.add(arr[i]);
            } else if (initData instanceof Iterator) {
                iterator = (Iterator) initData;
            } else {
                data.add(initData);
            }

            Map fieldMap = this.getExportFieldTitles();
            // When the caller supplied titles, fieldMap is left untouched; otherwise it is filled
            // with the titles computed below.
            boolean receivedTitleMap = true;
            if (fieldMap == null) {
                fieldMap = new HashMap();
                receivedTitleMap = false;
            }

            ds = (dsResponse.getDataSource() != null ? dsResponse.getDataSource() : this.getDataSource()); 

            List<String> fieldNames = dsResponse.getExportFields();

            Map<String, String> otherFields;
            List<String> finalFields;
            {
                finalFields = (List<String>) dsResponse.getParameter("exportFields");
                if (finalFields == null)
                    finalFields = new ArrayList<String>();

                // Export fields are built here only if none were passed in the "exportFields"
                // parameter; a passed list is used as given.
                boolean createExportFields = finalFields.isEmpty();
                if (fieldNames == null || fieldNames.isEmpty())
                    fieldNames = ds._getFieldNames();

                // canExport:false fields are dropped only when the request has no values; with
                // values present, every field name is kept and titles become attribute names.
                if (this.getValues(false) == null || this.getValues(false).size() == 0) {
                    List<String> filtered = new ArrayList<String>();
                    for (String fn : fieldNames) {
                        DSField f = ds.getField(fn);
                        if (f != null && f.get("canExport") != null && !f.getBoolean("canExport"))
                            continue;
                        filtered.add(fn);
                    }

                    fieldNames = filtered;
                }

                String exportAs = dsResponse.getExportAs();
                if (exportAs != null) {
                    exportAs = exportAs.toLowerCase();
                    }

                String lineBreakStyle = dsResponse.getLineBreakStyle();
                    if (lineBreakStyle != null) {
                    lineBreakStyle = lineBreakStyle.toLowerCase();
                }

                String separatorChar = dsResponse.getExportTitleSeparatorChar();

                otherFields = (Map<String, String>) dsResponse.getParameter("exportOtherFields");
                if (otherFields == null)
                    otherFields = new HashMap<String, String>();

                // Titles are computed only when there are neither header spans nor caller-supplied
                // other fields.
                boolean createOtherFields = dsResponse.getParameter("exportHeaderSpans") == null 
                    && otherFields.isEmpty();

                for (int i=0; i<fieldNames.size(); i++){
                    String fieldName = (String) fieldNames.get(i);
                    if (createOtherFields && !otherFields.containsKey(fieldName)) {
                        String fieldTitle = fieldName;
                        Map exportFieldTitles = this.getExportFieldTitles();
                        DSField field = ds.getField(fieldName);
                        // Title precedence: an explicit export title from the request, then a
                        // non-hidden field's exportTitle, then its title; otherwise the field name
                        // stays.
                        if (exportFieldTitles != null && exportFieldTitles.containsKey(fieldName))
                            fieldTitle = (String) exportFieldTitles.get(fieldName);
                        else if (field != null && !field.getBoolean("hidden"))
                            fieldTitle = field.getProperty("exportTitle") != null ? field.getProperty("exportTitle") : field.getTitle();

                        if ("xml".equals(exportAs)) {
                            if (separatorChar == null)
                                separatorChar = "";
                            if (fieldTitle == null)
                                fieldTitle = fieldName;
                            // For XML, "$&<>()" and spaces become the separator. With no
                            // separator, "Unit Price ($)" gives "UnitPrice"; with "_" it gives
                            // "Unit_Price____".
                            fieldTitle = fieldTitle.replaceAll("[$&<>() ]", separatorChar);
                        }
                        if (!receivedTitleMap)
                            fieldMap.put(fieldName, fieldTitle);
                        // Keyed by the DataSource field's name when the field exists, otherwise by
                        // the requested name.
                        otherFields.put(field != null ? field.getName() : fieldName, fieldTitle);
                    }
                    if (createExportFields && !finalFields.contains(fieldName)) {
                        finalFields.add(fieldName);
                    }
                }
                
                // A LinkedHashMap keeps the settings in insertion order.
                Map settings = new LinkedHashMap();
                settings.put("exportAs", exportAs);
                settings.put("lineBreakStyle", lineBreakStyle);
                settings.put("exportDelimiter", dsResponse.getExportDelimiter());
                settings.put("dataSource", ds);
                settings.put("exportFields", finalFields);
                settings.put("exportHeader", dsResponse.getExportHeader());
                settings.put("exportHeaderless", dsResponse.getExportHeaderless());
                settings.put("exportFooter", dsResponse.getExportFooter());
                settings.put("exportOtherFields", otherFields);
                settings.put("exportDatesAsFormattedString", dsResponse.getExportDatesAsFormattedString());
                settings.put("exportNumbersAsFormattedString", dsResponse.getExportNumbersAsFormattedString());
                settings.put("formulaFields", dsResponse.getParameter("formulaFields"));
                settings.put("formulaRemap", dsResponse.getParameter("formulaRemap"));
                settings.put("exportDefaultBGColor", dsResponse.getParameter("exportDefaultBGColor"));
                settings.put("exportAlternateRowBGColor", dsResponse.getParameter("exportAlternateRowBGColor"));
                settings.put("exportRowBGColors", dsResponse.getParameter("exportRowBGColors"));
                settings.put("exportColumnBGColors", dsResponse.getParameter("exportColumnBGColors"));
                settings.put("exportRawValues", dsResponse.getParameter("exportRawValues"));
                settings.put("exportCurrencySymbol", dsResponse.getParameter("exportCurrencySymbol"));
                settings.put("exportHeaderHeight", dsResponse.getParameter("exportHeaderHeight"));
                settings.put("exportHeaderSpans", dsResponse.getParameter("exportHeaderSpans"));
                settings.put("exportFieldPixelWidths", dsResponse.getParameter("exportFieldPixelWidths"));
                settings.put("exportWidthScale", dsResponse.getParameter("exportWidthScale"));
                settings.put("exportWrapHeaderTitles", dsResponse.getParameter("exportWrapHeaderTitles"));
                settings.put("exportAlignments", dsResponse.getParameter("exportAlignments"));
                settings.put("exportStreaming", dsResponse.getParameter("exportStreaming"));
                settings.put("exportPropertyIdentifier", dsResponse.getParameter("exportPropertyIdentifier"));
                settings.put("exportTZ", dsResponse.getParameter("exportTZ"));
                settings.put("exportValueFields", DataTools.asBooleanObject(dsResponse.getParameter("exportValueFields")));
                if (this.getValues(false) != null && this.getValues(false).size() != 0) {
                    settings.put("useTitlesAsAttributeNames", true);
                } else {
                    settings.put("useTitlesAsAttributeNames", false);
                }
                

                DataExport de = DataExport.getDataExport(settings, this);
                
                OutputStream os = null;
                String qname = null;
                if (shouldExportToFilesystem()) {
                    if (dsResponse.getExportTo() != null) {
                        os = dsResponse.getExportTo();
                    } else {
                        // Filesystem export needs export.allow.filesystem set to true; without it
                        // the response is switched off filesystem export and os stays null.
                        if (!config.getBoolean("export.allow.filesystem", false)) {
                            log.warn("Cannot export to filesystem because the system is not configured to allow it. Add 'export.allow.filesystem: true' to your server.properties file to correct this");
                            dsResponse.setExportToFilesystem(false);
                        } else {
                            qname = config.getPath("export.location");

                            if (qname == null) qname = "";
                            // A slash is added only between non-empty parts lacking one, so
                            // "/data", "reports" and "out.csv" give "/data/reports/out.csv".
                            if (!qname.endsWith("/") && qname.length() > 0) qname += "/";
                            qname += dsResponse.getExportPath();
                            if (!qname.endsWith("/") && qname.length() > 0) qname += "/";
                            qname += dsResponse.getExportFilename();
                            os = new BufferedOutputStream(new AtomicFileOutputStream(qname));
                            log.info("Trying to export to file " + qname);
                        }
                    }
                }

                if (iterator == null) {
                    iterator = data.iterator();
                }
                de.exportResultSet(iterator, fieldMap, os, dsResponse);

                // This also closes a stream that came from the response's getExportTo.
                if(os != null) {
                    os.close();
                }
            }
       }

       // Load mail settings from the operationBinding as well
       if (operationBinding != null && operationBinding.get("mail") != null && !this.beenThroughMailProcessing) {
           // don't double process mail
           this.beenThroughMailProcessing = true;

           List mailDefs;
           // A single mail definition is wrapped so one or many are handled alike.
           if (!(operationBinding.get("mail") instanceof List)) {
                mailDefs = new ArrayList();
                mailDefs.add(operationBinding.get("mail"));
           } else {
               mailDefs = (List) operationBinding.get("mail");
           }

           for (Iterator i = mailDefs.iterator() ; i.hasNext() ; ) {
               Map mail = (Map) i.next();

               // get the data to make individual email on
               Object baseData;
               baseData = dsResponse.getData();

               // allow developer override of the data to use for the multiplicity.
               String msgData = (String) mail.get("messageData");
               // messageData is evaluated as a Velocity expression, and its result replaces the
               // response data as the source of records.
               if(msgData != null) {
                   // we've got an override
                   baseData = Velocity.evaluate(msgData, Velocity.getStandardContextMap(this));
               }

               // use a flag set in the configuration to know whether we're looking to send one email for the whole result set
               List data = null;
               if (mail.get("multiple") != null) {
                 Boolean multiple = (Boolean) mail.get("multiple");
                 // multiple=false sends one message built from the first record only.
                 if (!multiple) {
                    data = new ArrayList();
                    if (baseData instanceof List) {
                      data.add(((List)baseData).get(0));
                    } else {
                      data.add(baseData);
                    }
                 }
               }

               // create the data to use for the multiplicity
               if (data == null) {
                   // When multiple is absent or true, one message is sent per record; null data
                   // sends none.
                   if (baseData instanceof List) {
                       data = (List) baseData;
                   } else {
                       data = new ArrayList();

                       // allow the base data to be null
                       if(baseData != null) {
                           data.add(baseData);
                       }
                   }
               }

               // extract the message template, whichever is specified
               String messageTemplate = (String) mail.get("messageTemplate");
               String templateFile = (String) mail.get("templateFile");

               // Neither template given: this definition is skipped. Both given: both are passed
               // on to the message below.
               if (templateFile == null && messageTemplate == null) {
                 log.warn("DataSource "+this.getDataSourceName()+", operation "+operationBinding.get("operationId")+": A <mail> defiition is given, but it does not provide a templateFile property or a <messageTemplate> element. One of these is required - it will form the body of the email.");
                 continue;
               } else if (templateFile != null && messageTemplate != null) {
                   log.warn("DataSource "+this.getDataSourceName()+", operation "+operationBinding.get("operationId")+": The <mail> defiition for this operation provides both a templateFile property and a <messageTemplate> element. Only one of these is allowed - ignoring the templateFile property.");
               }

               // handle multiplicity
               for (Iterator j = data.iterator() ; j.hasNext() ; ) {
                   // create the full set of values
                   Map item;
                   Object nextItem = j.next();
                   if (nextItem instanceof Map) {
                       // The record is copied, so merging it into the context leaves the response
                       // data unchanged.
                       item = new HashMap((Map)nextItem);
                   } else {
                       if (!(nextItem instanceof JSONFilter)) {
                           log.warn("Encountered non-Map object ["+nextItem+"] while processing email definitions");
                           continue;
                       }
                       // JSONFilter entries are unwrapped; only Map contents yield a message.
                       nextItem = ((JSONFilter)nextItem).getObj();
                       if (!(nextItem instanceof Map)) {
                           log.warn("Encountered non-Map object ["+nextItem+"] while processing email definitions");
                           continue;
                       }
                       item = new HashMap((Map)nextItem);
                   }

                   // construct the basic message
                   TemplatedMailMessage msg;
                   msg = new TemplatedMailMessage(this);

                   // add any mail settings given
                   if (mail.get("from") != null) {
                       msg.setFrom((String) mail.get("from"));
                   }
                   if (mail.get("replyTo") != null) {
                       msg.setReplyTo((String) mail.get("replyTo"));
                   }
                   if (mail.get("to") != null) {
                       msg.addRecipients((String) mail.get("to"), Message.RecipientType.TO);
                   }
                   if (mail.get("cc") != null) {
                       msg.addRecipients((String) mail.get("cc"), Message.RecipientType.CC);
                   }
                   if (mail.get("bcc") != null) {
                       msg.addRecipients((String) mail.get("bcc"), Message.RecipientType.BCC);
                   }
                   if (mail.get("subject") != null) {
                       msg.setSubject((String) mail.get("subject"));
                   }
                   if (mail.get("contentType") != null) {
                       msg.setContentType((String) mail.get("contentType"));
                   }
                   if (mail.get("encoding") != null) {
                       msg.setEncoding((String) mail.get("encoding"));
                   }
                   if (mail.get("host") != null) {
                       msg.setHost((String) mail.get("host"));
                   }
                   if (mail.get("port") != null) {
                       msg.setPort((String) mail.get("port"));
                   }
                   if (mail.get("auth") != null) {
                       msg.setAuth((String) mail.get("auth"));
                   }
                   if (mail.get("user") != null) {
                       msg.setUser((String) mail.get("user"));
                   }
                   if (mail.get("password") != null) {
                       msg.setPassword((String) mail.get("password"));
                   }

                   // pass any other non-empty mail properties through to the message
                   for (Object key : mail.keySet()) {
                       // Keys not handled above go through as message properties if non-blank;
                       // each value is cast to String, so other types throw.
                       if (!knownMailProps.contains(key)) {
                           Object value = mail.get(key);
                           if (value != null && !"".equals(((String) value).trim())) {
                             msg.setProperty((String) key, (String) value);
                           }
                       }
                   }

                   // The record's values are merged into the standard Velocity context used to
                   // render the template.
                   Map contextMap = DataTools.mapMerge(Velocity.getStandardContextMap(this), item);
                   msg.setContextMap(contextMap);

                   msg.setMessageTemplate(messageTemplate);
                   msg.setTemplateFile(templateFile);

                   // install the value wrappers into the context
                   IOWrapper.installWrappersToContext(contextMap, (Map)nextItem);

                   msg.buildMessage(new HashMap(), (String)null);

                   // A failed send is only logged, so the remaining records and definitions still
                   // get their messages.
                   try {
                       msg.send();
                   } catch (Exception e) {
                     log.warn(e);
                   }
               }
           }
       }
    }

    /**
     * Must list every key handled explicitly above, or that key would also be passed through as a
     * raw property.
     */
    private static List<String> knownMailProps;

    static {
        knownMailProps = new ArrayList<String>() {{
        	add("messageData");
        	add("multiple");
        	add("messageTemplate");
        	add("templateFile");
            add("from");
            add("replyTo");
            add("to");
            add("cc");
            add("bcc");
            add("subject");
            add("contentType");
            add("encoding");
            add("host");
            add("port");
            add("auth");
            add("user");
            add("password");
        }};
    }

    DateTime currentDateTime;

    /**
     * Returns the request's current date/time as a {@code Date}.
     */
    public synchronized Date getCurrentDate() {
        return this.getCurrentDateTime().toDate();
    }

    /**
     * Returns the request's current date/time in UTC as a {@code Date}.
     */
    public synchronized Date getCurrentDateUTC() {
        return this.getCurrentDateTimeUTC().toDate();
    }

    private static String responseDataRegex;
    private static Pattern responseDataPattern;
    private static String responsesRegex;
    private static Pattern responsesPattern;

}
