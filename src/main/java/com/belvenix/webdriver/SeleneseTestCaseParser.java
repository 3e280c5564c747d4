package com.belvenix.webdriver;

import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.text.StringEscapeUtils;
import org.htmlparser.Tag;
import org.htmlparser.util.NodeList;
import org.htmlparser.util.ParserException;
import org.htmlparser.visitors.NodeVisitor;
import org.openqa.selenium.By;
import org.openqa.selenium.OutputType;
import org.openqa.selenium.TimeoutException;

// Visits the rows of a Selenese HTML test case, executing each command through
// the driver and optionally writing out the equivalent Java test steps.
class SeleneseTestCaseParser extends NodeVisitor {

	// Headers for the client and server log messages reported at the end of a run.
	private static final String DETAILS_SEPARATOR = "ISC_DEVELOPER_MESSAGES: ";
	private static final String MESSAGES_SEPARATOR = "ISC_SERVER_LOG_MESSAGES: ";

	private SmartClientWebDriver driver;
	private SeleneseTestCase testCase; // Non-null when functional test cases are being used.
	private boolean found;

	// Testcase results. Any test failure will falsify this variable.
	private boolean successful = true;

	private SeleneseTestOptions options; // timeout, screenshots, etc.
	private PrintStream output; // To record the generated Java test steps.
	private PrintStream error; // To record errors.
	private boolean authed; // Only should be needed for first page load.
	private boolean debug; // Pass selenium-side debugging along?
	private boolean close; // Should the driver be closed?
	private boolean abort; // should we stop the parsing run? Used for scripted testcase failures.
	private long speed; // Pause in ms between tests.
	private Date start; // When did this test case start?

	// Track symbolic (${VAR}) variables.
	private Map<String, Object> varMap = new HashMap<>();

	protected Object storeVariable(String key, Object value, boolean updateJavaScript) {
		if (updateJavaScript) {
			driver.storeVariable(key, value);
		}

		// Return any previous value assigned to this key.
		return varMap.put(key, value);
	}

	public SeleneseTestCaseParser(
		SmartClientWebDriver driver, String baseUrl, SeleneseTestCase testCase, SeleneseTestOptions options,
		PrintStream output, PrintStream error, boolean debug, boolean close)
	{
		// The driver may be null, e.g. for a validation-only run.
		if (driver != null) {
			try {
				this.driver = driver;
				if (baseUrl != null) {
					driver.setBaseUrl(baseUrl);
				}
				if (options != null) {
					driver.setServerLogMode(options.getServerLogMode());
				}
			} catch (Exception e) {
				e.printStackTrace(error);
    			successful = false;
			}
		}
		this.testCase = testCase;
		this.options = options;
		this.output = output;
		this.error = error;
		this.debug = debug;
		this.close = close;
		this.start = new Date();
	}

	// Have we run too long and should abort this testcase?
	public boolean timedOut() {
		if (options == null) {
			return false;
		}

		Integer timeout = options.getTimeout();
		if (timeout == null) {
			return false;
		}

		Date now = new Date();
		return (now.getTime() - start.getTime()) > (timeout * 1000);
	}

	PrintStream getOutputStream() {
		return output;
	}

	void setOutputStream(PrintStream output) {
		this.output = output;
	}

	PrintStream getErrorStream() {
		return error;
	}

	void setErrorStream(PrintStream error) {
		if (this.driver != null) {
			this.driver.setErrorStream(error);
		}
		this.error = error;
	}

	void resetSuccess() {
		this.successful = true;
		this.abort = false;
	}

	// ----------------------------------------------------------------------
	// Overrides
	// ----------------------------------------------------------------------

