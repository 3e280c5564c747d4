package com.belvenix.autotest;

import com.belvenix.autotest.model.TestCaseResults;
import com.belvenix.devenv.DevUtil;
import com.belvenix.log.Logger;
import com.thoughtworks.selenium.Selenium;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Isolate what differentiates between the SmartClient and SmartGWT
 * showcases under test.
 */
public class ShowcaseSpecifier {
    private static Logger log = new Logger(ShowcaseSpecifier.class.getName());

    /**
     * The order of these entries must match ShowcaseSpecifierType, because the constructor and
     * getPrintableShowcaseDescription index these arrays by enum ordinal.
     */
    protected static final String[] camelCaseShowcases = {
        "smartClient", 
        "smartGwtLgpl", 
        "smartGwtEe",
        "smartGwtRunner"
    };
    /**
     * These are the lowercase forms of camelCaseShowcases at the same indices. Showcase names
     * given to this class are matched against them, so "smartGwtEe" must be passed as
     * "smartgwtee".
     */
    protected static final String[] possibleShowcases;
    static {
        int nShowcases = camelCaseShowcases.length;
        possibleShowcases = new String[nShowcases];

        for (int i = 0; i < nShowcases; ++i) {
            possibleShowcases[i] = camelCaseShowcases[i].toLowerCase();
        }
    }

    /**
     * The ordinals line up with possibleShowcases. Adding or reordering a constant without
     * updating both arrays gives the wrong showcase or an ArrayIndexOutOfBoundsException.
     */
    protected enum ShowcaseSpecifierType { 
        ssSmartClient, ssSmartGwtLGPL, ssSmartGwtEE, ssSmartGwtRunner
    }    
    private ShowcaseSpecifierType m_type;

    private SmartGWTSampleIdMap map;
    private String windowAccessor;

    /**
     * A null or unknown showcase name does not fail. It is logged and treated as SmartClient.
     */
    public ShowcaseSpecifier(final String showcase) { 
        for (final ShowcaseSpecifierType t: ShowcaseSpecifierType.values()) {
            if (possibleShowcases[t.ordinal()].equals(showcase)) {
                m_type = t; break;
            }
        }
        if (m_type == null) {
            // unrecognized default to smartclient
            m_type = ShowcaseSpecifierType.ssSmartClient;
            log.warn("Unrecognized showcase " + showcase + " found; using " 
                     + possibleShowcases[0]);

        }

        // Only the two SmartGWT showcase types build an id map. For SmartClient and the runner,
        // map stays null, and any code that dereferences it must check for that type first.
        switch (m_type) {
        // default for smartclient
        case ssSmartClient:
        case ssSmartGwtRunner: windowAccessor = "window"; break;
        case ssSmartGwtEE:
        case ssSmartGwtLGPL:     
            // The SmartGWT showcases run their isc objects inside the second frame, so every
            // script path built from windowAccessor goes through it.
            windowAccessor = "window.frames[1].$wnd";
            map = new SmartGWTSampleIdMap(m_type); 
            break;
        }
    }

    public boolean isSmartClient() { 
        return m_type == ShowcaseSpecifierType.ssSmartClient;     
    }
    public boolean isSmartGWTEE() { 
        return m_type == ShowcaseSpecifierType.ssSmartGwtEE;      
    }
    public boolean isSmartGWTRunner() { 
        return m_type == ShowcaseSpecifierType.ssSmartGwtRunner;      
    }

    /**
     * This returns null for the runner type, which has no example showcase.
     */
    public String getExampleOpenShowcase() {
        switch (m_type) {
        case ssSmartClient: return "smartclient"; 
        case ssSmartGwtEE: 
        case ssSmartGwtLGPL: return "smartgwt"; 
        }
        return null;        
    }

    /**
     * SmartClient ids pass through unchanged except for the two mapped SmartGWT types. For those,
     * an unmapped id yields null.
     */
    public String getShowcaseSpecificId(String smartClientId) {
        switch (m_type) {
            case ssSmartGwtEE:
            case ssSmartGwtLGPL:
                // the returned id must be from the sgwt map
                // but may be null if smartClientId is not mapped
                return map.getSGWTIdFromSmartClientId(smartClientId);
        }

        return smartClientId;
    }

