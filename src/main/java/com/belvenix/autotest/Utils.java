package com.belvenix.autotest;

import com.belvenix.datasource.DSField;
import com.belvenix.datasource.DataSource;
import com.belvenix.datasource.DataSourceManager;
import com.belvenix.devenv.DevUtil;
import com.belvenix.io.ISCFile;
import com.belvenix.log.Logger;
import com.belvenix.mail.MailMessage;
import com.thoughtworks.selenium.Selenium;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.net.URI;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Options;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;

/**
 *  Handy utilities for use during testing.
 */
public class Utils {
    private static final String RESULT_VIEWER = "http://results.example:41080/tools/selenium/testResultViewer.jsp";
    private static Logger log = new Logger(Utils.class.getName());

    private static final String GOOGLE_HTTP_URL = "http://code.google.com";
    private static final String GOOGLE_URL_REGEX = "https?://code\\.google\\.com";

    public static int getMaximumReportLength() {
        String res = System.getenv("DETAILS_REPORT_MAX_LENGTH");
        // Unset means 0 (no limit); a non-numeric value throws NumberFormatException.
        return res == null ? 0 : Integer.parseInt(res);
    }

    public static String getMyInstanceId() {
        return  System.getenv("MY_AWS_INSTANCE_ID");
    }

    /**
     * Build a short, human-readable name for a test given its URL
     * @param testUrl URL to run as test
     * @param basePath path prefix to strip from the URL
     * @return the part of the URL that follows basePath, or the URL's path if basePath isn't found
     */
    public static String getTestName(String testUrl, String basePath) {
        // A null basePath falls back to the URI path, which requires testUrl to be a valid URI.
        int qaInd = basePath != null ? testUrl.indexOf(basePath)  : -1;
        if (qaInd >= 0) {
            return testUrl.substring(qaInd + basePath.length() + 1);
        } else {
            URI uri = URI.create(testUrl);
            return uri.getPath();
        }
    }
  
    public static void outputHelp(String cmdLineSyntax, Options options) {
        outputHelp(cmdLineSyntax, options, null);
    }

    public static void outputHelp(String cmdLineSyntax, Options options, String error) {
        HelpFormatter formatter = new HelpFormatter();
        formatter.setWidth(80);
        formatter.setSyntaxPrefix("usage:");
        formatter.printHelp(" " + cmdLineSyntax, "", options, 
                            (error != null ? "\nError: " + error : ""));
    }

    /**
     * Compare 2 String-s for equality, returning true if they are both null, and calling the equals() method of
     * the first String if not.
     * @param s1 s1 to compare
     * @param s2 s2 to compare
     * @return true if they are both null or both equals, false otherwise
     */
    public static boolean equalsOrBothNull (String s1, String s2) {
        // Null-safe comparison: two nulls are equal, one null is not.
        if (null == s1) {
            return (null == s2);
        } else {
            return s1.equals(s2);
        }
    }

    /**
     * An interrupt ends the sleep early and the thread's interrupt flag is not restored.
     */
    public static void sleep(int milliseconds) {
        try {
            Thread.sleep(milliseconds);
        } catch (InterruptedException e) {
            // do nothing
        }
    }

   /**
     * Calls selenium.getEval with the given javaScript inside a JavaScript try block,
     * ignoring any JavaScript exceptions.  If the call itself fails, Selenium is restarted.
     *
     * @param selenium Selenium object we will call getEval on
     * @param javaScript code to evaluate in the context of the browser
     * 
     * @return whatever getEval returns, or "null" if the call failed.
     * 
     */
   public static String getEvalWithTry(Selenium selenium, String javaScript) {
       try {
           // The script is wrapped in a try block, so a JavaScript exception gives an empty result
           // instead of a Selenium error.
           return selenium.getEval("try { " + javaScript + "; } catch(notUsed) { }");
       } catch (Exception e) {
    	   log.error("Utils.getEvalWithTry(" + javaScript + ") failed.  It's likely the "
    			   					+ "browser is't responding.  Restarting Selenium to relaunch browser.", e);
           // A failed call is taken as a hung browser; restarting drops the session, so any page
           // state must be reloaded by the caller.
           selenium.stop();
           selenium.start();
    	   // The string "null", not Java null, so callers parsing it get false or a parse error,
    	   // never a NullPointerException.
    	   return "null";
       }
      }
 
