package com.belvenix.tools.dmi;

import com.belvenix.auth.Authentication;
import com.belvenix.datasource.DSRequest;
import com.belvenix.datasource.DSResponse;
import com.belvenix.log.Logger;
import com.belvenix.sql.SQLDataSource;
import com.belvenix.util.DataTools;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import jakarta.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;

/**
 * SQL DataSource for reifyCustomization records. It builds the JS and CSS markup injected at each
 * load timing, and restricts most operations to superusers.
 */
public class ReifyCustomizations extends SQLDataSource {
	protected static Logger log = new Logger(ReifyCustomizations.class);
	public static final String CSS_MIMETYPE = "text/css";

    // Helper enum for getCustomJS() to decide which customization loading styles to include.
    public enum LoadStyleRule{
        // Only customizations loaded as external files
        EXTERNAL_FILES_ONLY, 
        // Only inline and referenced customizations
        SKIP_EXTERNAL_FILES
    };

    public static String getCustomJS(Long orgId, Long devId, String loadTiming, boolean insideScriptTag, HttpServletRequest context) throws Exception {
    	return getCustomJS(orgId, devId, loadTiming, "designTime", true, insideScriptTag, null, context);
    }

    /**
     * Joins runTime output for several load timings with newlines, skipping empty ones. Each call
     * already runs inside a script tag. A loadStyleRule that is not an enum constant name makes
     * valueOf throw.
     */
    public static String getCustomJS(Long orgId, Long devId, List<String> loadTimings, boolean checkUser, String loadStyleRule, HttpServletRequest context) throws Exception {
    	LoadStyleRule rule = loadStyleRule != null ? LoadStyleRule.valueOf(loadStyleRule) : null;
    	StringBuffer buffer = new StringBuffer();

    	boolean content = false;
    	for (String loadTiming : loadTimings) {
	        // All timings share one request-cached result per rule, so orgId, devId and checkUser
	        // take effect only on the first call for that request.
	        String timingJS = getCustomJS(orgId, devId, loadTiming, "runTime", checkUser, true, rule, context);
	        if (StringUtils.isEmpty(timingJS)) continue;
	    	if (content) buffer.append("\n");
	    	buffer.append(timingJS);
	    	content = true;
    	}
    	return buffer.toString();
    }

    // Helper func for getting the criteria details.
    private static Map getCriteria(Long orgId, Long devId, String environment, LoadStyleRule loadStyleRule) {
    	// A null devId still appears in the criteria, so the org-level query matches only records
    	// whose devId is null.
    	Map crit = DataTools.buildMap(new Object[] { "devId", devId });
    	if (orgId != null) crit.put("orgId", orgId);
        if (loadStyleRule != null) {
            switch (loadStyleRule) {
                case EXTERNAL_FILES_ONLY: {
                    crit.put("loadStyle", "externalFile");
                    break;
                }
                case SKIP_EXTERNAL_FILES: {
                    crit.put("loadStyle", Arrays.asList(new String[] { "inline", "reference" }));
                    break;
                }
            }
        }
        // Records for "both" environments, or with no environment set, apply in addition to
        // those of the requested environment
    	if (environment != null && !environment.equals("both")) {
    		// A list value matches any of its members. Records with environment "both" or null
    		// apply together with those of the requested environment.
    		crit.put("environment", Arrays.asList(new String[] { "both", null, environment }));
    	}
    	return crit;
    }