	public void visitTag(Tag tag) {
		if (this.abort) {
			return;
		}

		// Each command is a TR row with six child nodes.
		String name = tag.getTagName();
		if ("tr".equalsIgnoreCase(name)) {
			NodeList children = tag.getChildren();
			if (children.size() == 6) {
				found = true;

				// Let the test case know we have moved onto the next command.
				if (this.testCase != null) {
					this.testCase.nextCommand(this);
				}

				// Use another visitor to pick the operator and operands out of the row's columns.
				RowVisitor rowVisitor = new RowVisitor(this.output);
				try {
					children.visitAllNodesWith(rowVisitor);
				} catch (ParserException e) {
					this.error.println("!!! Can't parse command <tr> node; skipping command.");
					e.printStackTrace(this.error);
					this.successful = false;
					return;
				}
				Operation operation = null;

				boolean status = false;
				String onFailure = getOnFailureSetting(tag);

				// If action on failure is "retry", then try it until it either succeeds or until
				// maxRetries hit.
				if ("retry".equals(onFailure)) {
					// Remember the run's status before retrying, since resetSuccess() below clears
					// both the success flag and the abort flag on every later attempt.
					boolean testCaseWasSuccessful = this.successful;
					int maxRetries = getMaxFailureRetries();

					// Runs the command at most maxRetries times and stops at the first success;
					// with maxRetries of 0 the command never runs and status stays false.
					for (int i = 0; !status && i < maxRetries; i++) {
						// Set variables back to good/normal if this isn't the first try.
						if (i > 0) {
							resetSuccess();
							if (this.testCase != null) {
								this.testCase.resetCurrentCommandOutput();
							}

							// See if we need to delay before retry.
							if (!this.debug && this.speed == 0) {
								long delay = getFailureRetryDelay();

								if (delay > 0) {
									try {
										Thread.sleep(delay);
									} catch (InterruptedException e) {
										this.error.println("!!! Sleep interrupted, but we probably don't care: " + e.getMessage());
									}
								}
							}
						}

						status = executeWaitAndOp(tag, rowVisitor, onFailure);
					}

					// Revert any status change caused though a "retry".
					if (!testCaseWasSuccessful) {
						this.successful = false;
					}
				} else {
					status = executeWaitAndOp(tag, rowVisitor, onFailure);
				}

				// Take a screenshot when explicitly requested, or on failure
				// when no setting is given.
				Boolean screenshot = getScreenshotSetting(tag);
				// A null setting means screenshot on failure only; an explicit true or false
				// overrides the command status.
				if (screenshot == null ? !status : screenshot) {
					// Have WebDriver grab a screenshot and write out the PNG
					// image for saving.
					try {
						// testCase is non-null here because getScreenshotSetting returns false
						// when there is no test case.
						File shotfile = this.testCase.getScreenshotFile();
		                Files.write(shotfile.toPath(), driver.getScreenshotAs(OutputType.BYTES));
						if (this.output != null) {
							this.output.println("// Snapshot File: " + shotfile.getAbsolutePath());
						}
					} catch (IOException e) {
						error.println("!!! Unable to take screenshot for command " + this.testCase.getCurrentCommandIndex()
							+ " for test case " + this.testCase.getTestName());
						e.printStackTrace(error);
					}
				}
			}
		}
	}

	private boolean executeWaitAndOp(Tag tag, RowVisitor rowVisitor, String onFailure) {
		Operation operation = rowVisitor.getOperation(this);

		boolean status = true;
		// Any implicit waits run before the command, and a failed wait marks the row failed even
		// if the command then succeeds.
		if (shouldAddWaitFor(operation, tag)) {
			if (!waitForByLocators(operation, rowVisitor, onFailure)) {
				status = false;
			}
		}

		// The command still runs after a failed wait, unless that wait set the abort flag, in
		// which case executeOperation returns false straight away.
		if (!executeOperation(operation, onFailure)) {
			status = false;
		}

		if (this.testCase != null && !status) {
			this.testCase.commandFailure();
		}

		return status;
	}