   /**
    * Wrapper around selenium.getEval.  Returns true if and only if
    * {@code selenium.getEval(javaScript)} returns true, false otherwise.
    * 
    * @param selenium
    *            Selenium instance for browser to evaluate
    * @param javaScript
    *            the javascript expression to evaluate, which should return
    *            either true or false
    * @return true if and only if {@code selenium.getEval(javaScript)} returns
    *         true
    */
    public static boolean evalAsBoolean(Selenium selenium, String javaScript) {
        // Boolean.parseBoolean is case-insensitive and returns false for anything other than
        // "true", including null.
        return Boolean.parseBoolean(selenium.getEval(javaScript));
    }    
 
   /**
     * Periodically called selenium.getEval with the given javaScript until it
     * returns true (yes, the string 'true').
     *
     * @param selenium Selenium object we will call getEval on
     * @param jsQuery code to evaluate in the context of the browser
     * @param timeoutInSeconds how long to keep trying
     *
     * @return false if jsQuery has not succeeded in time.
     *
     */
   public static boolean waitForJSToSucceed(Selenium selenium, String jsQuery, int timeoutInSeconds) {
       boolean success = false;
       long startTime = System.currentTimeMillis();
       do {
           try {
               // getEvalWithTry already catches errors, so a failed evaluation shows up as "null",
               // which parses as false.
               success = Boolean.parseBoolean(Utils.getEvalWithTry(selenium, jsQuery));
           } catch (Exception e) {
               //ignore.  Try again.
           }

           if (!success) {
               // Polls every 250 ms; the query runs at least once even with a zero timeout.
               Utils.sleep(250);
           }
       } while (!success && (System.currentTimeMillis() - startTime) < (timeoutInSeconds*1000));

       return success;
   }

    public static boolean isCvsSpam(String commitSpam) {
		// Must start with <html>
		return commitSpam.toLowerCase().indexOf("<html>")==0;
    }

    /**
     * This method gets the list of the modified files from the given Bonsai or ViewVC commit spam.
     *
     * @param cvsSpam ViewVC spam message.
     *
     * @return List of all modified file URLs separated by " , ".
     *
     * @throws Exception If there is any problem to parse/read from the given string/message.
     */
    public static String getModifiedFilesFromCvsSpam(String cvsSpam)
        throws Exception
    {
        StringBuilder modifiedFiles = new StringBuilder();

        BufferedReader br = new BufferedReader ( new StringReader(cvsSpam) );

        String nextLine;

        while ((nextLine = br.readLine())!=null)
        {
            if (nextLine.contains("href=\"#file"))
            {   // Determines if the message contains file link.
                String committedUrl = StringUtils.substringBetween(nextLine, "http://", "?rev=");
                if (StringUtils.isNotEmpty(committedUrl))
                {    // Determines if there is any file URL patch.
                    modifiedFiles.append("http://").append(committedUrl).append(" , ");
                }
            }
        }

        IOUtils.closeQuietly(br);

        int length = modifiedFiles.length();
        // Removes the trailing " , " (3 chars); length is either 0 or at least 3, so the check on
        // 2 is enough.
        if (length>2) modifiedFiles.setLength(length - 3);

        return modifiedFiles.toString();
    }

    public static String getCommitBranchFromCvsSpam(String cvsSpam) {
        // The (?ms) flags make the prefix match across lines; the branch is then the text up to
        // the next closing tag.
        String commitPrefix = "(?ms)^.*\\n<tr class[^\\n]*>Commit in <b>[^\\n]*<\\/b>[^\\n]* on ";
        cvsSpam = cvsSpam.replaceFirst(commitPrefix, "");
        return StringUtils.substringBefore(cvsSpam, "</");
    }


    /**
     * This method gets the list of the modified files from the given Git commit spam.
     *
     * @param commitSpam the commit spam
     *
     * @return List of all modified file URLs separated by " , ".
     *
     * @throws Exception If there is any problem to parse/read from the given string/message.
     */

    public static String getModifiedFilesFromCommitSpam(String commitSpam) throws Exception {
        return getModifiedFilesFromCvsSpam(commitSpam);
    }