    // load the values from the reifyCustomization DS for the org and user
    private static Map<String, List> getCustomJS(Long orgId, Long devId, String environment, boolean checkUser, LoadStyleRule loadStyleRule) throws Exception {

    	Map<String, List> customizations = new HashMap<String, List>();

    	// First look for global customizations in the user's org
    	if (orgId != null) {
	        DSRequest req = new DSRequest("isc_reifyCustomizations", "fetch");
	        req.setSortBy(Arrays.asList(new String[] { "environment", "id" })); // sort so that the "both" environment files can be overridden by "runTime"
	        Map crit = getCriteria(orgId, null, environment, loadStyleRule);
	        req.setCriteria(crit);
	        List<Map> data = req.execute().getDataList();

	        if (data != null && data.size() > 0) {
	        	for (int i=0; i<data.size(); i++) {
	        		Map work = data.get(i);
	        		String loadTiming = (String) work.get("loadTiming");
	        		List records = customizations.get(loadTiming);
	        		if (records == null) {
	        			records = new ArrayList();
	        			customizations.put(loadTiming, records);
	        		}
	        		records.add(work);
	        	}	        
	        }
    	}

    	// Now check for user specific customizations
    	if (checkUser && devId != null) {
	        DSRequest req = new DSRequest("isc_reifyCustomizations", "fetch");
	        req.setSortBy(Arrays.asList(new String[] { "environment", "id" })); // sort so that the "both" environment files can be overridden by "runTime"
	        Map crit = getCriteria(null, devId, environment, loadStyleRule);
	        req.setCriteria(crit);
	        List<Map> data = req.execute().getDataList();

	        if (data != null && data.size() > 0) {
	        	for (int i=0; i<data.size(); i++) {
	        		Map work = data.get(i);
	        		String loadTiming = (String) work.get("loadTiming");
	        		List records = customizations.get(loadTiming);
	        		if (records == null) {
	        			records = new ArrayList();
	        			customizations.put(loadTiming, records);
	        		}
	        		records.add(work);
	        	}	        
	        }
    	}	        

        return customizations;
    }