	private boolean executeOperation(Operation operation, String onFailure) {
		// If we already have concluded we need to stop the test case
		// silently drop into this function.
		if (this.abort) {
			return false;
		}

		Object result = null;
		boolean status = true;
		boolean mapped = true;
		String label = null;

		// Execute, catching any failures, and log the attempted execution
		// and its results in the output stream as well.
		try {
			if (this.debug) {
				error.println(operation.toString());
			}
			result = operation.execute();
			// Only an explicit Boolean.FALSE counts as failure here; null and other results leave
			// status true.
			if (Boolean.FALSE.equals(result)) {
				status = false;
			}

			// After a page load, wait for the system to be done.
			if ("get".equals(operation.getOperator())) {
				if (debug) {
					error.println("waitForSystemDone(true/Boolean)");
				}
				driver.waitForSystemDone(true);
				if (options != null && options.isReify()) {
					if (debug) {
						error.println("pause(3000L)");
					}
					driver.pause(3000);
				}
			}
		} catch (NoSuchMethodException e) {
			// An unmapped command is reported but does not clear the success flag, and status
			// stays true.
			String action = "skipping";
			if (output != null && operation != null) {
				action = "adding a comment and " + action;
			}
			error.println("!!! Unable to map a command from the Selenium HTML file - " + action + ".  " + e.getMessage());
			mapped = false;
		} catch (Throwable e) {

			// Textual feedback on exception failures.
			if (e instanceof InvocationTargetException) {
				// Reflection wraps the command's own exception, so the cause is reported in its
				// place.
				Throwable cause = ((InvocationTargetException)e).getCause();
				if (cause != null) {
					e = cause;
				}
			}

			if (output != null && operation != null) {
				label = "^^^ " + e.getClass().getCanonicalName() + " ^^^";
				String message = e.getMessage();
				if (message != null) {
					// Only the first line of the message goes into the one-line comment label.
					String[] lines = message.split("(\r)?\n");
					if (lines.length > 0) {
						label = label + ": " + lines[0];
					}
				}
			}

			e.printStackTrace(error);
			status = false;
			successful = false; // sticky
		}

		// For null operations, we've already handled any errors,
		// so skip any writing of "TestCase" code...
		if (operation == null) {
			return status;
		}

		if (this.output != null) {
			if (!mapped) {
				// Unmapped commands are still written, but commented out, so the generated Java
				// keeps compiling.
				this.output.print("//");
			}
			this.output.println("    " + operation.toJavaString());

			// Note the implicit wait of "...AndWait" commands.
			if (operation.getAndWait()) {
				this.output.println("//    driver.pause(3000L);");
			}

			if (label != null) {
				this.output.println("//  " + label);
			}
		}

		// Track verify and waitFor test results.
		if (operation.isVerify() || operation.isWaitFor() || operation.isAssert()) {
			// A missing result counts as failure for verify, waitFor and assert commands; result
			// and status both become false.
			if (result == null) {
				result = status = false;
			}
			// The success flag stays false once any check has failed.
			this.successful = this.successful && (Boolean)result;
            if (result.equals(Boolean.FALSE) && mapped && this.output != null) {
              String operator = operation.getOperator();
              output.println("//  ^^^ " + operator + " Failed ^^^");
              Object operand = operation.getOperand(0);
              if (operator.startsWith("waitForElement") && operand instanceof By)
                output.println("// verifyElementPresent: " + driver.verifyElementPresent((By) operand));
              if (options != null && options.isReify())
              	output.println("// Component Tree: " + driver.getEval("VB.getComponentTreeIDs()", "'(unavailable)'"));
            }
        }

		// Should we stop doing anything else and abort the entire
		// test case suite...
		if (shouldAbortTestCase(operation, status, onFailure)) {
			this.abort = true;
		} else {
			// If we aren't aborting, check for time out.
			if (timedOut()) {
				// The timeout is checked only when the run is not already aborting, and it ends
				// the run by throwing rather than by returning a status.
				throw new TimeoutException("Timed out in " + this.options.getTimeout() + " seconds with " +
					(successful ? "no failures" : "failures"));
			}

			// Optional pause between commands.
			long delay = this.debug ? 5000 : this.speed;
			if (delay > 0) {
				try {
				  Thread.sleep(delay);
				} catch (InterruptedException e) {
					this.error.println("!!! Sleep interrupted, but we probably don't care: " + e.getMessage());
				}
			}
		}

		return status;
	}

	// ----------------------------------------------------------------------
	// Accessors
	// ----------------------------------------------------------------------

	public boolean getResult() {
		// A file with no six-child rows fails the run even if nothing else went wrong.
		if (!found) {
			this.error.println("!!! No valid selenese found");
		}

		// Did we capture any client-side log messages, if so log them here.
		if (this.driver != null && getSaveMessages()) {
			List<String> messages = this.driver.getClientLogs();
			if (!messages.isEmpty()) {
				this.error.println(DETAILS_SEPARATOR + "\n" + String.join("\n", messages));
			}
		}

		if (this.driver != null && getServerLogMode() != null) {
			List<String> messages = this.driver.getServerLogs();
			if (!messages.isEmpty()) {
				this.error.println(MESSAGES_SEPARATOR + "\n" + String.join("\n", messages));
			}
		}

		// Quit the driver if we were asked to close it.
		if (this.driver != null && this.close) {
			this.driver.quit();
		}

		// Let the test case finish up.
		if (this.testCase != null) {
			this.testCase.complete(this);
		}

		// The driver is quit and the test case completed before the result is returned, so this
		// call has side effects and should be made once.
		return (this.successful && found);
	}

	// Pause in ms between commands.
	void setSpeed(long speed) {
		this.speed = speed;
	}

