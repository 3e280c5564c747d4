package com.belvenix.autotest;

import com.belvenix.datasource.DSField;
import com.belvenix.datasource.DataSource;
import com.belvenix.datasource.DataSourceManager;
import com.belvenix.devenv.DevUtil;
import com.belvenix.io.ISCFile;
import com.belvenix.log.Logger;
import com.belvenix.mail.MailMessage;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.lang.management.ManagementFactory;
import java.net.URI;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Options;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;

/**
 * Utility methods for test runner
 */
public class Utils {

    //
    //
    // Generic stuff
    //
    //

    private static final String RESULT_VIEWER = "http://results.example:41080/tools/selenium/testResultViewer.jsp";

    private static Logger log = new Logger(Utils.class.getName());

    public static int getMaximumReportLength() {
        String res = System.getenv("DETAILS_REPORT_MAX_LENGTH");

        // Unset means zero; a value that is not a valid integer throws NumberFormatException
        // instead of falling back.
        return res == null ? 0 : Integer.parseInt(res);
    }

    public static String getMyInstanceId() {
        return System.getenv("MY_AWS_INSTANCE_ID");
    }

    public static String getTestName(String testUrl, String basePath) {
        // A null base path skips the suite branch and reports only the URL path.
        int qaInd = basePath != null ? testUrl.indexOf(basePath) : -1;

        if (qaInd >= 0) {
            // we have QA suite, so we should extract suite name
            // how we detect that this is QA suite? we detect the QA
            // hiearchy after base path in the suiteRep (e.g. /qa)
            // <name>/<path-to-test>?<param>
            return testUrl.substring(qaInd + basePath.length() + 1);
        } else {
            // legacy mode, report only test name as before
            URI uri = URI.create(testUrl);
            // Only the path is kept here; query string and host are dropped.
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
        // The error text goes in the footer, so it prints after the option list.
        formatter.printHelp(
                " " + cmdLineSyntax,        // leading space before the syntax
                "",                          
                options,                     
                (error != null ? ("\nError: " + error): "")               
        );
    }

    // Strings may be null
    public static boolean equalsOrBothNull(String s1, String s2) {
        if (null == s1) {
            return (null == s2);
        }
        return s1.equals(s2);
    }

    public static void sleep(int milliseconds) {
        try {
            Thread.sleep(milliseconds);
        } catch (InterruptedException interrupted) { // java dicttates we catch it. we ignore it.
        }
    }

    // The sc commit mail is structured as an HTML email.
    public static boolean isCvsSpam(String commitSpam) {
        // Only counts as HTML when "<html>" is the very first thing in the text; leading
        // whitespace makes this false.
        return commitSpam.toLowerCase().indexOf("<html>") == 0  ;
    }

    public static String getModifiedFilesFromCvsSpam(String cvsSpam) throws Exception {
        StringBuilder modifiedFiles = new StringBuilder();
        BufferedReader br = new BufferedReader(new StringReader(cvsSpam));
        String nextLine;
        while ((nextLine = br.readLine()) != null) {
            // cheesy, hard-coded search for "href=\"#file" will crap out if this ever changes
            if (nextLine.contains("href=\"#file") ) { // our lines look like this: <td align="left"><a href="#file3">http://code.google.com/p/smartclient/source/browse/branches/8.2/SmartClient/Client/src/com/smartgwt/client/widgets/Canvas.java?rev=23464</a></td>
                String committedUrl = StringUtils.substringBetween(nextLine, "http://", "?rev=");
                if (StringUtils.isNotEmpty(committedUrl)) {
                    modifiedFiles.append("http://").append(committedUrl).append(" , ");
                }
            }
        }
        IOUtils.closeQuietly(br);
        // Snag away the trailing " , " that got appended inside the loop
        int length = modifiedFiles.length();
        // Removes the final three-character " , " separator; an empty builder is left alone.
        if (length > 2) modifiedFiles.setLength(length - 3);
        return modifiedFiles.toString();
    }
    
    public static String getCommitBranchFromCvsSpam(String cvsSpam) {
        //^[^\n]*\n<tr class[^\n]*>Commit in <b>[^\n]*<\/b>[^\n]* on 
        String commitPrefix = "(?ms)^.*\\n<tr class[^\\n]*>Commit in <b>[^\\n]*<\\/b>[^\\n]* on ";

        // The (?ms) flags let ".*" run across lines up to the last matching commit row, so
        // everything before the branch name is removed.
        cvsSpam = cvsSpam.replaceFirst(commitPrefix,"");
        // If no "</" follows, the whole remaining text is returned.
        return StringUtils.substringBefore(cvsSpam, "</");
    }    
    
    public static String getModifiedFilesFromCommitSpam(String commitSpam) throws Exception {
        return getModifiedFilesFromCvsSpam(commitSpam);
    }

    //
    //
    // Generate SmartClient-specific nits
    //
    //


    public static String getSmartClientVersionToReport(String branch) {
        // We support two special tags. The first, "versionToReport", is used to strip
        // the patch tag off of the incremental build scheme. For example
        // in SC_80p-mob, we want to compare tests against the SmartClient Beta
        // which is 8.0beta, so we use the versionToReport = to remove the patch tag that is used
        // by the incremental build scheme.
        //
        // This feature is also used if suffixes other than patch need to be stripped off, eg
        // we strip off _pro from the SC_82Beta_pro version for the test reports
        String version = (String)
                DevUtil.branchConf(branch).getString("versionToReport");
        // Falls back to scVersion when no versionToReport is configured for the branch.
        return (version != null ? version
                : (String) DevUtil.branchConf(branch).getString("scVersion"));
    }

    public static String getSubjectBaseAndSetFromFieldForEmail(MailMessage msg, String mode, String suiteName,
            String branch, String target)
    {
        // Without a branch the subject carries no version prefix.
        String version = (branch != null ? Utils.getSmartClientVersionToReport(branch) : null);
    
        msg.setFrom(mode.toLowerCase()
                + "test" + (null != suiteName ? "." + suiteName : "") + "@testmail.example");
        // With version "8.0", mode "Auto", suite "grid" and no target this gives "[8.0
        // AutoTest/grid] ".
        return "[" + (null != version ? version + " " : "") +
                mode + "Test" + (null != suiteName ? "/" + suiteName : "") +
                (null != target ? " " + target : "") + "] ";
    }

    public static void dumpStringToFile(String fileName, String content) {
        dumpStringsToFile(fileName, new String[]{content});
    }

    public static void dumpStringsToFile(String fileName, String[] content) {
        try {
            // Opens in append mode, so repeated calls add to the file rather than replacing it.
            BufferedWriter file = new BufferedWriter(new FileWriter(fileName,true));
            for (int i = 0; i < content.length; i++) {
                file.write(content[i]);
            }
            file.close();
        } catch (Exception e) {
            // Write failures are logged and swallowed; callers get no signal, and the writer is
            // not closed on this path.
            log.error("Error during write to file "+fileName,e);
        }
    }
    
	public static boolean matchRegExp(String pattern, InputStream input) {
		Scanner scanner = new Scanner(input);
		// A horizon of 0 means the whole stream is searched, reading it until a match or its end.
		return scanner.findWithinHorizon(pattern, 0) != null;
	}
	
	public static boolean matchRegExp(String pattern, String input) {
		return matchRegExp(Pattern.compile(pattern), input);
	}
	
	public static boolean matchRegExp(Pattern pattern, String input) {
		// A null input counts as no match rather than an error.
		return input != null ? pattern.matcher(input).find() : false;
	}

	/**
	 * Add the specified URL argument/value pair to the specified location string
	 * and return the modified string. The argument/value pair, which is assumed
	 * to be appropriately encoded, is simply appended to the location with the
	 * appropriate separator character, either '&' or '?'. The returned result has
	 * a form of either: location?variableAssignment or location&variableAssignment.
	 *
	 * @param location String representing a location.
	 * @param variableAssignment  A URL-encoded argument/value pair.
	 *
	 * @return String with URL variable-assignment pair appended.
	 */
	public static String addURLArgument(String location, String variableAssignment) {
		// An empty assignment leaves the location unchanged; a null one throws.
		if (variableAssignment.length() == 0) return location;

		String operator = location.indexOf("?") >= 0 ? "&" : "?";
		return location + operator + variableAssignment;
	}

	/**
	 * Get the name of the calling method
	 */
	public static String getCurrentMethodName(){
		StackTraceElement[] stackTraceElements = new Throwable().getStackTrace();
		// Index 0 is this method itself, so index 1 is whoever called it.
		return stackTraceElements[1].getMethodName();
	}

	//
	// methods for file management
	//

	/**
	 * Control local file access for Selenium. Currently always returns false.
	 * 
	 * @return boolean False always.
	 */
	protected static boolean isLocalFileAccessAllowed(String browser) {
		return false;
	}

	protected static String getSeleniumFilePath(String fileName, int serverPort) {
		// The browser may not be running on the same machine as the server, so we return a URL rather than a file system path
		// or may be localhost
		return "http://localhost:" + serverPort + "/selenium-server/tests/" + fileName;
	}

	protected static String getUnqualifiedFileName(String path, boolean excludeSuffix) {
		// Strips everything up to the last forward or back slash, so "a/b\c.test.js" becomes
		// "c.test.js".
		String name = path.replaceFirst("^(?:[^\\\\\\/]*[\\\\\\/])*(.*)$", "$1");
		// Cuts at the first dot, so "c.test.js" becomes "c", not "c.test".
		return excludeSuffix ? name.replaceFirst("^([^.]*).*$", "$1") : name;
	}

	protected static String linkify(String branch, Date batchStartTime, String suiteName, String testFile, boolean hidePass, String color) {
		String result = "<a href=\"" + Utils.RESULT_VIEWER;
		result += "?branch=" + branch;
		// Epoch milliseconds identify the batch in the viewer link.
		result += "&batch=" + batchStartTime.getTime();
		result += "&suite=" + TestRunner.getSuiteNameAsUrlParameter(suiteName);
		if (testFile != null) {
			// Only the test file is URL-encoded; branch and color go in as given.
			result += "&testFile=" + URLEncoder.encode(testFile);
		}
		if (hidePass) {
			result += "&hidePass=true";
		}
		result += "\" style=\"color:" + color + ";\">";
		return result;
	}

	protected static boolean isUnqualifiedFilename(String path) {
		// A dot with no slash is read as a bare file name, so "sub.dir" also qualifies.
		return path.indexOf("/") < 0 && path.indexOf(".") >= 0;
	}

	private static List<String> find(String testRootPath, String glob) {
		List<String> files = ISCFile.find(testRootPath, true, glob);
		// An empty list stands in for null so callers can sort and iterate without checks.
		return files != null ? files : new ArrayList<String>();
	}

	private static List<String> ffind(String testRootPath, String pattern) {
		List<String> files = ISCFile.ffind(testRootPath, true, pattern);
		return files != null ? files : new ArrayList<String>();
	}

	protected static List<String> getFilesMatchingRegExs(String testRootPath, String[] userRegExs, String suiteRegEx) { // under testRootPath
		// Escape the root path so it can prefix each regex
		String rootRegEx = testRootPath.replaceAll("([()\\[{*.+^$\\?|])", "\\\\$1");

		List<String> files;
		if (userRegExs != null) {
			files = new ArrayList<String>();
			for (int i = 0; i < userRegExs.length; i++) {
				// Two lookaheads require both that the path starts at the escaped root and
				// contains the user regex, and that it also matches the suite regex.
				final String pattern = "(?=^" + rootRegEx + ".*" + userRegExs[i] + ")(?=" + suiteRegEx + ")";
				List<String> fileGroup = Utils.ffind(testRootPath, pattern);
				// Each group is sorted on its own, so output keeps the order of the user regexes
				// rather than one global order.
				Collections.sort(fileGroup);
				files.addAll(fileGroup);
			}
		} else {
			files = Utils.ffind(testRootPath, suiteRegEx);
			Collections.sort(files);
		}

		if (Utils.log.isInfoEnabled()) {
			Utils.log.info("getFilesMatchingRegExs() found the following files:\n\t" + StringUtils.join(files, "\n\t"));
		}
		return files;
	}

	// Given a test root path as well as an array of paths relative to the root,
	// return a list of the matching test cases
	// 1. if the path does not include a "/" but includes a ".", it is interpreted as a file name and searched for within
	//    the test root directory
	// 2. otherwise the path is interpreted as a test root relative directory and all
	//    files in it matching suiteRegEx are returned
	protected static List<String> getFilesSpecifiedByPath(String testRootPath, String[] paths, String suiteRegEx) {
		// One matcher is reused for every file via reset, so the suite regex compiles once.
		Matcher matcher = Pattern.compile(suiteRegEx).matcher("");
		List<String> files = new ArrayList<String>();
		if (paths != null) {
			for (int i = 0; i < paths.length; i++) {
				String path = paths[i];
				List<String> allFilesInPath;
				if(isUnqualifiedFilename(path)) {
					allFilesInPath = find(testRootPath, path);
				} else {
					// Directories are listed whole and then filtered by the suite regex below.
					allFilesInPath = find(testRootPath+"/"+path, "*");
				}
				List<String> suiteFiles = new ArrayList<String>();
				for (String file : allFilesInPath) {
					if (matcher.reset(file).find()) {
						suiteFiles.add(file);
					}
				}
				Collections.sort(suiteFiles);
				files.addAll(suiteFiles);
			}
		}

		if (Utils.log.isInfoEnabled()) {
			Utils.log.info("getFilesSpecifiedByPath() found the following files:\n\t" + StringUtils.join(files, "\n\t"));
		}
		return files;
	}

	protected static String getBatchLogFromSystemIn(String eofIndicator) throws Exception {
		BufferedReader br = new BufferedReader(new InputStreamReader(System.in));
		String nextLine;
		StringBuilder content = new StringBuilder();
		while ((nextLine = br.readLine()) != null) {
			content.append(nextLine).append("\n");
			// The marker line itself is kept in the result before reading stops.
			if (eofIndicator != null && nextLine.contains(eofIndicator)) break;
		}

		return content.toString();
	}

	protected static String getCvsSpamFromSystemIn() throws Exception {
		return getBatchLogFromSystemIn("</html>");
	}

	protected static String execCommandAndReturnStdOut(String[] command) throws Exception {
		ProcessBuilder builder = new ProcessBuilder(Arrays.asList(command));
		Map<String, String> environ = builder.environment();
		String perl5Lib = System.getenv("GLOBAL_DEVENV_BASE") + "/lib/perl";
		// Prepends the devenv perl library; if PERL5LIB was unset the literal "null" is appended
		// after the colon.
		environ.put("PERL5LIB", perl5Lib + ":" + System.getenv("PERL5LIB"));
		final Process process = builder.start();
		InputStream is = process.getInputStream();
		InputStreamReader isr = new InputStreamReader(is);
		BufferedReader br = new BufferedReader(isr);
		String line;
		final StringBuffer buffer = new StringBuffer();
		// Only stdout is read, and the process is not waited on; the method returns once its
		// output stream ends.
		while((line = br.readLine()) != null) {
			buffer.append(line + "\n");
		}
		return buffer.toString();
	}

	protected static String getCanonicalDate(String cvsDate, String timezone, int offsetSeconds) {
		try {
			// The date is interpreted in the given zone and turned into epoch seconds by the
			// system date command.
			String epochSeconds = Utils.execCommandAndReturnStdOut( new String[]{ "/bin/date", "+%s", "-d", "TZ=\"" + timezone + "\" " + cvsDate }).trim();
			// The offset is added to the epoch seconds and the result is printed in the local
			// default format.
			return Utils.execCommandAndReturnStdOut( new String[]{ "/bin/date", "-d", "@" + (Integer.parseInt(epochSeconds) + offsetSeconds) }).trim();
		} catch(Exception e) {
			Utils.log.error("Unable to canonicalize date "+cvsDate);
		}
		// On any failure the input string is returned unchanged.
		return cvsDate;
	}

	// If the text field is configured in our dataSource definitions with a length, truncate listener errors
	// and any other text appropriately.
	public static String clipTextField(String dataSourceName, String fieldName, String text) throws Exception {
		DataSource dataSource = DataSourceManager.get(dataSourceName);

		try { 
			// The finally block still frees the data source on these early returns.
			if ((dataSource == null) || (text == null)) return text;
	
			DSField field = dataSource.getField(fieldName);
			if (field == null) return text;
	
			Long length = field.getLength();
			// Text no longer than the configured length is returned as is.
			if ((length == null) || (length >= text.length())) return text;
	
			return text.substring(0, length.intValue());
		} finally { DataSourceManager.free(dataSource); }
	}

	private static final String GOOGLE_HTTP_URL = "http://code.google.com";
	// Matches either http or https as protocol for Google URL.
	private static final String GOOGLE_URL_REGEX = "https?://code\\.google\\.com";

	/**
	 * Returns current Java process ID (commonly used by other tools like jmap, etc)
	 * null if unable to retrieve it
	 */
	public static Integer getJavaProcessID() {
		// RuntimeMXBean.getName() Returns the name representing the running Java virtual machine.
		// Hotspot uses pid@hostname format, so we can try to extract pid from here 
		String processName = ManagementFactory.getRuntimeMXBean().getName();

		// Returns null when the runtime name lacks the "pid@host" shape.
		if (!processName.contains("@")) {
			return null; //wrong format or can't recognize
		}

		try {
			String processID = processName.substring(0, processName.indexOf("@"));
			return Integer.parseInt(processID);
		} catch (NumberFormatException e) {
			return null;
		}

	}

}