    // return the custom js code for the devId.  
    private static String getCustomJS(Long orgId, Long devId, String loadTiming, String environment, boolean checkUser, boolean insideScriptTag, LoadStyleRule loadStyleRule, HttpServletRequest context) throws Exception {

        // The cache key depends only on the rule. orgId, devId, environment and checkUser are not
        // part of it, so a different combination in the same request reuses the first result.
        Map<String, List> customizations = getCachedCustomizations(orgId, devId, environment, checkUser, loadStyleRule, context);
        List timingCustoms = customizations.get(loadTiming);
        if (timingCustoms == null) return "";

        List inlineCustoms = new ArrayList();
        List inlineCSS = new ArrayList();
        List viaURLCustoms = new ArrayList();

        boolean includesJS = false;
        boolean includesCSS = false;

        // sort the customizations by loadStyle
        for (Object o : timingCustoms) {
        	Map customization = (Map) o;
        	List target;
        	// A record without a loadStyle counts as inline, and so does any unknown value.
        	switch ((String) customization.getOrDefault("loadStyle", "inline")) {
	        	case "reference":
	                // at runTime referenced customizations are inlined, otherwise they are loaded by URL
	        		target = "runTime".equals(environment) ? inlineCustoms : viaURLCustoms;
	        		break;
	        	case "externalFile": 
	        		target = viaURLCustoms;
	        		break;
	    		default: 
	    		case "inline":
	    		    // css is special in that it generates <style> rather than <script> tags, and that
	    		    // deferred execution doesn't make sense (whereas it's critical for JS)
	    		    target = CSS_MIMETYPE.equals(customization.get("mimeType")) ? 
	    		        inlineCSS : inlineCustoms;
	    			break;
        	}
        	target.add(customization);
        }

        String script = "";

        if (inlineCSS.size() > 0) {
        	if (deferExecution(loadTiming, environment)) {
        		log.error("Cannot include a CSS reifyCustomization at loadTiming point '" +
        			loadTiming + "' because that implies deferred execution, which makes no sense for CSS text");
        	} else {
	        	// close the script tag that we are in and open a style tag 
	        	if (insideScriptTag) script += "</script>\n";
	            script += "<style>\n";

	            boolean content = false;
	            for (Object o : inlineCSS) {
	        	    Map customization = (Map) o;
	        	    String inline = (String) customization.get("contents");
	        	    if (inline != null) inline = inline.trim();
	        	    if (StringUtils.isEmpty(inline)) continue;

	                // Prefix a linebreak for multiple records
	            	if (content) script += "\n";
	            	script += inline; 
	            	content = true;
				}
	    		script += "\n</style>";

	        	// now open a script tag and leave it open for the following tag
	        	if (insideScriptTag) script += "\n<script>\n";
        	}
        }

        if (inlineCustoms.size() > 0) {

        	// open a script tag if necessary
        	if (!insideScriptTag) script += "<script>\n";

        	// setup the code to be put into the VB container
    		if (deferExecution(loadTiming, environment)) {
    			script += "isc."+loadTiming+"Custom = function() {\n";
    		}

	        // concat together the contents of the inline files (prefixed by a linebreak for multiple records)
        	boolean content = false;
	        for (Object o : inlineCustoms) {
	        	Map customization = (Map)o;
	        	String inlineJS = (String)customization.get("contents");
				if (inlineJS != null) inlineJS = inlineJS.trim();
				if (StringUtils.isEmpty(inlineJS)) continue;

	            // Prefix a linebreak for multiple records
            	if (content) script += "\n";
            	script += inlineJS; 
            	content = true;
			}

			if (deferExecution(loadTiming, environment)) {
				script += "\n}";
			}

			// close the script tag if necessary
			script += insideScriptTag ? "" : "\n</script>";
        }        

        if (viaURLCustoms.size() > 0) {

        	// store the urls
        	List<String> jsURLs = new ArrayList<String>();
        	List<String> cssURLs = new ArrayList<String>();
        	for (Object o : viaURLCustoms) {

	        	Map customization = (Map)o;

	        	// find the url that we should load from
	        	String url = null;
	        	// A loadStyle of "reference" or "externalFile" always lands here. An inline record
	        	// can never reach this switch, so url null means the field was empty.
	        	switch ((String)customization.get("loadStyle")) {
	        		case "reference": {
	        			// pick this up from the rest call
	        			int id = ((Number) customization.get("id")).intValue();
	        			url = getRESTURL(id);
	        			break;
	        		}
	        		case "externalFile": 
	        			// they give us the url
	        			url = (String)customization.get("contents");
	        			break;
	        	}

	        	// Skip rest of loop if didn't get a URL
	        	if (url == null) continue;

	        	// Special case for CSS load style
	        	if (CSS_MIMETYPE.equals(customization.get("mimeType"))) {
	        		cssURLs.add("\"" + url.trim() + "\"");
	        	} else {
	        		jsURLs.add("\"" + url.trim() + "\"");
	        	}
			}

    		// close the open script tag if necessary
    		if (insideScriptTag) script += "</script>\n";

    		if (!deferExecution(loadTiming, environment)) {
                for (String url : cssURLs) {
                    script += "<link href=" + url + " rel=\"stylesheet\">\n";
                }
    			for (String url : jsURLs) {
    				script += "<script src=" + url + "></script>\n";
    			}
    		} else {
    			// Generate not the CSS, but the JS for deferred load
    			if (cssURLs.size() > 0) {
	        		log.error("Cannot include a CSS reifyCustomization at loadTiming point '" +
	        		loadTiming + "' because that implies deferred execution, which makes no sense for CSS text");
    			}
    			String referenceUrlJS = "[" + String.join(",",jsURLs) + "]";
    			script += "<script>\nisc." + loadTiming + "Loading = true;\n" +
    			"isc.Log.logInfo('Ready to call FL.ensureLoaded for " + loadTiming + "');\n" +
    			"isc.FileLoader.ensureLoaded(function() {\n" +
    			"    isc.Log.logInfo('In FL.ensureLoaded callback.  Loading " + loadTiming + "');\n" +
    			"    isc.FileLoader.cacheFiles(" + jsURLs + ", \"isc." + loadTiming + "Loaded()\", \"js\");\n" +
    			"});\n" +
    			"isc." + loadTiming + "Loaded = function() {\n" +
    			"    isc.Log.logInfo('In " + loadTiming + "Loaded');\n" +
    			"    delete isc." + loadTiming + "Loading;\n" +
    			"    if (isc." + loadTiming + "Waiting) {\n" +
    			"        delete isc." + loadTiming + "Waiting;\n" +
    			"        isc.Log.logInfo('Reached wait point, loading " + loadTiming + "');\n" +
    			"        isc.FileLoader.loadFiles(" + jsURLs + ", function() {\n" +
    			"            isc.Log.logInfo('Finished loading " + loadTiming + "');\n" +
                "            isc." + loadTiming + "LoadCompleted = true;\n" +
    			"            VB." + loadTiming + "CustomCallback();\n" +
    			"        }, \"js\");\n" +
    			"    } else {\n" +
    			"        isc.Log.logInfo('Not yet reached trigger point for " + loadTiming + " insertion.  Waiting...')\n" +
    			"    }\n" +
    			"}\n</script>\n";
    		}

   			if (insideScriptTag) script += "<script>\n";
        }

        return script;
    }