	SeleneseTestOptions getOptions() {
		return this.options;
	}

	boolean hasDriver() {
		return this.driver != null;
	}

	SmartClientWebDriver getDriver() {
		return this.driver;
	}

	boolean getAdvancedVars() {
		return this.options != null ? this.options.getAdvancedVars() : false;
	}

	private boolean getSaveMessages() {
		return this.options != null ? this.options.getSaveMessages() : false;
	}

	private String getServerLogMode() {
		return this.options != null ? this.options.getServerLogMode() : null;
	}

	// Builds a regex matching a reference to any stored variable, either as
	// storedVars[...] (JavaScript) or as ${...}.
	private String getMappedVarRegEx(boolean targetJavaScript) {
		// If no variables, then nothing to map.
		if (varMap.size() == 0) {
			return null;
		}

		// The JavaScript prefix matches storedVars["x"], storedVars['x'] and storedVars[\"x\"];
		// for example, keys a and b give \$\{(a|b)\} in the other mode.
		String prefix = targetJavaScript ? "(?!=[A-Za-z_])storedVars\\[(?:\"|\'|\\\\\")(" : "\\$\\{(";
		String suffix = targetJavaScript ? ")(?:\"|\'|\\\\\")\\]" : ")\\}";
		StringBuffer regex = new StringBuffer();
		for (Iterator<String> iterator = varMap.keySet().iterator(); iterator.hasNext();) {
			String scriptVar = (String)iterator.next();
			// Keys are inserted into the pattern unquoted, so regex metacharacters in a variable
			// name act as pattern syntax.
			regex.append((regex.length() > 0 ? "|" : prefix) + scriptVar);
		}
		return regex.append(suffix).toString();
	}

	// Replaces variable references in the operand with their stored values.
	Object expandVariables(String operand, boolean targetJavaScript) {
		// In advanced mode, always expand "${...}" references rather than
		// storedVars[...] ones.
		if (getAdvancedVars()) {
			targetJavaScript = false;
		}

		String regex = getMappedVarRegEx(targetJavaScript);
		if (regex == null) {
			return operand;
		}

		Pattern p = Pattern.compile(regex);
		Matcher m = p.matcher(operand);
		StringBuffer result = new StringBuffer();
		int end = 0;

		while (m.find()) {
			int start = m.start();
			if (end < start) {
				result.append(operand.substring(end, start));
			}
			end = m.end();
			// Re-applying the pattern to the match alone pulls the variable name out of group 1.
			String key = operand.substring(start, end).replaceFirst(regex, "$1");
			Object value = varMap.get(key);
			value = targetJavaScript
				? // Hand back a quoted JS string for string values.
				  value instanceof String ? "\"" + ((String)value).replace("\"", "\\\"") + "\""
				  						  : String.valueOf(value)
				: String.valueOf(value);
			result.append(value);
		}
		if (end < operand.length()) {
			result.append(operand.substring(end));
		}

		String expanded = result.toString();
		// A fully expanded result that looks like a long, such as "42", is returned as Long 42
		// rather than as a String.
		return Operation.isLong(expanded) ? (Long)Long.parseLong(expanded)
										  : expanded;
	}

	// Rewrites variable references as Java string concatenation.
	String replaceVarsWithJava(String operand, boolean targetJavaScript) {
		if (getAdvancedVars()) {
			targetJavaScript = false;
		}

		String regex = getMappedVarRegEx(targetJavaScript);
		if (regex == null) {
			return operand;
		}

		// Turn each reference into "\" + name + \"" and then strip out
		// the empty string terms this leaves behind.
		String replExpr = operand.replaceAll(regex, "" + "\" + $1 + \"");
		return replExpr.replaceAll("(\\s)*\\+(\\s)*\"\"((\\s)*$)?", "");
	}

	// ----------------------------------------------------------------------
	// Inner Classes
	// ----------------------------------------------------------------------

	// Each selenese command is in a table row, with sub-elements in these:
	// <td></td> = command
	// <td></td> = first argument, or blank
	// <td></td> = second argument, or blank
	// We assume that any second argument is optional.
	// 0=command, 1=arg1, 2=arg2
	private static class RowVisitor extends NodeVisitor {

		private int col = 0;

		private String operator;

		String operand1;
		String operand2;

		public RowVisitor(PrintStream output) {
		}

		public void reset() {
			col = 0;
		}

		public Operation getOperation(SeleneseTestCaseParser parser) {
			return new Operation(operator, operand1, operand2, parser);
		}