    public String getExampleTreeScLocator() {
        String result = "scLocator=//";
        switch (m_type) {
            case ssSmartClient: {
                result += 
                    "FeatureExplorer[ID='featureExplorer']/exampleTree";
            } break;

            case ssSmartGwtEE:
            case ssSmartGwtLGPL: {
                result += "TreeGrid[ID='isc_SideNavTree_0']";
            } break;
        }

        return result;
    }      

    public String getExampleTreeObject() {
        switch (m_type) {
            case ssSmartClient:
                return windowAccessor + ".featureExplorer_exampleTree";
            case ssSmartGwtEE:
            case ssSmartGwtLGPL:
                return windowAccessor + ".isc_SideNavTree_0";
        }

        return null;
    }

    public String getShowcaseObject() {
        switch (m_type) {
            case ssSmartClient:
                return windowAccessor + ".featureExplorer_exampleViewer";
            case ssSmartGwtEE:
            case ssSmartGwtLGPL:
                return windowAccessor + ".isc_Showcase_1_0";
        }

        return null;
    }

    /**
     * This returns a regex on file names: "/foo.rctest.html" for showcases and "/FooTest.java" for
     * the runner. The [^.]* part keeps the base name free of dots.
     */
    public String getSeleniumScriptFilter() {
        final String rcTestSuffix = "\\.rctest\\.html$";

        switch (m_type) {
            case ssSmartClient:
            case ssSmartGwtEE:
            case ssSmartGwtLGPL: return "/[^.]*" + rcTestSuffix;
            case ssSmartGwtRunner: return "/[^.]*Test\\.java$";

        }

        return null;
    }

    /**
     * These callbacks exist only for the runner. Every other type gets null.
     */
    public String getNextTestCallback() {
        switch (m_type) {
            case ssSmartGwtRunner:
                return windowAccessor + ".isc.runNextTest()";
        }

        return null;
    }

    public String getTestCompleteCallback() {
        switch (m_type) {
            case ssSmartGwtRunner:
                return windowAccessor + ".isc.testComplete()";
        }

        return null;
    }

    /**
     * The row is a visible row index in the example tree, not an example id. A node is skipped if
     * it is marked testDisabled or is a folder.
     */
    public boolean shouldTestExampleTreeNode(final Selenium selenium, 
                                             final int row) {
        String rec = getExampleTreeObject() + ".getRecord(" + row + ")";

        if (Utils.evalAsBoolean(selenium, rec + ".testDisabled")) return false;

        boolean isFolder = Utils.evalAsBoolean(selenium, 
                                getExampleTreeObject() + ".data.isFolder(" + rec + ")");

        switch (m_type) {
            case ssSmartGwtEE:
            case ssSmartGwtLGPL: 
                // only the sgwt files use tree nodes with no factory and no
                // children. these objects are exclusively grouping nodes,
                // so they should not be tested
                isFolder |= Utils.evalAsBoolean(selenium, rec + ".factory == null"); 
        }

        return !isFolder;
    }

    /**
     * Only SmartClient looks the node up by id. The guard "node &&" turns a missing id into a
     * falsy result, so that node is still tested. Other types always return true.
     */
    public boolean shouldTestExampleTreeNode(final Selenium selenium, 
                                             final String id) {
        switch (m_type) {
            case ssSmartClient: {
                String rec = getExampleTreeObject() + ".data.find('id','" + id + "')";
                return !Utils.evalAsBoolean(selenium, "var node = " + rec + "; node && node.testDisabled");
            }
        }
        return true;
    }


    /**
     * A normal example has none of iframe, external or fullScreen set to "true", including fields
     * inherited through a ref node.
     */
    public boolean isExampleTreeNodeANormalExample(final Selenium selenium, 
                                                   final int row) {
        String rec = getExampleTreeObject() + ".getRecord(" + row + ")";
        return !getBooleanFieldFromRecord(selenium, rec, "iframe") &&
               !getBooleanFieldFromRecord(selenium, rec, "external") &&
               !getBooleanFieldFromRecord(selenium, rec, "fullScreen");
    }

    protected String getDefaultShowcaseFile() {
        switch (m_type) {
            case ssSmartClient: return "SmartClient_Explorer.html";
            case ssSmartGwtRunner: return "TestRunnerApp.jsp";
            case ssSmartGwtEE:
            case ssSmartGwtLGPL: return "index.html";
        }
        // An empty string, not null, means there is no default file for this type.
        return "";
    }