    /**
     * Fill in the from address, based on mode and showcase, and return subjectBase, based on mode, scVersion, and showcase
     *
     * @param msg      the message to fill in from address for
     * @param mode     Selenium/SmartGWT
     * @param showcase name of the Showcase
     * @param branch   if present, gets leading scVersion portion of subject line
     * @return subjectBase to be used for email subject
     */
    public static String getSubjectBaseAndSetFromFieldForEmail(MailMessage msg, String mode, String showcase, String branch) {
        // With a branch, scVersion is read from that branch's configuration and prefixed to the
        // subject.
        String version = branch != null ? DevUtil.branchConf(branch).getString("scVersion") : null;

        msg.setFrom(mode.toLowerCase() + "test" + (null != showcase ? "." + showcase : "") + "@autotest.example");
        // E.g. mode "Selenium", showcase "x", version "9.0" gives "[9.0 SeleniumTest/x] ".
        return "[" + (null != version ? version + " " : "") + mode + "Test" + (null != showcase ? "/" + showcase : "") + "] ";
    }



    /**
     * Convenient utility to dump a string to a file. Appending the string when the file already exists.
     *
     * @param fileName name of the file
     * @param content  string to dump.
     */
    public static void dumpStringToFile(String fileName, String content) {
            dumpStringsToFile(fileName, new String[]{content});

    }

    /**
     * Convenient utility to dump strings to a file. Appending the strings when the file already exists.
     *
     * @param fileName name of the file
     * @param content  strings to dump.
     */
    public static void dumpStringsToFile(String fileName, String[] content) {
        try {
            // The file is opened in append mode; failures are logged and never thrown to the
            // caller.
            BufferedWriter file = new BufferedWriter(new FileWriter(fileName, true));
            for (int i = 0; i < content.length; i++) {
                file.write(content[i]);
            }
            file.close();
        } catch (Exception e) {
            log.error("Error during write to file " + fileName, e);
        }

    }

    /**
     * Convenient utility find a regular expressions in a string and return result based on whether that pattern exists in string.
     * @param pattern regular expressions
     * @param input string to find regular expressions
     * @return true if match the pattern else false
     */
    public static boolean matchRegExp(String pattern, String input) {
        return matchRegExp(Pattern.compile(pattern),input);
    }

    /**
     * Convenient utility find a regular expressions in a string and return result based on whether that pattern exists in string.
     * @param pattern regular expressions pattern object
     * @param input string to find regular expressions
     * @return true if match the pattern else false
     */
    public static boolean matchRegExp(Pattern pattern, String input) {
        if(input != null) {
            // find() matches anywhere in the input, not the whole string; null input gives false.
            return pattern.matcher(input).find();
        }
        return false;
    }

    /**
     * Maximize or restore the browser window, and recall/remember window dims.  For use exclusively with the
     * targeted browser window.
     * @param selenium for the browserwindow
     * @param maximize true if you want to maximize the window
     */
    public static void setBrowserMaximization(Selenium selenium, boolean maximize) {
        String jsCode = "var bot = this.browserbot, win = bot.getUserWindow(); ";
        if (maximize){
            // The original size is kept on the Selenium core object so the restore branch can read
            // it back later.
            jsCode += "core._scOriginalWidth = win.outerWidth; core._scOriginalHeight = win.outerHeight";
            Utils.getEvalWithTry(selenium, jsCode);
            selenium.windowMaximize();
        } else {
            jsCode += "win.resizeTo(core._scOriginalWidth, core._scOriginalHeight); ";
            // The saved size is deleted after restoring, so restoring without a prior maximize
            // resizes to undefined values.
            jsCode += "delete core._scOriginalWidth; delete core._scOriginalHeight";
            Utils.getEvalWithTry(selenium, jsCode);
        }
    }

    /**
    * Clear any developer console messages from the app in this window.
    */
    public static void clearDeveloperConsoleMessages(Selenium selenium) {
        String javascript = "selenium.browserbot.getCurrentWindow().isc.Log.clear()";
        Utils.getEvalWithTry(selenium, javascript);
    }