		public void visitTag(Tag tag) {
			String name = tag.getTagName();
			if ("td".equalsIgnoreCase(name)) {
				if (col == 0) {
					// Column 0 has no null check, so the command cell is expected to contain
					// children.
					operator = tag.getChildren().asString();
					col++;
				} else if (col == 1) {
					if (tag.getChildren() != null) {
						operand1 = tag.getChildren().asString();
						operand1 = StringEscapeUtils.unescapeHtml4(operand1);
					} else {
						operand1 = null;
					}
					col++;
				} else if (col == 2) {
					if (tag.getChildren() != null) {
						operand2 = tag.getChildren().asString();
						operand2 = StringEscapeUtils.unescapeHtml4(operand2);
					} else {
						operand2 = null;
					}
					// After the third cell the column count resets, so any further cells would
					// overwrite the operator and operands again.
					reset();
				}
			}
		}
	}

	// ----------------------------------------------------------------------
	// Private Methods
	// ----------------------------------------------------------------------

	private boolean shouldAbortTestCase(Operation operation, boolean status, String onFailure) {
		if (this.testCase == null) {
			// Without a test case, only a failed waitFor aborts, and that check uses the run-wide
			// flag rather than this command's status.
			return operation.isWaitFor() && !this.successful;
		}

		// If operation didn't succeed, abort unless we're set to continue.
		return "continue".equals(onFailure) ? false : !status;
	}

	private boolean shouldAddWaitFor(Operation operation, Tag tag) {
		// If this operation is already a 'waitFor...' don't add another one.
		if (operation.isWaitFor()) {
			return false;
		}

		// A "true" tag attribute wins; otherwise fall back to the options.
		boolean value = "true".equals(tag.getAttribute("data-isc-wait-for"));

		// When the attribute is not "true", the option decides; when there are no options the
		// attribute value is used, which is then false.
		return options != null && !value
			? options.getAddWaitFor()
			: value;
	}

	private boolean waitForByLocators(Operation operation, RowVisitor visitor, String onFailure) {
		// Commands listed in keyCommands wait until their element can take key presses; all others
		// wait until it is clickable.
		String opName = Operation.keyCommands.contains(operation.getOperator())
          ? "waitForElementReadyForKeyPresses"
          : "waitForElementClickable";

		// Check for locators (i.e. By's) in either operand.
		boolean status = true;

		if (operation.getOperand(0) instanceof By) {
			Operation wait = new Operation(opName, visitor.operand1, null, this);
			// The wait uses the raw cell text rather than the parsed By, so the new Operation
			// parses the locator again; if the first wait fails the second is skipped.
			status = status && executeOperation(wait, onFailure);
		}

		if (operation.getOperand(1) instanceof By) {
			Operation wait = new Operation(opName, visitor.operand2, null, this);
			status = status && executeOperation(wait, onFailure);
		}

		return status;
	}

	private Boolean getScreenshotSetting(Tag tag) {
		// If no test case (i.e. running Selenese proper) then return false.
		if (testCase == null) {
			return false;
		}

		// The tag attribute, if set, takes priority over the options.
		String attrString = tag.getAttribute("data-isc-screenshot");
		// Any attribute value other than a case-insensitive "true" parses as false and so disables
		// screenshots for the row.
		Boolean screenshot = attrString != null ? Boolean.parseBoolean(attrString) : null;

		return options != null && screenshot == null
			? options.getScreenshot()
			: screenshot;
	}

	private String getOnFailureSetting(Tag tag) {
		String onFailure = tag.getAttribute("data-isc-on-failure");
		if (onFailure != null) {
			return onFailure;
		}

		if (options != null) {
			onFailure = options.getOnFailure();
		}

		// The row attribute overrides the options, and "stop" is the default.
		return onFailure != null ? onFailure : "stop";
	}

	private int getMaxFailureRetries() {
		Integer maxRetries = null;

		if (options != null) {
			maxRetries = options.getMaxRetries();
		}

		// The default is 3 attempts in total.
		return maxRetries != null ? maxRetries : 3;
	}

	private long getFailureRetryDelay() {
		Long millis = null;

		if (options != null) {
			millis = options.getRetryDelay();
		}

		// The default is 500 ms between attempts.
		return millis != null ? millis : 500;
	}