    // the file path to the smartclient showcases
    protected String getDefaultShowcaseRoot() {
        switch (m_type) {
            case ssSmartClient: return "/isomorphic/system/reference";
        }
        return "";
    }

    public void clearExampleResultsViewer(Selenium selenium) {
        String destroyCall = getShowcaseObject();

        switch (m_type) {
        case ssSmartClient:   
            destroyCall += ".exampleClearResult()"; 
            break;
        case ssSmartGwtEE:
        case ssSmartGwtLGPL: 
            destroyCall += ".destroySampleResultsManager()";
            break;
        }
        
        // expected failure if no sample is selected
        Utils.getEvalWithTry(selenium, destroyCall);
    }

    public void clearRPCManagerState(final Selenium selenium) {
        selenium.getEval(windowAccessor + ".isc.RPCManager.queueSent = null"); 
    }

    /**
     * A timeout always forces a reload. For the non-runner types, any failed test does too.
     */
    public boolean mustReloadExampleTree(final TestCaseResults tcr) {
        boolean result = tcr.isTimeoutError();


        switch (m_type) {
            case ssSmartClient:
            case ssSmartGwtEE:
            case ssSmartGwtLGPL:
                result |= !tcr.allTestsSuccessful();
        }

        return result;
    }

    /**
     * *Attempt* to extract a field value from an example tree node.  The
     * field of interest is read either from row[i].<field> or from the
     * node whose id is stored in row[i].ref.
     */
    private String getFieldFromRecord(final Selenium selenium, 
                                      final String record, 
                                      final String field) {

        // selenium.getEval returns the string "null" for a missing value. That is why these
        // comparisons check for the literal string and not for Java null.
        String value = selenium.getEval(record + "." + field);
        if (!value.equals("null")) return value;

        String ref = selenium.getEval(record + ".ref");
        if (!ref.equals("null")) {

            String getFieldFromRecordScript = "var node = " + 
                        getExampleTreeObject() + ".data.findById('" + ref + "'); "
                        + "!node ? null : node." + field;

            if (!(value = selenium.getEval(getFieldFromRecordScript)).equals("null"))
                return value;
        }

        // The result is Java null when neither the record nor its ref target has the field.
        return null;
    }

    private boolean getBooleanFieldFromRecord(final Selenium selenium, 
                                              final String record, 
                                              final String field) {
        String valueAsString = getFieldFromRecord(selenium, record, field);
        
        // Only a case-insensitive "true" counts. Missing, "false" or any other value gives false.
        return valueAsString != null ? 
               valueAsString.toLowerCase().equals("true") :
               false;
        
    }

    /**
     * This returns null for rows that should not become tests: refs, ids ending in "-new"/"_new",
     * and rows with no URL. A null id is allowed when a URL exists.
     */
    protected TestSpecifier generateTestSpecifier(final Selenium selenium, 
                                                  final int row) {
        String record = getExampleTreeObject() + ".getRecord(" + row + ")"; 
        String locator = getExampleTreeScLocator() + "/body/row[" + row + "]/col[0]"; 

        String id = null, url = null;

        switch (m_type) {
        case ssSmartClient:
            id =  getFieldFromRecord(selenium, record, "id");

            // skip refs
            if (null != getFieldFromRecord(selenium, record, "ref")) return null;

            url = getFieldFromRecord(selenium, record, "jsURL");
            if (null == url) {
                url = getFieldFromRecord(selenium, record, "xmlURL");
            }
            if (null == url) {
                url = getFieldFromRecord(selenium, record, "url");
            }
            break;
        case ssSmartGwtEE:
        case ssSmartGwtLGPL: {
            if (null != (id =  getFieldFromRecord(selenium, record, "nodeID"))) {

                if (id.endsWith("-new") || id.endsWith("_new")) return null;

                // convert the id from the sgwt space to the smartclient id space
                String smartClientId = map.getSmartClientIdFromSGWTId(id);
                // An SGWT id with no SmartClient equivalent is kept in brackets, e.g. "foo"
                // becomes "[foo]", so it cannot clash with a real SmartClient id.
                id = smartClientId == null ? "[" + id + "]" : smartClientId;
            }

            String className;
            if (null != (className = getFieldFromRecord(selenium, record, "sampleClassName"))) {
                // A class name becomes a path, e.g. "a.b.C" becomes "a/b/C".
                url = className.replaceAll("\\.", "/");
            }
        } break;
        }

        if (url != null) {
            return new TestSpecifier(id, url, locator);
        }

        return null;
    }