    /**
    * Get the developer console messages from the app in this window.
    */
    public static String getDeveloperConsoleMessages(Selenium selenium) {
        String messageArray = "selenium.browserbot.getCurrentWindow().isc.Log.getMessages()";
        return Utils.getEvalWithTry(selenium, messageArray+".join('\\n')");
    }

    public static String addURLArgument(String location, String variableAssignment) {
        // An empty argument leaves the URL unchanged, so no stray "?" or "&" is added.
        if (variableAssignment.length() == 0) return location;

        // Any "?" in the location, even in a fragment, makes the argument use "&".
        String operator = ((location.indexOf("?") >= 0) ? "&" : "?");
        return location + operator + variableAssignment;
    }

    /**
     * Gets the name of the method that called this method.
     *
     * @return the name of the invoking method
     */
    public static String getCurrentMethodName (){
        StackTraceElement[] stackTraceElements = new Throwable().getStackTrace();

        // Index 0 is this method itself, so index 1 is its caller.
        return stackTraceElements[1].getMethodName();
    }

    /* Disables file access */
    protected static boolean isLocalFileAccessAllowed(String browser) {
        return false;
    }

    /**
     * Determine the Selenium-Server URL path to a file under the product test root dir
     *
     * @param fileName   the filename relative to the test root used to resolve the path
     * @param serverPort the port that server has been configured to serve files from
     * @return given fileName qualified to run as a URL under the selenium server
     */
    protected static String getSeleniumFilePath(String fileName, int serverPort) {
        return "http://localhost:" + serverPort + "/selenium-server/tests/" + fileName;
    }

    /**
     * Replaces the given file pathname with the unqualified file name
     *
     * @param path name of the file
     * @param excludeSuffix controls whether suffix/extension is excluded from returned value
     * @return the file name without any path prefix i.e. just the file name
     */
    protected static String getUnqualifiedFileName(String path, boolean excludeSuffix) {
        // Strips everything up to the last "/" or "\", e.g. "a/b\\c.test.js" gives "c.test.js".
        String name = path.replaceFirst("^(?:[^\\\\\\/]*[\\\\\\/])*(.*)$", "$1");
        // Cuts at the first dot, so "c.test.js" becomes "c", not "c.test".
        return excludeSuffix ? name.replaceFirst("^([^.]*).*$", "$1") : name;
    }

    /**
     * Builds an html link which points to the results of a specific product/branch/showcase/batch/file combination
     *
     * @param branch        the branch/Product of the testcase result to link to
     * @param batchStartTime batchID, generated from the startTime, which identifies the testcase subset
     * @param showcase      the showcase used which identifies the testcase subset
     * @param testFile      the testFile which identifies the testcase subset
     * @param hidePass      passing testRuns should not display their results, if this param is true
     * @param color         color to display the link in, which should reflect whether errs have occurred for the resultSet
     * @return html link
     */
    protected static String linkify(String branch, Date batchStartTime, String showcase, String testFile, boolean hidePass, String color) {
        String result = "<a href=\"" + RESULT_VIEWER;
        result += "?branch=" + branch;
        // The batch is identified by the start time in epoch milliseconds.
        result += "&batch=" + batchStartTime.getTime();
        result += "&showcase=" + ShowcaseSpecifier.getShowcaseAsUrlParameter(showcase);
        // Only the test file is URL-encoded; branch and color are inserted as given.
        if (testFile!=null) result += "&testFile=" + URLEncoder.encode(testFile);
        if (hidePass) result +="&hidePass=true";
        // Returns only the opening anchor tag; the caller supplies the text and "</a>".
        result += "\" style=\"color:"+color+";\">";

        return result;
    }

    /**
     * Simply checks to see if a filepath is "qualified" or not i.e. does it only contain a filename or a
     * path to a file from the webapps dir root. An unqualified filename does not contain file separators
     * and must contain a filename suffix/extension period separator.
     *
     * @param path name of the file
     * @return true if filename is not a path, false otherwise
     */
    protected static boolean isUnqualifiedFilename(String path) {
        // E.g. "foo.rctest" is unqualified, while "dir/foo.rctest" or "foo" are not.
        return (path.indexOf("/")<0) && (path.indexOf(".")>=0);
    }