	// Once per run, add the credentials as query parameters to the first URL loaded.
	public String getAuthenticatedURL(String url) {
		// Credentials are added to one URL only; once authed is set, later loads are left
		// unchanged.
		if (this.options == null || this.authed) {
			return url;
		}

		String username = this.options.getUserName();
		String password = this.options.getPassword();
		if (username == null || password == null) {
			return url;
		}

		try {
			URI uri = new URI(url);

			// Append to any existing query.
			String query = uri.getQuery();
			if (query == null) {
				query = "";
			} else {
				query += "&";
			}

			// The values are appended without encoding.
			query = query + "USERNAME=" + username + "&PASSWORD=" + password;

			uri = new URI(uri.getScheme(), uri.getUserInfo(), uri.getHost(), uri.getPort(),
				uri.getPath(), query, uri.getFragment());

			// authed is set only after the URI is rebuilt successfully, so a bad URL leaves
			// credentials pending for the next load.
			this.authed = true;

			return uri.toString();

		} catch (URISyntaxException e) {
			this.error.println("!!! Bad URL syntax, unable to add auth: "+ url);
		}

		return url;
	}

	// Add the autotest parameter, plus any react, skin and maps key
	// parameters, to the URL.
	public String getAutoTestURL(String url, String fragment) {

		try {
			URI uri = new URI(url);

			String query = uri.getQuery();
			if (query == null) {
				query = "";
			} else {
				query += "&";
			}
			query += "autotest=selenium";

			// Added react param if selected too.
			if (options != null && options.isReactMode()) {
				query += "&react=1";
			}

			// Force the skin through the URL.
			if (options != null && options.forceSkin()) {
				query += "&skin=" + options.getSkin();
			}

			// Pass the Google Maps API key along.
			if (options != null && options.hasMapsAPIKey()) {
				query += "&google_maps_api_key=" + options.getMapsAPIKey();
			}

			uri = new URI(uri.getScheme(), uri.getUserInfo(), uri.getHost(), uri.getPort(),
				uri.getPath(), query, fragment != null ? fragment : uri.getFragment());

			return uri.toString();

		} catch (URISyntaxException e) {
			this.error.println("!!! Bad URL syntax, unable to add autotest param: "+ url);
		}

		return url;
	}

	// Applies each option by reflectively calling its setter on the options
	// or the driver.
	void applySelenesePlayerOptions(Map testOptions, Map optionAPIs) {

		// Replaces any options passed to the constructor with fresh defaults before applying the
		// map.
		this.options = new SeleneseTestOptions();

		Object[] targets = { this.options, this.driver };
		for (Iterator iterator = testOptions.keySet().iterator(); iterator.hasNext();) {
			String optionName = (String) iterator.next();
			Object optionValue = testOptions.get(optionName);
			// A null option value throws a NullPointerException here, which is not caught.
			Class valueClass = optionValue.getClass();
			String methodName = (String)optionAPIs.get(optionName);
			if (methodName == null) {
				methodName = "set" + StringUtils.capitalize(optionName);
			}

			try {
				// Convert object types to Java primitives required by
				// the set* options, or this call will fail.
				if (Long.class.equals(valueClass)) {
					// Wrapper types are swapped for primitives because getMethod matches parameter
					// types exactly; for example, setTimeout(int) is not found with Integer.class.
					valueClass = Long.TYPE;
				}
				if (Integer.class.equals(valueClass)) {
					valueClass = Integer.TYPE;
				}
				if (Boolean.class.equals(valueClass)) {
					valueClass = Boolean.TYPE;
				}

				// Now find the method that has the parameter
				// signature of interest, trying each target in turn
				// (SeleneseTestOptions and SmartClientWebDriver).
				Method method = null;
				int methodMatches = 0;
				// Stops at the first target that has the method, so the options object wins over
				// the driver when both do.
				for (int i = 0; method == null && i < targets.length; i++) {
					try {
						// A null driver target throws a NullPointerException here, which is not
						// caught.
						method = targets[i].getClass().getMethod(methodName, valueClass);
						method.invoke(targets[i], optionValue);
						methodMatches++;
					} catch (NoSuchMethodException e) {
						if (methodMatches == 0 && i == targets.length - 1) {
							this.error.println("!!! Can't find target class with method "+ methodName + ": last tried " + e.getMessage());
						}
					}
				}
			} catch (IllegalAccessException e) {
				this.error.println("!!! " + e.getMessage());
			} catch (InvocationTargetException e) {
				this.error.println("!!! Failed to apply property " + optionName + " from options");
				e.printStackTrace(this.error);
			}
		}
	}
}