    // given a loadTiming and environment, returns true if the code should be treated as a deferred execution
    private static boolean deferExecution(String loadTiming, String environment) {
        // If we're in the live environment, we should always execute immediately
    	if ("runTime".equals(environment)) return false;

    	// only the afterPalette and afterProject load timings are deferred
    	return loadTiming.equals("afterPalette") || loadTiming.equals("afterProject");
    }

    // Return the RESTFul client requested URL for the given resource id
    private static String getRESTURL(int id) {
    	return "isomorphic/RESTHandler?isc_isReifyCustomizationRequest=true&isc_dataFormat=json&operationType=viewFile&_dataSource=isc_reifyCustomizations&download_fieldname=contents&id=" + id;
    }

    // Return the key used to retrieve and store the customizations in the request attributes
    private static String getCacheKey(LoadStyleRule rule) {
    	String key = "_reifyCustomizations_";
    	if (rule != null) key += rule;
    	return key;
    }

    // Cache the customizations on the request to avoid re-fetching them several times.
    // Without a request they are fetched every time.
    private static Map<String, List> getCachedCustomizations(Long orgId, Long devId, String environment, boolean checkUser, LoadStyleRule rule, HttpServletRequest context) throws Exception {

        String cacheKey = getCacheKey(rule);
        // Without a servlet request nothing is cached and every call fetches again.
        Map<String, List> customizations = context != null ? (Map) context.getAttribute(cacheKey) : null;
        if (customizations == null) {
	        customizations = getCustomJS(orgId, devId, environment, checkUser, rule);
            if (context != null) context.setAttribute(cacheKey, customizations);
        }
        return customizations;
    }

    @Override
    public DSResponse execute(DSRequest req) throws Exception {
    	// only superuser is allowed to access these resources, except for viewFile operations
    	// and requests that have no servlet request
    	if (!"viewFile".equals(req.getOperationType()) && req.getHttpServletRequest() != null && !req.isUserInRole("superuser", req.getHttpServletRequest())) return (DSResponse) new DSResponse().setStatus(-3);
    	return super.execute(req);
    }

    @Override
    public DSResponse executeDownload(DSRequest req)  throws Exception {
    	DSResponse resp = super.executeDownload(req);
    	// only a logged-in user matching the record's dev and org may download it
	    Map record = (Map) resp.getData();
        Map user = (Map) Authentication.getUser(req.getRequestContext());
        Integer devId = (Integer) record.get("devId");
        Integer orgId = (Integer) record.get("orgId");
    	// The owner check runs after the record has already been fetched. A null devId or orgId on
    	// the record matches any logged-in user. Comparing Integer record ids with whatever type
    	// the user map holds needs the types to be equal.
    	if (user != null && (devId == null || Objects.equals(user.get("id"), devId)) && (orgId == null || Objects.equals(user.get("orgId"), orgId))) {
		    String contents = (String) record.get(req.getDownloadFieldName());
		    // Null contents throw here. The bytes are encoded as UTF-8 for download.
		    record.put(req.getDownloadFieldName(), contents.getBytes("UTF-8"));
		    resp.setData(record);
		    return resp;
		} else {
			resp = new DSResponse(); // blow away what we have if not allowed
			resp.setStatus(-3);
			return resp;
		}
    }

}