    protected 
    Map<String, List<String>> getSeleniumHTMLScripts(final String testRootPath, 
                                                     final String[] seleniumScripts) {
        final TestRunnerLauncher launcher = 
            ((TestRunnerLauncher) TestRunner.getConfiguration());
        final List<String> files = 
            launcher.getTestScripts(seleniumScripts, 
                                    getSeleniumScriptFilter(),
                                    testRootPath);

        // map test scripts by showcase id
        final Map<String, List<String>> testMap = new HashMap<String, List<String>>();

        for (final String path: files) {
            // This strips the directory and then everything from the first '-', '_' or '.' that is
            // followed by at least one character. For example, "dir/grid_sort.rctest.html" becomes
            // "grid".
            String id = path.replaceAll("^.*[/\\\\]", "").replaceAll("[-_.](.)+$", "");

            // When a map exists, scripts are kept only if their id is a mapped SmartClient id.
            // With no map, every non-empty id is kept.
            if (id.length() > 0 && (null == map || map.isSmartClientIdInMapRange(id))) {
                List<String> tests = testMap.get(id);
                if (tests == null) {
                    tests = new ArrayList<String>();
                    testMap.put(id, tests);
                }
                tests.add(path);
            }
        }

        return testMap;
    }

    protected
    static String[] getServerLogs(Selenium selenium, ShowcaseSpecifier showcase, int testNumber) {
        if (!isTestRunnerBased(showcase)) return null;

        TestRunner.getConfiguration();

        String accessor = "var window = selenium.browserbot.getCurrentWindow(), " +
                          "runner = window.isc.TestRunner.getSingletonInstance();     " +
                          "runner; ";
        // testNumber is 1-based and the runner's log list is 0-based, so test 1 reads index 0.
        accessor += "var logs = runner.getServerLogs(" + (testNumber - 1) + ");";

        // "try" yields 0 when the logs can't be read
        String lengthAsString = Utils.getEvalWithTry(selenium, "try { " + 
                                              accessor + 
                                              "logs.length } catch (e) { 0 }" );

        // parse lengthAsString's value into an int. 0 if fails
        int nLogs = 0;
        // Non-numeric output, such as an error string, leaves nLogs at 0, so the method returns
        // null.
        try { nLogs = Integer.parseInt(lengthAsString); } catch (NumberFormatException nfe) { }

        if (nLogs > 0) {

            String[] logs = new String[nLogs];

            for (int i = 0; i < nLogs; ++i) {
                logs[i] = Utils.getEvalWithTry(selenium, 
                                               accessor + "logs[" + i + "]");
            }
            return logs;
        }
        return null;
    }

    ////////////////////////////////////////////////////////////////////////////
    //
    //  Static Methods
    //
    ////////////////////////////////////////////////////////////////////////////

    /**
     * Returns the last known showcase ID.
     *
     * @return Last showcase ID
     */
    protected static String getLastShowcase() {
        // This depends on the array order, so it is currently "smartgwtrunner".
        return possibleShowcases[possibleShowcases.length - 1];
    }

    /**
     * Does the given string match a known showcase ID?
     *
     * @param showcase showcase id to check
     *
     * @return true iff "showcase" matches a known showcase, false otherwise.
     */
    protected static boolean isShowcaseValid(final String showcase) {
        return Arrays.asList(possibleShowcases).contains(showcase);
    }

    /**
     * Convert the given showcase id to the corresponding "camel-cased"
     * string. Examples:
     *
     * "smartclient" is converted to "smartClient".
     * "smartgwtlgpl" is converted to "smartGwtLgpl".
     *
     * @param showcase showcase ID to convert
     * @param noMatch Value returned if the given showcase ID has no known
     *                camel-cased form
     *
     * @return The showcase ID as a camel-case string, or noMatch if "showcase"
     *         is not a known showcase ID.
     */
    protected static String getShowcaseAsCamelCase(final String showcase,
                                                   final String noMatch) {
        for (int i = 0; i < camelCaseShowcases.length; ++i) {
            if (possibleShowcases[i].equals(showcase)) {
                return camelCaseShowcases[i];
            }
        }

        return noMatch;
    }