    private static List<String> find(String testRootPath, String glob) {
        List<String> files = ISCFile.find(testRootPath, true, glob);
        // A null result from the search becomes an empty list so callers can sort and addAll
        // directly.
        return (files != null) ? files : new ArrayList<String>();
    }

    private static List<String> ffind(String testRootPath, String pattern) {
        List<String> files = ISCFile.ffind(testRootPath, true, pattern);
        return (files != null) ? files : new ArrayList<String>();
    }

    /**
     * Searches for all files matching the given regular expressions relative to the given test root
     *
     * @param testRootPath path of the directory within the webapps root where the tests are located
     * @param pathRegExs the regular expressions used to filter the list of returned files by path.
     *                   Each path regexp will team up with the file suffixRegEx (next arg) to
     *                   form a unique path-name combination to collect. So this array represents
     *                   the set of paths to look in for filenames that match the 3rd arg.
     * @param suffixRegEx The regular expression used to filter the list of returned files.
     *                     This also should usually match the file suffix/extension e.g. "\\.rctest$".
     * @return A list files matching the regular expressions
     */
    protected static List<String> getFilesMatchingRegExs(String testRootPath, String[] pathRegExs, String suffixRegEx) {
        // Regex metacharacters in the root path are escaped so it matches literally at the start
        // of each file path.
        String rootRegEx = testRootPath.replaceAll("([()\\[{*.+^$\\?|])", "\\\\$1");
        // ^ provides root-level filtering for either case.
        List<String> files;

        if (pathRegExs != null) {
            files = new ArrayList<String>();
            for ( int i = 0; i < pathRegExs.length; i++ ) {
                // Two lookaheads require both a path match after the root and a suffix match
                // anywhere, in either order.
                String pattern = "(?=^" + rootRegEx + ".*" + pathRegExs[i] + ")" +
                                 "(?=.*" + suffixRegEx + ")";
                List<String> fileGroup = ffind(testRootPath, pattern);
                // sort the array nicely
                Collections.sort(fileGroup);
                files.addAll(fileGroup);
            }
        } else {
            files = ffind(testRootPath, suffixRegEx);
            Collections.sort(files);
        }

        if (log.isInfoEnabled()) {
            log.info("getFilesMatchingRegExs() found the following files:\n\t" + StringUtils.join(files, "\n\t"));
        }

        return files;
    }

    /**
     * Collect the indicated files
     *
     * @param testRootPath path of the directory within the webapps root where the tests are located
     * @param paths the file paths for which to retrieve files. These paths must all be relative to
     *              the test root or they will not be found.
     * @param suffixRegEx The regular expression used to filter the list of returned files.
     *                    This also should usually match the file suffix/extension e.g. "\\.rctest$".
     * @return A list files matching the indicated paths
     */
    protected static List<String> getFilesSpecifiedByPath(String testRootPath, String[] paths, String suffixRegEx) {

        // One matcher is reused through reset() for each file rather than compiling per path.
        Matcher matcher = Pattern.compile(suffixRegEx).matcher("");
        List<String> files = new ArrayList<String>();

        if (paths != null) {
            for ( int i=0 ; i < paths.length; i++ ) {
                String path = paths[i];
                List<String> fileGroup;
                // A bare file name is searched for as a glob anywhere under the root; a path lists
                // its directory and filters by suffix.
                if ( isUnqualifiedFilename(path) ) {
                    fileGroup = find(testRootPath, path);
                } else {
                    List<String> allFilesInPath = find(testRootPath + "/" + path, "*");
                    fileGroup = new ArrayList<String>();
                    for (String file: allFilesInPath) {
                    	if (matcher.reset(file).find()) {
                    		fileGroup.add(file);
                    	}
                    }
                }
                // sort the array nicely
                Collections.sort(fileGroup);
                files.addAll(fileGroup);
            }
        }

        if (log.isInfoEnabled()) {
            log.info("getFilesSpecifiedByPath() found the following files:\n\t" + StringUtils.join(files, "\n\t"));
        }

        return files;
    }

