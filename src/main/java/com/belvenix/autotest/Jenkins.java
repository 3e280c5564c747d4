/*
 * Wraps a Jenkins server's HTTP API using credentials taken from configuration or from constructor
 * arguments. triggerBuild posts to a job's build endpoint after addCrumbHeader fetches a CSRF
 * crumb to send as a header, and it wraps the queue location from the response in a JenkinsBuild.
 * jsonGet fetches the JSON API of any Jenkins URL and converts it into a DataTypeMap, which
 * JenkinsBuild uses to poll queue and build status.
 */
package com.belvenix.autotest;

import com.belvenix.base.Base;
import com.belvenix.collections.DataTypeMap;
import com.belvenix.js.JSTranslater;
import com.belvenix.log.Logger;
import com.belvenix.util.DataTools;
import com.belvenix.util.HttpUtil;
import com.belvenix.util.SimpleHttpResponse;

import java.net.MalformedURLException;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.HeaderIterator;

public class Jenkins extends Base {

    private static Logger log = new Logger(Jenkins.class.getName());

    /**
     * These field initializers read jenkins.* keys from the inherited config before either
     * constructor body runs; the three-argument constructor then overwrites them.
     */
    public String baseURL = config.getString("jenkins.baseURL");
    public String username = config.getString("jenkins.username");
    public String password = config.getString("jenkins.password");

    public Jenkins() throws MalformedURLException {
        setBaseURL(baseURL);
    }

    public Jenkins(String baseURL, String username, String password) throws MalformedURLException {
        setBaseURL(baseURL);
        this.username = username;
        this.password = password;
    }

    public void setBaseURL(String baseURL) throws MalformedURLException {
        this.baseURL = baseURL;
    }

    public JenkinsBuild triggerBuild(String buildName) throws Exception {
        return triggerBuild(buildName, null, null);
    }

    public JenkinsBuild triggerBuild(String buildName, Map params) throws Exception {
        return triggerBuild(buildName, params, null);
    }

    /**
     * A non-null params map selects /buildWithParameters, while null selects /build and
     * substitutes an empty map so the post always carries params. For example, base B and job x
     * post to B/job/x/build. The method returns null if the post fails, and the queue URL stays
     * null when the response has no Location header.
     */
    public JenkinsBuild triggerBuild(String buildName, Map params, Map options) throws Exception {

        String	jobURL = baseURL+"/job/"+buildName;
        if (params != null) {
            jobURL += "/buildWithParameters";
        } else {
            params = new DataTypeMap();
            jobURL += "/build";
        }

        SimpleHttpResponse httpResponse = httpPostWithCrumb(jobURL, params);
        if (!httpResponse.isSuccess()) {
            log.error("Failed to trigger build " + buildName + " - at endpoint " + jobURL + " server said:" + httpResponse.getBodyAsString());
            return null;
        }
        String queueURL = null;
        // Only the first Location header is used; it names the queue item that JenkinsBuild later
        // polls.
        HeaderIterator hi = httpResponse.headerIterator("Location");
        if (hi.hasNext()) {
            Header h = (Header) hi.next();
            queueURL = h.getValue();
        }
        return new JenkinsBuild(this, buildName, queueURL);
    }

    public DataTypeMap jsonGet(String url) throws Exception {
        // The suffix is appended only when missing, so a queue or build URL can be passed exactly
        // as Jenkins returned it.
        if (!url.contains("/api/json")) {
            url = url+"/api/json";
        }

        // cast responseBody to Map to DataTypeMap
        String responseBody = HttpUtil.httpGet(url, DataTools.buildMap(new Object[]{
            "username", username,
            "password", password
        })).getBodyAsString();
        // A missing body or a parse result of null both yield null; a body that is not a JSON
        // object would fail the Map cast.
        if (responseBody == null) return null;
        Map m = (Map)JSTranslater.instance().fromJS(responseBody);
        if (m == null) return null;
        return new DataTypeMap(m);
    }

    /**
     * A fresh crumb is requested on every post, which costs one extra GET per trigger.
     */
    protected SimpleHttpResponse httpPostWithCrumb(String url, Map params) throws Exception {
        return HttpUtil.httpPost(url, DataTools.buildMap(new Object[]{
                "params",   params,
                "headers",  addCrumbHeader(null),
                "username", username,
                "password", password
        }));
    }

    protected Map addCrumbHeader(Map headers) throws Exception {
        if (headers == null) headers = new DataTypeMap();
        // The xpath asks the crumb issuer to return the field name and the crumb joined by a
        // colon, so a single GET yields a ready header pair.
        String crumbURL = baseURL+"/crumbIssuer/api/xml?xpath=concat(//crumbRequestField,%22:%22,//crumb)";
        String crumbHeader = HttpUtil.httpGet(crumbURL, DataTools.buildMap(new Object[]{
            "numRetriesFileNotFound", 12,
            "username", username,
            "password", password
        })).getBodyAsString();
        if (crumbHeader == null) {
            throw new Exception("Couldn't obtain crumb - server returned: " + crumbHeader);
        }
        List<String> s = DataTools.simpleSplit(crumbHeader, ":");
        // Exactly two parts are required; a reply with no colon, or with an extra colon, is
        // rejected instead of producing a malformed header.
        if (s.size() != 2) {
            throw new Exception("Couldn't obtain crumb - server returned: " + crumbHeader);
        }
        String crumbRequestField = s.get(0);
        String crumb = s.get(1);
        headers.put(crumbRequestField, crumb);
        return headers;
    }

}