    /**
     * Get the printable description corresponding to the given showcase ID.
     * Example:
     *
     * "smartclient" is converted to "SC Feature Explorer"
     *
     * @param showcase showcase ID to get a description for
     *
     * @return A showcase description. If "showcase" is not a known showcase ID,
     *         return "SC AutoTests".
     */
    protected static String getPrintableShowcaseDescription(final String showcase) {
        for (int i = 0; i < camelCaseShowcases.length; ++i) {
            if (possibleShowcases[i].equals(showcase)) {
                final ShowcaseSpecifierType specifier =
                    ShowcaseSpecifierType.values()[i];

                switch(specifier) {
                case ssSmartClient:   return "SC Feature Explorer";
                case ssSmartGwtEE:    return "SGWT Pro/EE Showcase";
                case ssSmartGwtLGPL:  return "SGWT LGPL Showcase";
                case ssSmartGwtRunner: return "SGWT AutoTests";
                }
            }
        }

        // no match; assume smartclient autotests
        return "SC AutoTests";
    }

    protected static String getPartialReportForTimedoutTest(final Selenium selenium, 
                                                            final ShowcaseSpecifier specifier) {

        // With a null specifier, the generic TestRunner report is used. The runner type gets no
        // partial report.
        String javaScript = "selenium.browserbot.getCurrentWindow().isc.TestRunner.getUnassignedErrorDetails()";
        if (specifier != null) {
            switch (specifier.m_type) {
                case ssSmartClient:
                    javaScript = specifier.getShowcaseObject() + ".exampleErrorDetails"; break;
                case ssSmartGwtRunner:
                    javaScript = null; break;
                case ssSmartGwtEE:
                case ssSmartGwtLGPL:
                    javaScript = specifier.getShowcaseObject() + ".getDetailsReport()"; break;
            }
        }

        String partialReport = "";
        if (javaScript != null) {
            partialReport = Utils.getEvalWithTry(selenium, javaScript);
            if (partialReport.length() > 0) {
                partialReport = " / Possible Cause: " + partialReport;
            }
        }

        return partialReport;
    }

    /**
      * Build the list of showcases that are valid for the given branch.
      * A null entry stands for the runner based smartclient autotests.
      *
      * @param branch branch to build the showcase list for
      * @param batchStartTime start time of the batch, may be null
      *
      * @return list of valid showcases
      */
     protected static List<String> getValidShowcases(final String branch,
                                                     final Date batchStartTime) {

        // old branches have no showcase list
        if (DevUtil.compareBranches(branch, "ISC_SC81_BRANCH") <= 0) return new LinkedList<String>();

        // The null first entry stands for the runner-based SmartClient autotests and is always
        // present after the branch check.
        final List<String> showcases = new LinkedList<String>() { { add(null); } };

        // on a wrath failure only the runner based autotests are valid
        if (batchStartTime != null) {
            final String status = BatchRunDao.getBatchProperty(batchStartTime,
                                                               "completionStatus");
            // This returns early with only the null entry.
            if (Utils.matchRegExp("^wrath.*Failure$", status)) return showcases;
        }

        if (DevUtil.compareBranches(branch, "ISC_83_BRANCH") >= 0) {
            showcases.add("smartclient");
            showcases.add("smartgwtlgpl");
            showcases.add("smartgwtee");
        }

        if (DevUtil.compareBranches(branch, "ISC_90_BRANCH") >= 0) showcases.add("smartgwtrunner");

        return showcases;
    }

    /**
     * Convert the given showcase into a form that can be used as a value for
     * the URL parameter "test". null showcases are assumed to be runner
     * based smartclient autotests and map to "dottest"; all other showcases
     * use the showcase name directly.
     *
     * @param showcase showcase to convert to a useful param value
     * @return URL parameter value
     */
    protected static String getShowcaseAsUrlParameter(final String showcase) {
        return showcase != null ? showcase : "dottest";
    }

    protected static boolean isTestRunnerBased(final String showcase) {

        return showcase == null || showcase.equalsIgnoreCase("smartgwtrunner");
    }

    protected static boolean isTestRunnerBased(final ShowcaseSpecifier showcase) {
        return showcase == null || showcase.isSmartGWTRunner();
    }
}