	/**
     * Read the batch log from system in.
     *
     * @param eofIndicator the EOF stream indicator after which no more records should be recognized and should be immediately returned
     * @return String batchLog
     * @throws Exception If there is any problem to read from stdin
     */
    protected static String getBatchLogFromSystemIn(String eofIndicator) throws Exception {
        BufferedReader br = new BufferedReader(new InputStreamReader(System.in));

        String nextLine;

        StringBuilder content = new StringBuilder();

        while ((nextLine = br.readLine()) != null) {
            content.append(nextLine).append("\n");
            // The line with the indicator is kept before stopping; a null indicator reads to end
            // of input.
            if (eofIndicator!=null && nextLine.contains(eofIndicator)) break;
        }

        return content.toString();
    }

    /**
     * Read the commit spam from system in, up to and including the line containing "</html>".
     *
     * @return String cvsSpam
     *
     * @throws Exception If there is any problem to read from stdin
     */
    protected static String getCvsSpamFromSystemIn() throws Exception {

        return getBatchLogFromSystemIn("</html>");
    }

    /**
     * Execute the given command using ProcessBuilder, and return the STDOUT from the
     * command as a String, or the empty string if there was no output.
     * @param command List of Strings to pass to ProcessBuilder
     * @return output Command STDOUT, as a String, or the empty string if there was none
     * @throws Exception if something went wrong running the command, or if command not found
     */
    protected static String execCommandAndReturnStdOut(String[] command) throws Exception {

        ProcessBuilder builder = new ProcessBuilder(Arrays.asList(command));
        Map<String, String> environ = builder.environment();
        String perl5Lib = System.getenv("GLOBAL_DEVENV_BASE") + "/lib/perl";
        // The current PERL5LIB is appended after the devenv library; when unset this adds the text
        // "null".
        environ.put("PERL5LIB", perl5Lib + ":" + System.getenv("PERL5LIB"));
        Process process = builder.start();

        // read STDOUT
        InputStream is = process.getInputStream();
        InputStreamReader isr = new InputStreamReader(is);
        BufferedReader br = new BufferedReader(isr);

        StringBuffer buffer = new StringBuffer();
        String line;

        // Only stdout is read; stderr is not drained, and the exit code is not checked.
        while ((line = br.readLine()) != null) {
            buffer.append(line+"\n");
        }

        return buffer.toString();
    }

    /**
     * Get the canonical form (local,GMT,etc.) of the given cvs/csv date, offset by a specified number of seconds.
     * @param cvsDate, Date to convert to Canonical form.
     * @param timezone Timezone string to append to date, e.g. GMT
     * @param offsetSeconds Number of seconds to offset the return time
     * @return the canonical date for cvsDate
     */
    protected static String getCanonicalDate(String cvsDate, String timezone, int offsetSeconds) {
        try {
            // The date is first turned into epoch seconds with GNU date, then shifted and
            // formatted back.
            String epochSeconds = execCommandAndReturnStdOut(new String[]{"/bin/date", "+%s", "-d", "TZ=\"" + timezone + "\" " + cvsDate}).trim();
            // parseInt limits epoch seconds to int range, and on any failure the input date is
            // returned unchanged.
            return execCommandAndReturnStdOut(new String[]{"/bin/date", "-d", "@" + (Integer.parseInt(epochSeconds)+ offsetSeconds)}).trim();
        } catch (Exception e) {
            log.error("Unable to canonicalize date " + cvsDate);
            return cvsDate;
        }
    }

    /**
     * Utility to clip a (text) field value so that it's length does not exceed any
     * defined field length limit.
     *
     * @param dataSourceName name of the dataSource to which the field belongs
     * @param fieldName      name of field in question
     * @param text           the field value
     * @return the clipped text
     * @throws Exception if the dataSource lookup fails
     */
    public static String clipTextField (String dataSourceName, String fieldName, String text) throws Exception {
        DataSource dataSource = DataSourceManager.get(dataSourceName);
        if (dataSource == null || text == null) {
            return text;
        }

        DSField field = dataSource.getField(fieldName);
        if (field!= null) {
            // The field's length property must be a Long here; another numeric type would throw
            // ClassCastException.
            Long length = (Long) field.get("length");
            // Text is cut only when longer than the limit, e.g. length 10 and 15 characters keeps
            // the first 10.
            if (length != null && length < text.length()) {
                text = text.substring(0, length.intValue());
            }
        }

        return text;
    }
    
}
