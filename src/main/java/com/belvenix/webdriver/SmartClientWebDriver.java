/*
 * Extends a wrapped RemoteWebDriver with test commands for pages built on the isc JavaScript
 * framework: value, text and size checks, waits, clicks, drags, key handling, tab and grid
 * selection, and log capture. Most framework-aware steps run as JavaScript through executeScript,
 * calling isc.AutoTest functions with the locator string of a ByScLocator, while the plain
 * WebDriver methods forward to the wrapped driver. Waits share the inner Waiter class, which polls
 * every 100 ms until a success test passes or the timeout runs out. Value checks go through the
 * RegExMatcher or ToleranceChecker comparators. setDriver has to run before any command that
 * touches the browser, since it sets driver, js and actions; get() loads a page and then resets
 * tolerances, held modifier counts and action state.
 */
package com.belvenix.webdriver;

import java.io.PrintStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.openqa.selenium.By;
import org.openqa.selenium.Dimension;
import org.openqa.selenium.ElementNotInteractableException;
import org.openqa.selenium.InvalidElementStateException;
import org.openqa.selenium.JavascriptException;
import org.openqa.selenium.JavascriptExecutor;
import org.openqa.selenium.Keys;
import org.openqa.selenium.NoSuchSessionException;
import org.openqa.selenium.NoSuchWindowException;
import org.openqa.selenium.OutputType;
import org.openqa.selenium.Point;
import org.openqa.selenium.StaleElementReferenceException;
import org.openqa.selenium.TakesScreenshot;
import org.openqa.selenium.TimeoutException;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.WebDriverException;
import org.openqa.selenium.WebElement;
import org.openqa.selenium.interactions.Interactive;
import org.openqa.selenium.interactions.MoveTargetOutOfBoundsException;
import org.openqa.selenium.interactions.Sequence;
import org.openqa.selenium.remote.RemoteWebDriver;
import org.openqa.selenium.support.ui.ExpectedCondition;
import org.openqa.selenium.support.ui.ExpectedConditions;
import org.openqa.selenium.support.ui.WebDriverWait;

/**
 * Abstract, with package-private constructors, so instances come from subclasses in this package;
 * the WebDriver, Interactive, TakesScreenshot and JavascriptExecutor methods at the end simply
 * forward to the wrapped driver.
 */
public abstract class SmartClientWebDriver implements WebDriver, Interactive, TakesScreenshot, JavascriptExecutor {

  /**
   * Waiter divides its timeout by this to get a tick count, so the default 30 s timeout gives 300
   * ticks and 301 checks in all, since the loop includes tick 0.
   */
  private static final int WAIT_QUANTUM_MILLIS = 100; // currently equiv. to 0.1s
    
  /**
   * clickOccludedElement divides the element's width and height by this and samples points 1 to 15
   * steps along the diagonal, so both corners are left out; for example a 160 px wide element
   * gives 10 px steps.
   */
  private static final int CLICK_OCCLUDED_STEPS = 16;

  /**
   * This and COORDS_NO_CLICK_EX are matched against the lowercased message of a WebDriverException
   * in clickInternal; a match makes the click retry as if the element were occluded instead of
   * failing.
   */
  private static final String UNDEFINED_RECT = "rect is undefined";
  private static final String COORDS_NO_CLICK_EX = "not clickable at point";

  /**
   * assertEval looks for this text in a lowercased JavascriptException message and, when found,
   * reruns the script through execLegacyEvalScript and prints a deprecation warning.
   */
  private static final String RETURN_NOT_IN_FUNCTION = "return not in function";
  
  private static final String MODIFIER_CLEAR_SEQUENCE = "";
  
  /**
   * Case-insensitive and dot-matches-newline, so multi-line driver messages still match; _type
   * swallows only InvalidElementStateExceptions whose message matches this and rethrows any other.
   */
  private static final String CANNOT_CLEAR_NON_EDITABLE = "(?i)(?s).*(element must be user.editable|unable to clear.*cannot be edited).*";

  /**
   * Creates window.storedVars on first use and assigns to the key given in arguments[0]; callers
   * append the right-hand side, such as window._lastEval; or arguments[1];, to complete the
   * statement.
   */
  private static final String STOREDVARS = "if (!window.storedVars) window.storedVars = {}; window.storedVars[arguments[0]] = ";

  /**
   * Arguments are the x list, the y list, the occluded element and the original x and y, in the
   * order clickOccludedElement passes them; the returned list is read by NearestSpecifier.
   */
  private static final String CALL_NEAREST_DESCENDANTS = "return isc.AutoTest.getNearestDescendantElement(" +
    "arguments[0],arguments[1],arguments[2],arguments[3],arguments[4]);";
  
  /**
   * Regex to replacement pairs applied by cleanScript, so script text that refers to the selenium
   * or browserbot window accessors runs against the page's own window object; the two keys cannot
   * match the same text, so HashMap iteration order does not change the result.
   */
  private static Map<String,String> scriptMap = new HashMap<String, String>(){
    {
    put("selenium\\.getAutWindow\\(\\)", "window");
    put("(this|selenium)\\.browserbot\\.get(Aut|User|Current)Window\\(\\)", "window");
    }
  };
   
  /**
   * Prefix for the URL in get(); setBaseUrl ignores null, so this field stays non-null.
   */
  private String baseUrl = "";
  /**
   * The same object as driver, assigned in setDriver; every script in this class runs through it
   * or through executeScript, which reaches the same driver.
   */
  private JavascriptExecutor js;

  private RemoteWebDriver driver;

  /**
   * Built in setDriver around this wrapper; the click, drag and key methods queue actions on it
   * and switch its motion mode with boundedMotion, bestMotion, edgeMotion and bodyMotion.
   */
  public ScActions actions;
  private RegExMatcher regExMatcher = new RegExMatcher();
  private ToleranceChecker tolChecker = new ToleranceChecker();

  /**
   * Set to true the first time captureServerLogs starts a capture; later calls return at once.
   */
  private boolean captureServerLogs;
  /**
   * null means server logs were not configured; ALL makes get() start log capture after every page
   * load, while SOME leaves captureServerLogs to be called explicitly.
   */
  private ServerLogMode serverLogMode;
  private enum ServerLogMode {ALL, SOME};

  public enum OccludedElementApproach { NEAREST_DESCENDANT, ELEMENT_AT_POINT, ELEMENT, SKIP };
  /**
   * Chooses how clickInternal reacts when document.elementFromPoint at the click point is not the
   * target element; NEAREST_DESCENDANT samples points inside the element for a clickable
   * descendant.
   */
  private OccludedElementApproach occludedApproach = OccludedElementApproach.NEAREST_DESCENDANT;

  /**
   * When true, getText falls back to the framework value from getValue instead of the DOM value
   * attribute when the element shows no text.
   */
  private boolean useFrameworkValueAsFallback = false;
  /**
   * Lets value and eval checks retry against JavaScript's toString form of a result and treat a
   * JavaScript null as the string "null".
   */
  private boolean allowJavaScriptToStringMatch = true;
  /**
   * Passed as the replaceSpaces flag of getPatternRegEx by the text, title, table and hover
   * checks.
   */
  private boolean spacesMatchAllWhitespace = true;

  /**
   * Used by each Waiter whose requested timeout is zero or negative, so the one-argument wait
   * methods fall back to it; setDefaultWaitTimeout changes it.
   */
  private Duration timeout = Duration.ofSeconds(30);
  /**
   * Applied to the driver's implicit wait in setDriver and setDefaultImplicitWait, so findElement
   * and findElements keep retrying up to this long before failing or returning an empty list.
   */
  private Duration implicitWait = Duration.ofMillis(5000);

  private PrintStream errorStream = System.err;
  private String isomorphicDir;
    
  // Verify-value* tolerances

  private long valueTolerance = 10;
  /**
   * Allowed pixel difference for the WithTolerance width and height checks; valueTolerance covers
   * ToleranceChecker and the canvas checks that lack their own override.
   */
  private long elementTolerance = 10;

  /**
   * null means the canvas check uses valueTolerance; clearTolerances resets both overrides to
   * null.
   */
  private Long canvasWidthTolerance;
  private Long canvasHeightTolerance;

  /**
   * Created on first use by the setSystemDoneInclude setters; when present,
   * waitForSystemDone(long) sends its JSON instead of two false flags.
   */
  private SystemDoneConfig systemDoneConfig;

  /**
   * Package-private; becomes true after the first successful wait on a ByScLocator so the
   * hoverDelay default is set on the page once per instance.
   */
  boolean hoverConfigured;

  // Constructors

  SmartClientWebDriver(){};

  SmartClientWebDriver(RemoteWebDriver driver) {

    setDriver(driver);
  }

  /**
   * driver has to be assigned before setImplicitWait, which reads it; actions is then rebuilt so
   * it refers to this instance with the new driver.
   */
  void setDriver(RemoteWebDriver driver) {

    this.driver = driver;
    setImplicitWait(implicitWait);

    js = driver;
    actions = new ScActions(this); 
  }

  private void setImplicitWait(Duration implicitWait) {

    final WebDriver.Timeouts timeouts = driver.manage().timeouts();

    timeouts.implicitlyWait(implicitWait);
  }

  private void setIsomorphicDir(String isomorphicDir) {
    this.isomorphicDir = isomorphicDir;
  }

  /**
   * Returns false when no isomorphicDir is set or any script fails; returns true both when it
   * injects the ISC_Core.js script and when no injection is needed, which
   * performJavascriptFunction reads as permission to keep waiting.
   */
  private boolean loadIsomorphicCore() {

    try {
      if (isomorphicDir == null) {
        return false;
      }
      // True only when the document has finished loading, window.isc is absent and no ISC_Core.js
      // script tag exists yet, so repeated calls during one load add a single script tag.
      Boolean needsLoading = (Boolean) js.executeScript("return document.readyState == 'complete'" +
        " && !window.isc && !document.querySelector('script[src*=\"ISC_Core.js\"]');");
        
      if (!needsLoading) {
        return true;
      }
      // The injected script calls isc.Page.finishedLoading once ISC_Core.js has loaded.
      js.executeScript("var s = document.createElement('script');s.src = '"+ isomorphicDir +"/system/modules/ISC_Core.js';" +
        "s.onload = function () {window.isc.Page.finishedLoading()};document.body.appendChild(s);");
        
      return true;
    } catch (Exception e) {
      errorStream.println("Failed to load Isomorphic Core module: " + e);
    }
    return false;
  }

  // isSystemDone configuration properties
  public void setSystemDoneIncludeRedraws(Boolean redraws) {
    // Each of these setters creates the shared config on first call, so setting any one flag
    // switches waitForSystemDone(long) from the two-flag form to the config form.
    if (systemDoneConfig == null) {
      systemDoneConfig = new SystemDoneConfig();
    }
    systemDoneConfig.setIncludeRedraws(redraws);
  }

  public void setSystemDoneIncludeReflows(Boolean reflows) {
    if (systemDoneConfig == null) {
      systemDoneConfig = new SystemDoneConfig();
    }
    systemDoneConfig.setIncludeReflows(reflows);
  }

  public void setSystemDoneIncludeNetworkOperations(Boolean networkOperations) {
    if (systemDoneConfig == null) {
      systemDoneConfig = new SystemDoneConfig();
    }
    systemDoneConfig.setIncludeNetworkOperations(networkOperations);
  }

  public void setSystemDoneIncludeBackgroundNetwork(Boolean backgroundNetwork) {
    if (systemDoneConfig == null) {
      systemDoneConfig = new SystemDoneConfig();
    }
    systemDoneConfig.setIncludeBackgroundNetwork(backgroundNetwork);
  }

  public void setSystemDoneIncludeFileLoader(Boolean fileLoader) {
    if (systemDoneConfig == null) {
      systemDoneConfig = new SystemDoneConfig();
    }
    systemDoneConfig.setIncludeFileLoader(fileLoader);
  }
  public void setSystemDoneIncludeTimers(Boolean timers) {
    if (systemDoneConfig == null) {
      systemDoneConfig = new SystemDoneConfig();
    }
    systemDoneConfig.setIncludeTimers(timers);
  }
  public void setSystemDoneIncludeEdits(Boolean edits) {
    if (systemDoneConfig == null) {
      systemDoneConfig = new SystemDoneConfig();
    }
    systemDoneConfig.setIncludeEdits(edits);
  }

  private static String buildCompleteTestURL(String baseURL, String relativeURL) {

    if (baseURL != null) {
      baseURL = baseURL.trim().replaceAll(" ", "%20");
    }

    if (relativeURL != null) {
      relativeURL = relativeURL.trim().replaceAll(" ", "%20");
    }

    // If the path starts with a protocol, assume it is a complete URL and use it literally

    if (isAbsoluteUrl(relativeURL)) {

      // the path is an absolute URL, so the baseURL is irrelevant
      baseURL = relativeURL;
      relativeURL = ""; // ignore as if it had not been passed
    }

    try {

      final URI baseURI = new URI(baseURL);
      final URI combinedURI = baseURI.resolve(relativeURL);

      // The resolved query gets a trailing ampersand so sc_selenium=true can be appended; with no
      // query the result starts with sc_selenium=true.
      String query = combinedURI.getQuery();

      if (query == null) {
        query = "";
      } else {
        query = query + "&";
      }

      query = query + "sc_selenium=true";

      URI lastURI = StringUtils.isEmpty(relativeURL) ? baseURI : combinedURI;
      // Any query on the base is put in front, so parameters from both URLs end up in the final
      // query.
      if (baseURI.getQuery() != null) {
        query = baseURI.getQuery() + "&" + query;
      }

      final URI uri = new URI(baseURI.getScheme(), baseURI.getUserInfo(), baseURI.getHost(),
        baseURI.getPort(), lastURI.getPath(), query, lastURI.getFragment());

      return uri.toString();

    } catch (URISyntaxException e) {
      // A URISyntaxException is rethrown as IllegalArgumentException, naming only the base when
      // there was no relative part.
      throw new IllegalArgumentException(StringUtils.isEmpty(relativeURL) ? "Base URL " + baseURL + " is not valid" :
        "Failed to combine base URL " + baseURL + " with relative URL " + relativeURL +
        "; one or both may be invalid", e);
    }
  }

  /**
   * Returns this for chaining; clearErrorStream restores System.err.
   */
  protected SmartClientWebDriver setErrorStream(PrintStream errorStream) {

    this.errorStream = errorStream;
    return this;
  }

  protected SmartClientWebDriver clearErrorStream() {

    this.errorStream = System.err;
    return this;
  }

  public void setMaxDragPause(long maxDragPauseMillis) {
    actions.setMaxDragPause(maxDragPauseMillis);
  }

  /**
   * Only Waiters created afterwards see the new value, since each Waiter copies the field when it
   * is constructed; zero or negative values are rejected.
   */
  public void setDefaultWaitTimeout(long timeoutInSeconds) {

    if (timeoutInSeconds > 0) {
      this.timeout = Duration.ofSeconds(timeoutInSeconds);
    } else {
      throw new IllegalArgumentException("The default timeout must be positive");
    }
  }
  
  /**
   * Applied to the driver at once, so a driver must already be set; zero or negative values are
   * rejected.
   */
  public void setDefaultImplicitWait(long implicitWaitMillis) {
    
    if (implicitWaitMillis > 0) {
      this.implicitWait = Duration.ofMillis(implicitWaitMillis);
      setImplicitWait(implicitWait);
    } else {
      throw new IllegalArgumentException("The default implicit wait must be positive");
    }
  }

  public void setOccludedElementApproach(OccludedElementApproach occludedApproach) {
    this.occludedApproach = occludedApproach;
  }

  /**
   * true maps to ELEMENT_AT_POINT and false to ELEMENT, so the nearest-descendant search cannot be
   * selected through this setter.
   */
  @Deprecated
  public void setAllowCoordClickOnOccludingElement(boolean allow) {
    occludedApproach = allow ? OccludedElementApproach.ELEMENT_AT_POINT : OccludedElementApproach.ELEMENT;
  }

  // verify-value* tolerances

  public void setValueTolerance(long valueTolerance) {
    // These four setters change the tolerances until clearTolerances runs, which reset() does on
    // every get().
    this.valueTolerance = valueTolerance;
  }

  public void setElementTolerance(long elementTolerance) {
    this.elementTolerance = elementTolerance;
  }

  public void setCanvasWidthTolerance(long canvasWidthTolerance) {
    this.canvasWidthTolerance = canvasWidthTolerance;
  }

  public void setCanvasHeightTolerance(long canvasHeightTolerance) {
    this.canvasHeightTolerance = canvasHeightTolerance;
  }

  /**
   * Restores both pixel tolerances to 10 and removes the canvas overrides; called from reset()
   * after each page load.
   */
  public void clearTolerances() {

    elementTolerance = 10;
    valueTolerance = 10;
    canvasWidthTolerance = null;
    canvasHeightTolerance = null;
  }

  // verify-* and assert-* base implementations

  public int getElementWidth(By by) {

    // These four getters use findElement, so a missing element throws after the implicit wait
    // instead of returning a default.
    return findElement(by).getSize().width;
  }

  public int getElementHeight(By by) {

    return findElement(by).getSize().height;
  }

  public int getElementPositionLeft(By by) {

    return findElement(by).getLocation().x;
  }

  public int getElementPositionTop(By by) {

    return findElement(by).getLocation().y;
  }

  //get*

  public Object getValue(By scLocator) {
    
    // Only ByScLocator is supported; any other locator yields null, which the verify methods treat
    // as an absent value. The script also leaves the result in window._lastValue for storeValue
    // and getLastValueAsString.
    if (!(scLocator instanceof ByScLocator)) { return null; }
    
    return js.executeScript("return window._lastValue = isc.AutoTest.getValue(arguments[0])",
      ((ByScLocator)scLocator).getLocatorString());
  }

  public String getValueAsString(By scLocator) {
    return getValueAsString(scLocator, true);
  }

  public String getValueAsString(By scLocator, boolean asJavaScriptString) {
    
    if (!(scLocator instanceof ByScLocator)) { return null; }

    // With asJavaScriptString the browser converts the value with toString, so an array such as
    // [1,2] comes back as 1,2; a null value becomes the Java text "null" through String.valueOf.
    String script = "var value = window._lastValue = isc.AutoTest.getValue(arguments[0]);";
    if (asJavaScriptString) {
      script += "if (value != null) value = value.toString();";
    }
    return String.valueOf(js.executeScript(script + " return value",
      ((ByScLocator)scLocator).getLocatorString()));
  }

  public void setUseFrameworkValueAsFallback(boolean useFrameworkValue) {
    useFrameworkValueAsFallback = useFrameworkValue;
  }

  // Getters (returning static values):

  public String getText(By by) {
    // The public form logs when no element matches; getText(by, true) is the silent form used
    // while polling.
    return getText(by, false);
  }

  /**
   * Uses only the first match. Empty text triggers one scroll into view and a second read, since
   * WebElement.getText reports only rendered text. If still empty, the framework value or the
   * value attribute is used, and a missing value gives "" rather than null.
   */
  protected String getText(By by, boolean waitFor) {

    List<WebElement> elements = findElements(by);

    if (elements.isEmpty()) {
      if (!waitFor) {errorStream.println("Text is null because no WebElement present for " + by);}
      return null;
    }

    WebElement element = elements.get(0);
    String text = element.getText();

    if (text == null || text.length() == 0) {

      scrollIntoViewIfNeeded(by, element);
      text = element.getText();
    }
    if (text != null && text.length() > 0) {
      return text;
    }

    Object value = useFrameworkValueAsFallback ? getValue(by) : element.getAttribute("value");

    return value != null ? value.toString() : "";
  }

  /**
   * findElement throws when nothing matches, so the null branch only covers a null locator; row
   * and column pass through to isc.AutoTest.getTableCellValue unchanged.
   */
  public String getTable(By scLocator, long row, long col) {

    WebElement element = findElement(scLocator);

    if (element == null) {return null;}

    return (String) js.executeScript("return isc.AutoTest.getTableCellValue(arguments[0],arguments[1],arguments[2])",
                                     element, row, col);
  }

  //getEval and storeEval

  private static String cleanScript(String javaScript) {

    // Applies each scriptMap pattern with replaceAll, rewriting every occurrence in the script.
    for (String key : scriptMap.keySet()) {
      javaScript = javaScript.replaceAll(key, scriptMap.get(key));
    }
    return javaScript;
  }

  /**
   * STRING returns the result's JavaScript toString, OBJECT the raw result and BOOLEAN the result
   * coerced with a double negation.
   */
  private static enum EvalResultType {STRING, OBJECT, BOOLEAN};

  /**
   * Maps the asString flag onto STRING or OBJECT for the assertEval callers.
   */
  private Object evalScript(String evalScript, String fallbackValue, boolean asString) {
    return evalScript(evalScript, fallbackValue, asString ? EvalResultType.STRING : EvalResultType.OBJECT);
  }
  
  /**
   * The user script is passed as arguments[0] and evaluated with eval, so it is never spliced into
   * the wrapper text; its result is kept in window._lastEval. A null script skips evaluation and
   * reads the last stored result again.
   */
  private Object evalScript(String evalScript, String fallbackValue, EvalResultType asType) {
    
    if (evalScript != null) {
      evalScript = cleanScript(evalScript);
    }
    if (fallbackValue != null) {
      evalScript = "" + evalScript +
                   "; } catch (notUsed) { "+fallbackValue+";}";
    }
    String execScript = evalScript != null ? "(window._lastEval = eval(arguments[0]));" : "window._lastEval;";

    switch (asType) {
      case STRING :
        execScript = "var result = "+execScript+" return result != null ? result.toString() : null;";
        break;
      // BOOLEAN prefixes the double negation and then falls through so OBJECT adds the return,
      // giving return !!(window._lastEval = eval(arguments[0]));.
      case BOOLEAN :
        execScript = "!!" + execScript;
        // fall through
      case OBJECT :
        execScript = "return "+execScript;
    }
    return js.executeScript(execScript, evalScript);
  }

  // Maintain legacy handling of return statements with deprecation warning
  private Object execLegacyEvalScript(String execScript, boolean asString) {

    // A null script only reads window._lastEval again, as in evalScript.
    execScript = execScript == null ? "window._lastEval;"
                                    : "(_lastEval = function () {"+cleanScript(execScript)+"";

    // asString selects the same toString-or-null handling as the STRING case of evalScript.
    execScript = !asString ? "return "+execScript
                                : "var result = "+execScript+" return result != null ? result.toString() : null;";
    return js.executeScript(execScript);
  }

  /**
   * String.valueOf turns a null result into the text "null".
   */
  public String getEval(String javaScript) {
    return String.valueOf(evalScript(javaScript, null, EvalResultType.STRING));
  }
  public String getEval(String javaScript, String fallbackValue) {
    return String.valueOf(evalScript(javaScript, fallbackValue, EvalResultType.STRING));
  }

  /**
   * getEval leaves its result in window._lastEval, and the second script copies that into
   * storedVars, so the order of the two calls matters.
   */
  public String storeEval(String javaScript, String variableName) {

    String result = getEval(javaScript);
    js.executeScript(STOREDVARS +"window._lastEval;", variableName);

    return result;
  }

  /**
   * Same pattern as storeEval, copying window._lastValue written by getValue into storedVars.
   */
  public Object storeValue(By scLocator, String variableName) {

    Object result = getValue(scLocator);
    js.executeScript(STOREDVARS +"window._lastValue;", variableName);

    return result;
  }

  /**
   * Stores the Java value passed as arguments[1] and returns it unchanged.
   */
  public Object storeVariable(String variableName, Object value) {

    js.executeScript(STOREDVARS +"arguments[1];", variableName, value);
    return value;
  }

  public Boolean setCanvasPropertyTrue(By scLocator, String propertyName) {
    return (Boolean)(setCanvasProperty(scLocator, propertyName, true));
  }

  public Boolean setCanvasPropertyFalse(By scLocator, String propertyName) {
    return (Boolean)(setCanvasProperty(scLocator, propertyName, false));
  }

  public Boolean clearCanvasProperty(By scLocator, String propertyName) {
    return (Boolean) setCanvasProperty(scLocator, propertyName, null);
  }

  /**
   * Reads the property before setting it and returns that earlier value, or null when the canvas
   * is not found or the locator is not a ByScLocator. The Boolean wrappers above cast this return
   * value.
   */
  public Object setCanvasProperty(By scLocator, String propertyName, Object value) {

    if (!(scLocator instanceof ByScLocator)) { return null; }

    return executeScript("var canvas = isc.AutoTest.getObject(arguments[0]); var result = canvas ? canvas.getProperty(arguments[1]) : null;" +
                         "if (canvas) canvas.setProperty(arguments[1], arguments[2]); return result;",
                         ((ByScLocator) scLocator).getLocatorString(), propertyName, value);
  }

  // Exact match verify-* convenience methods

  public boolean verifyElementWidth(By by, long expectedWidth) {
    // These four exact checks compare the int from the element with the long expected value, with
    // no tolerance.
    return getElementWidth(by) == expectedWidth;
  }

  public boolean verifyElementHeight(By by, long expectedHeight) {
    return getElementHeight(by) == expectedHeight;
  }

  public boolean verifyElementPositionLeft(By by, long expectedLeft) {
    return getElementPositionLeft(by) == expectedLeft;
  }

  public boolean verifyElementPositionTop(By by, long expectedTop) {
    return getElementPositionTop(by) == expectedTop;
  }

  /**
   * findElements returns an empty list rather than throwing, after waiting up to the implicit wait
   * when nothing matches.
   */
  public boolean verifyElementPresent(By by) {

    List<WebElement> elements = findElements(by);
    return elements != null && !elements.isEmpty();
  }

  public boolean verifyElementVisible(By by) {

    List<WebElement> elements = findElements(by);
    if (elements == null || elements.isEmpty()) {return false;}

    return elements.get(0).isDisplayed();
  }

  public boolean verifyElementSelected(By by) {

    List<WebElement> elements = findElements(by);
    if (elements == null || elements.isEmpty()) {return false;}

    return elements.get(0).isSelected();
  }

  /**
   * Delegates to isc.AutoTest.isElementClickable on the first match; a script error is logged and
   * counted as false.
   */
  public boolean verifyElementClickable(By scLocator) {

    List<WebElement> elements = findElements(scLocator);
    if (elements == null || elements.isEmpty()) {return false;}

    return performJavascriptFunction(elements.get(0), "isElementClickable", null);
  }

  public boolean verifyElementReadyForKeyPresses(By scLocator) {

    List<WebElement> elements = findElements(scLocator);
    if (elements == null || elements.isEmpty()) {return false;}

    return performJavascriptFunction(elements.get(0), "isElementReadyForKeyPresses", null);
  }

  /**
   * WebDriver returns JavaScript whole numbers as Long, hence the cast. With the default tolerance
   * of 10, expected 200 and an actual width of 207 differ by 7 and pass, while 211 fails.
   */
  public boolean verifyCanvasWidth(By scLocator, long expectedWidth) {

    if (!(scLocator instanceof ByScLocator)) { return false; }

    Long actualWidth = (Long) executeScript(
      "var canvas = isc.AutoTest.getObject(arguments[0]); return canvas ? canvas.getVisibleWidth() : null;",
      ((ByScLocator) scLocator).getLocatorString());

    if (actualWidth == null) {return false;}

    // A canvas-specific override wins over valueTolerance when one is set.
    long tolerance = canvasWidthTolerance != null ? canvasWidthTolerance : valueTolerance;

    return Math.abs(actualWidth - expectedWidth) <= tolerance;
  }

  public boolean verifyCanvasHeight(By scLocator, long expectedHeight) {

    if (!(scLocator instanceof ByScLocator)) { return false; }

    Long actualHeight = (Long) executeScript(
      "var canvas = isc.AutoTest.getObject(arguments[0]); return canvas ? canvas.getVisibleHeight() : null;",
      ((ByScLocator) scLocator).getLocatorString());

    if (actualHeight == null) {return false;}

    long tolerance = canvasHeightTolerance != null ? canvasHeightTolerance : valueTolerance;

    return Math.abs(actualHeight - expectedHeight) <= tolerance;
  }

  // compares the element width within elementTolerance
  public boolean verifyElementWidthWithTolerance(By by, long expectedWidth) {

    // findElement throws when nothing matches, so the null check only covers a null locator.
    // Example: expected 100, actual 108, elementTolerance 10 passes.
    WebElement element = findElement(by);
    if (element == null) {return false;}

    long actualWidth = element.getSize().width;

    return Math.abs(actualWidth - expectedWidth) <= elementTolerance;
  }

  // compares the element height within elementTolerance
  public boolean verifyElementHeightWithTolerance(By by, long expectedHeight) {

    WebElement element = findElement(by);
    if (element == null) {return false;}

    long actualHeight = element.getSize().height;

    return Math.abs(actualHeight - expectedHeight) <= elementTolerance;
  }

  public void setAllowJavaScriptToStringMatch(boolean allowJSMatch) {
    allowJavaScriptToStringMatch = allowJSMatch;
  }

  /**
   * An empty list counts as empty only while toString matching is on, because an empty JavaScript
   * array's toString is empty text.
   */
  public boolean verifyValueEmpty(By scLocator) {
    Object value = getValue(scLocator);

    boolean match = value == null ||
                    (value instanceof String && ((String) value).isEmpty()) ||
                    (allowJavaScriptToStringMatch && value instanceof List && ((List) value).isEmpty());

    if (!match) {
      errorStream.println("Non-empty value found: '"+value+"'");
      return false;
    }
    return true;
  }

  /**
   * A null value matches only a null expected value; only a Boolean value is compared, by equals,
   * and any other type logs and fails.
   */
  public boolean verifyValue(By scLocator, Boolean expected) {
    Object value = getValue(scLocator);
    if (value == null) {return expected == null;}

    if (expected == null) {
      return false;
    }
    if (value instanceof Boolean) {
      return regExMatcher.compare(expected, (Boolean) value);
    }
    regExMatcher.printErr("Non-Boolean found: '"+value+"'");

    return false;
  }
  /**
   * Lets verifyValue treat a one-element array such as [5] as the bare value 5.
   */
  private boolean isSingletonList(Object value) {

    return value instanceof List ? ((List) value).size() == 1 : false;
  }

  public boolean verifyValue(By scLocator, Long expected) { return verifyValue(scLocator, expected, false); }
  public boolean verifyValueWithTolerance(By scLocator, Long expected) { return verifyValue(scLocator, expected, true); }
  
  /**
   * Null on either side matches only null on the other. Otherwise the value's runtime type picks
   * the comparator overload. Example with tolerance: expected 100 and value 104.5 go through
   * compare(Long, Double), which converts to Double and reaches ToleranceChecker's compare(Object,
   * Object), where 4.5 is within 10; without tolerance, 100.0 does not equal 104.5.
   */
  private boolean verifyValue(By scLocator, Long expected, boolean withTolerance) {
    
    Object value = getValue(scLocator);
    if (value == null) {return expected == null;}

    if (expected == null) {
      return false;
    }

    if (allowJavaScriptToStringMatch && isSingletonList(value)) {
      value = ((List) value).get(0);
    }
    ValueComparator policy = withTolerance ? tolChecker : regExMatcher;
    if (value instanceof Long) {
      return policy.compare(expected, (Long) value);
    }
    if (value instanceof String) {
      return policy.compare(expected, (String) value);
    }
    if (value instanceof Double) {
      return policy.compare(expected, (Double) value);
    }
    if (value instanceof Integer) {
      return policy.compare(expected, (Integer) value);
    }
    policy.printErr("Can't compare expected Long to the value: '"+value+"'");

    return false;
  }
  /**
   * Both Integer overloads convert to Long, so the expected Integer must not be null.
   */
  public boolean verifyValue(By scLocator, Integer expected) {
    return verifyValue(scLocator, Long.valueOf(expected));
  }
  public boolean verifyValueWithTolerance(By scLocator, Integer expected) {
    return verifyValueWithTolerance(scLocator, Long.valueOf(expected));
  }

  public boolean verifyValue(By scLocator, String expected) { return verifyValue(scLocator, expected, false); }
  public boolean verifyValueWithTolerance(By scLocator, String expected) { return verifyValue(scLocator, expected, true); }

    /**
     * Reads window._lastValue left by the preceding getValue, so the locator is not looked up
     * again.
     */
    private String getLastValueAsString(boolean asJavaScriptString) {
    
    String script = "var value = window._lastValue;";
    if (asJavaScriptString) {
      script += "if (value != null) value = value.toString();";
    }    
    return String.valueOf(js.executeScript(script + " return value"));
  }

  /**
   * With toString matching on, a null value becomes the text "null" so an expected "null" can
   * match. The typed branches run only when the value has that Java type and Operation accepts the
   * expected text for it; everything else compares as text or as a list.
   */
  private boolean verifyValue(By scLocator, String expected, boolean withTolerance) {
    
    Object value = getValue(scLocator);
    if (value == null) {
      if (!allowJavaScriptToStringMatch) {
        return expected == null;
      }
      value = "null";
    } else if (expected == null) {
      return false;
    }
    
    ValueComparator policy = withTolerance ? tolChecker : regExMatcher;

    if (haveBooleans(expected, value)) {
      return policy.compare(expected, (Boolean) value);
    }
    if (haveIntegers(expected, value)) {
      return policy.compare(expected, (Integer) value);
    }
    if (haveDoubles(expected, value)) {
      return policy.compare(expected, (Double) value);
    }
    if (haveLongs(expected, value)) {
      return policy.compare(expected, (Long) value);
    }
    boolean match = haveLists(expected, value) ? policy.compare(expected, (List)value) :
                                                 policy.compare(expected, String.valueOf(value));
    // Java prints a List as [1, 2] while JavaScript's toString gives 1,2, so a failed match is
    // retried against the browser's string form of the same value.
    if (!match && allowJavaScriptToStringMatch) {

      String expectedJS = expected;
      if (value instanceof List && withTolerance && expectedJS.matches("")) {
        expectedJS = expectedJS.trim().replaceAll("", " ").replaceAll(" ", ",");
      }
      match = policy.compare(expectedJS, getLastValueAsString(true));
    }
    if (!match) {policy.printErr("Expected: '" + expected + "', found: '" + value + "'");}

    return match;
  }

  // verify-text* convenience methods

  public boolean verifyTextPresent(String expected) {
    // Surrounding the text with asterisks lets it match anywhere in the page body.
    return verifyText(By.tagName("body"), "*"+expected+"*");
  }

  public boolean verifyText(By by) {
    return verifyText(by, "");
  }

  /**
   * A missing element fails at once; otherwise the whole trimmed text has to match the trimmed
   * pattern, not just part of it.
   */
  public boolean verifyText(By by, String expected) {

    String value = getText(by);
    if (value == null) {return false;}

    if (expected == null) {expected = "";}

    String pattern = getPatternRegEx(expected, spacesMatchAllWhitespace);

    boolean match = Pattern.matches(pattern.trim(), value.trim());
    if (!match) {errorStream.println("Expected: '" + expected + "', found: '" + value + "'");}

    return match;
  }

  public boolean verifyTextPresent(By by, String expected) {
    return verifyText(by, "*" + expected + "*");
  }

  /**
   * Same whole-string matching as verifyText, applied to the page title.
   */
  public boolean verifyTitle(String expected) {

    String value = getTitle();
    if (value == null) {return false;}

    if (expected == null) {expected = "";}

    String pattern = getPatternRegEx(expected, spacesMatchAllWhitespace);

    boolean match = Pattern.matches(pattern.trim(), value.trim());
    if (!match) {errorStream.println("Expected: '" + expected + "', found: '" + value + "'");}

    return match;
  }

  // verify-table* methods

  public boolean verifyTable(By scLocator, long row, long col, String expected) {

    // findElement throws when nothing matches, so the first null branch covers only a null
    // locator; a null cell value matches only a null expectation.
    WebElement element = findElement(scLocator);
    if (element == null) {return expected == null;}

    String cellValue = getTable(scLocator, row, col);
    if (cellValue == null) {return expected == null;}

    String pattern = getPatternRegEx(expected, spacesMatchAllWhitespace);

    boolean match = Pattern.matches(pattern.trim(), cellValue.trim());
    if (!match) {errorStream.println("Expected: '" + expected + "', found: '" + cellValue + "'");}

    return match;
  }

  public boolean verifyTable(By scLocator, long row, long col) {
    return verifyTable(scLocator, row, col, "");
  }

  // assert-eval methods
  
  //No RegEx handling here, you need the special ones to distinguish numbers from strings

  public boolean assertEval(String javaScript) {
    // With toString matching on, the expected value is the empty string; otherwise it is null, so
    // a null or undefined result is required.
    return assertEval(javaScript, allowJavaScriptToStringMatch ? "" : null);
  }

  /**
   * A String expected value binds to the String overload at compile time, so this one handles
   * numbers, booleans and other objects by equals.
   */
  public boolean assertEval(String javaScript, Object expected) {
    return assertEval(javaScript, expected, false);
  }

  public boolean assertEval(String javaScript, Object expected, boolean asJavaScriptString) {

    Object result;
    try {
      result = evalScript(javaScript, null, asJavaScriptString);
    } catch (JavascriptException je) {

      // Backwards compatibility mode for any legacy tests which pass JavaScript code
      // containing bare return statements: wrap it in a function and warn.
      
      String message = je.getMessage();
      // Only a JavascriptException that complains about a return outside a function gets the
      // legacy retry; any other is rethrown.
      if (message == null || !message.toLowerCase().contains(RETURN_NOT_IN_FUNCTION)) {
        throw je;
      }
      result = execLegacyEvalScript(javaScript, asJavaScriptString);
      errorStream.println("JavaScript passed to eval APIs should not contain return statements; support for this may be removed in future releases");
    }
    // Example: an expected Integer 3 never equals the Long 3 that WebDriver returns, so the check
    // below repeats against the string form.
    boolean match = expected == null ? result == null : expected.equals(result);
    
    // The retry passes a null script so evalScript reads window._lastEval instead of running the
    // script, and its side effects, a second time.
    if (!match && !asJavaScriptString && allowJavaScriptToStringMatch)
      return assertEval(null, String.valueOf(expected), true);

    if (!match) {errorStream.println("Expected: '" + expected + "', found: '" + result + "'");}
    
    return match;
  }
  
  public boolean assertEval(String javaScript, String expected) {
    return assertEval(javaScript, expected, false);
  }
  
  /**
   * Matches the trimmed string form of the result against the pattern of the expected text; this
   * overload has no legacy return-statement fallback.
   */
  public boolean assertEval(String javaScript, String expected, boolean asJavaScriptString) {

    Object result = evalScript(javaScript, null, asJavaScriptString);

    if (result == null) {
      if (!allowJavaScriptToStringMatch) {
        return expected == null;
      }
      result = "null";

    } else if (expected == null) {
      return false;
    }
    // Called without replaceSpaces, unlike the text checks, which pass spacesMatchAllWhitespace.
    String pattern = getPatternRegEx(expected);
    
    boolean match = Pattern.matches(pattern.trim(), String.valueOf(result).trim());
    if (!match && !asJavaScriptString && allowJavaScriptToStringMatch)
      return assertEval(null, expected, true);

    if (!match) {errorStream.println("Expected: '" + expected + "', found: '" + result + "'");}
    
    return match;
  }
  
  // Pattern utility methods

  private static String getPatternRegEx(String pattern) {
    // Calls the two-argument form with replaceSpaces false.
    return getPatternRegEx(pattern, false);
  }

  private static String getPatternRegEx(String pattern, boolean replaceSpaces) {

    // Text after the first colon, or the whole string when there is no colon, because indexOf
    // returns -1; for example glob:a*b gives a*b.
    String suffix = pattern.substring(pattern.indexOf(":") + 1);
    String regex = null;

    if (pattern.startsWith("regex:") || pattern.startsWith("regexp:")) {

      regex = "" + suffix;

    } else if (pattern.startsWith("regexi:") || pattern.startsWith("regexpi:")) {

      regex = "" +
                suffix;
    } else if (pattern.startsWith("exact:")) {

      // Not case-insensitive
      regex = suffix.replaceAll("", "\\\\$1");

    } else if (pattern.startsWith("glob:")) {

      pattern = suffix;
    }
    // Input without a regex prefix, including glob text whose prefix was dropped above, has
    // asterisks turned into .* and question marks into a single dot.
    if (regex == null) {
      
      regex = "" + pattern.replaceAll("", "\\\\$1")
        .replace("*", ".*")
        .replace("?", ".");
    }
    return replaceSpaces ? regex.replace(" ","") : regex;
  }

  // return a List containing:
  // the ECMAScript-friendly RegExp pattern in element 0
  // the ECMAScript-friendly flags in element 1
  private static List<String> getPatternRegExForJavaScript(String pattern, boolean replaceSpaces) {

    // Builds the pattern with the Java rules first and then adjusts it for a JavaScript RegExp.
    String regex = getPatternRegEx(pattern, replaceSpaces);
    String modifiers = "";

    if (regex.startsWith("")) {
      regex = regex.substring(4);
      // Replaces every dot not preceded by a backslash with [^], which in JavaScript matches any
      // character including line breaks.
      regex = regex.replaceAll("(?<!\\\\)\\.", "[^]");
    }
    if (regex.startsWith("")) {
      regex = regex.substring(4);
      modifiers = modifiers + "";
    }

    return Arrays.asList(regex, modifiers);
  }

  /**
   * Compares by equals after parsing expected text into the value's type, and matches strings as
   * trimmed whole-string patterns. Mismatch messages go to errorStream only while showErrs is
   * true.
   */
  private class RegExMatcher implements ValueComparator {

    /**
     * waitForValue turns this off during each poll and back on in a finally block, so routine
     * failures are not printed on every tick.
     */
    boolean showErrs = true;

    public void showErrors() { showErrs = true; }
    public void hideErrors() { showErrs = false; }

    public void printErr(String message) { if (showErrs) { errorStream.println(message); } }

    /**
     * Both null counts as a match; otherwise equals decides, so Long 5 and Integer 5 differ, which
     * is why the typed overloads convert first.
     */
    public boolean compare(Object expected, Object value) {

      boolean match = expected == null ? value == null : expected.equals(value);
      if (!match) {
        printErr("Expected: '" + expected + "', found: '" + value + "'");
      }
      return match;
    }

    /**
     * The number becomes a pattern string, so its text form is matched against the trimmed value.
     */
    public boolean compare(Long expected, String value) {
      return compare(expected == null ? null : expected.toString(), value);
    }

    public boolean compare(Long expected, Integer value) {
      return compare(expected, Long.valueOf(value));
    }

    /**
     * Converting to Double makes 5 and 5.0 equal.
     */
    public boolean compare(Long expected, Double value) {
      return compare(Double.valueOf(expected), value);
    }

    /**
     * These parsers throw NumberFormatException on text of the wrong kind, such as 1.5 for
     * Integer; verifyValue calls them only after the matching have* check accepts the text.
     */
    public boolean compare(String expected, Integer value) {
      return compare(expected == null ? null : Integer.parseInt(expected), value);
    }

    public boolean compare(String expected, Long value) {
      return compare(expected == null ? null : Long.parseLong(expected), value);
    }

    public boolean compare(String expected, Double value) {
      return compare(expected == null ? null : Double.parseDouble(expected), value);
    }

    /**
     * Boolean.valueOf yields true only for the text true in any letter case; every other text
     * becomes false.
     */
    public boolean compare(String expected, Boolean value) {
      return compare(expected == null ? null : Boolean.valueOf(expected), value);
    }

    public boolean compare(String expected, List value) {
      return compare(expected, String.valueOf(value));
    }

    /**
     * Both sides are trimmed and the whole value has to match.
     */
    public boolean compare(String expected, String value) {
      
      String pattern = getPatternRegEx(expected);
      return Pattern.matches(pattern.trim(), value.trim());
    }
  }

  /**
   * Shares RegExMatcher's conversions but accepts numbers that differ by at most valueTolerance
   * and compares lists element by element; other pairs use the inherited checks.
   */
  private class ToleranceChecker extends RegExMatcher {

    public boolean compare(Object expected, Object value) {

      if (expected instanceof Number && value instanceof Number) {
        // Example: expected 100 and value 108 differ by 8, within the default 10; 111 differs by
        // 11 and fails with a message.
        double error = Math.abs(((Number) value).doubleValue() - ((Number) expected).doubleValue());
        
        if (error > valueTolerance) {
          printErr("Expected '" + expected + "' and found: '" + value + "' values differ by more than " +
            valueTolerance);
          return false;
        }
        return true;
      }
      if (expected instanceof List && value instanceof List) {
        return compare((List) expected, (List) value);
      }
      return super.compare(expected, value);
    }

    /**
     * Operation parses the expected text into a list of doubles, which is then compared element by
     * element.
     */
    public boolean compare(String expected, List value) {
      return compare(Operation.parseDoubleList(expected), value);
    }

    /**
     * Lengths must match first; each pair then goes through compare(Object, Object), so numbers
     * get the tolerance and others equality, and the first failing pair stops the loop.
     */
    public boolean compare(List expected, List value) {

      int nValue = value.size();
      int nExpected = expected.size();

      if (nValue != nExpected) {
        printErr("Expected and found Java arrays have different lengths: '" + expected + "' != '" + value + "'");
        return false;
      }
      for (int i = 0; i < nValue; i++) {
        if (!compare(expected.get(i), value.get(i))) {
          return false;
        }
      }
      return true;
    }

    public boolean compare(String expected, String value) {

      String[] values = value.split("");
      String[] expecteds = expected.split("");

      if (values.length != expecteds.length) {
        printErr("Expected and found String-format arrays have different lengths: '" +
                  expected + "' != '" + value + "'");
        return false;
      }
      for (int i = 0; i < values.length; i++) {
        // Token pairs that both parse as doubles are compared within valueTolerance; any other
        // pair falls back to RegExMatcher's pattern match.
        boolean result = Operation.isDouble(values[i]) && Operation.isDouble(expecteds[i]) ?
          compare(Operation.parseDouble(expecteds[i]), Operation.parseDouble(values[i])) :
          super.compare(expecteds[i], values[i]); // handle non-numeric Strings with original pattern-matcher
        if (!result) { return false; }
      }
      return true;
    }
  }

  /**
   * These predicates guard the casts and parses in verifyValue: the value's Java type and
   * Operation's view of the expected text have to agree.
   */
  private static boolean haveIntegers(String expected, Object value) {
    
    return value instanceof Integer && Operation.isInteger(expected);
  }

  private static boolean haveLongs(String expected, Object value) {
    
    return value instanceof Long && Operation.isLong(expected);
  }

  private static boolean haveDoubles(String expected, Object value) {
    
    return value instanceof Double && Operation.isDouble(expected);
  }

  private static boolean haveBooleans(String expected, Object value) {
    
    return value instanceof Boolean && Operation.isBoolean(expected);
  }

  private static boolean haveLists(String expected, Object value) {
    
    return value instanceof List && Operation.isDoubleList(expected);
  }

  // wait-for* methods

  public boolean waitForElementClickable(By scLocator) {
    // A timeout of 0 makes Waiter use the default timeout; the single-argument wait methods below
    // all rely on this.
    return waitForElementClickable(scLocator, 0);
  }

  /**
   * Waits until isc.AutoTest.isElementClickable reports true for the first match.
   */
  public boolean waitForElementClickable(By scLocator, long timeoutInSeconds) {

    return waitForJavascriptFunction(scLocator, "isElementClickable", null, null, Duration.ofSeconds(timeoutInSeconds));
  }

  public boolean waitForElementNotClickable(By scLocator) {
    return waitForElementNotClickable(scLocator, 0);
  }

  public boolean waitForElementNotClickable(By scLocator, long timeoutInSeconds) {

    return waitForNotJavascriptFunction(scLocator, "isElementClickable", null, null, Duration.ofSeconds(timeoutInSeconds));
  }

  // wait-for-element* and wait-for-text methods

  public boolean waitForElementVisible(By by) {
    return waitForElementVisible(by, 0);
  }

  /**
   * Only the first match is checked; an empty result counts as not yet visible.
   */
  public boolean waitForElementVisible(By by, long timeoutInSeconds) {

    return new Waiter(Duration.ofSeconds(timeoutInSeconds)) {
      boolean success(List<WebElement> results, String notUsed) {
        return !results.isEmpty() ? results.get(0).isDisplayed() : false;
      }
    }.waitFor(by, null);
  }

  public boolean waitForElementPresent(By by) {
    return waitForElementPresent(by, 0);
  }

  public boolean waitForElementPresent(By by, long timeoutInSeconds) {

    return new Waiter(Duration.ofSeconds(timeoutInSeconds)) {
      boolean success(List<WebElement> results, String notUsed) {
        return !results.isEmpty();
      }
    }.waitFor(by, null);
  }

  public boolean waitForElementNotPresent(By by) {
    return waitForElementNotPresent(by, 0);
  }

  public boolean waitForElementNotPresent(By by, long timeoutInSeconds) {

    return new Waiter(Duration.ofSeconds(timeoutInSeconds)) {
      boolean success(List<WebElement> results, String notUsed) {
        return results.isEmpty();
      }
    }.waitFor(by, null);
  }

  public boolean waitForElementNotVisible(By by) {
    return waitForElementNotVisible(by, 0);
  }

  /**
   * No match at all also counts as not visible, so a removed element ends the wait successfully.
   */
  public boolean waitForElementNotVisible(By by, long timeoutInSeconds) {

    return new Waiter(Duration.ofSeconds(timeoutInSeconds)) {
      boolean success(List<WebElement> results, String notUsed) {
        return results.isEmpty() ? true : !results.get(0).isDisplayed();
      }
    }.waitFor(by, null);
  }

  public boolean waitForElementReadyForKeyPresses(By scLocator) {
    return waitForElementReadyForKeyPresses(scLocator, 0);
  }

  public boolean waitForElementReadyForKeyPresses(By scLocator, long timeoutInSeconds) {

    return waitForJavascriptFunction(scLocator, "isElementReadyForKeyPresses", null, null, Duration.ofSeconds(timeoutInSeconds));
  }

  public boolean waitForElementInViewport(By scLocator) {
    return waitForElementInViewport(scLocator, 0);
  }

  public boolean waitForElementInViewport(By scLocator, long timeoutInSeconds) {

    return waitForJavascriptFunction(scLocator, "isElementInViewport", null, null, Duration.ofSeconds(timeoutInSeconds));
  }

  public boolean waitForCanvasDone(By scLocator) { return waitForCanvasDone(scLocator, 0); }

  public boolean waitForCanvasDone(By scLocator, long timeoutInSeconds) {

    return waitForJavascriptFunction(scLocator, "isCanvasDone", null, null, Duration.ofSeconds(timeoutInSeconds));
  }

  public boolean waitForGridDone(By scLocator) { return waitForGridDone(scLocator, 0); }

  /**
   * includeEdits null leaves the choice to isc.AutoTest.isGridDone.
   */
  public boolean waitForGridDone(By scLocator, long timeoutInSeconds) { return waitForGridDone(scLocator, null, timeoutInSeconds); }

  public boolean waitForGridDone(By scLocator, Boolean includeEdits) { return waitForGridDone(scLocator, includeEdits, 0); }

  /**
   * includeEdits becomes the second script argument after the element; the second optional
   * argument is dropped whenever an element is passed.
   */
  public boolean waitForGridDone(By scLocator, Boolean includeEdits, long timeoutInSeconds) {

    return waitForJavascriptFunction(scLocator, "isGridDone", includeEdits, null, Duration.ofSeconds(timeoutInSeconds));
  }

  public boolean waitForTileGridDone(By scLocator) { return waitForTileGridDone(scLocator, 0); }

  public boolean waitForTileGridDone(By scLocator, long timeoutInSeconds) {

    return waitForJavascriptFunction(scLocator, "isTileGridDone", null, null, Duration.ofSeconds(timeoutInSeconds));
  }

  public boolean waitForTileLayoutDone(By scLocator) { return waitForTileLayoutDone(scLocator, 0); }

  public boolean waitForTileLayoutDone(By scLocator, long timeoutInSeconds) {

    return waitForJavascriptFunction(scLocator, "isTileLayoutDone", null, null, Duration.ofSeconds(timeoutInSeconds));
  }

  public boolean waitForFormDone(By scLocator) { return waitForFormDone(scLocator, 0); }

  public boolean waitForFormDone(By scLocator, long timeoutInSeconds) {

    return waitForJavascriptFunction(scLocator, "isFormDone", null, null, Duration.ofSeconds(timeoutInSeconds));
  }

  public boolean waitForItemDone(By scLocator) { return waitForItemDone(scLocator, 0); }

  public boolean waitForItemDone(By scLocator, long timeoutInSeconds) {

    return waitForJavascriptFunction(scLocator, "isItemDone", null, null, Duration.ofSeconds(timeoutInSeconds));
  }

  public boolean waitForSystemDone() { return waitForSystemDone(0); }

  /**
   * Uses the accumulated config when any setSystemDoneInclude setter has run, else both flags
   * false.
   */
  public boolean waitForSystemDone(long timeoutInSeconds) {
    return systemDoneConfig != null ?
      waitForSystemDone(systemDoneConfig, timeoutInSeconds) :
      waitForSystemDone(false, false, timeoutInSeconds);
  }

  public boolean waitForSystemDone(Boolean includeRedraws) { return waitForSystemDone(includeRedraws, false, 0); }

  public boolean waitForSystemDone(Boolean includeRedraws, Boolean includeEdits) {
    return waitForSystemDone(includeRedraws, includeEdits, 0);
  }

  /**
   * A null locator makes performJavascriptFunction pass the two flags as arguments[0] and
   * arguments[1] with no element.
   */
  public boolean waitForSystemDone(Boolean includeRedraws, Boolean includeEdits, long timeoutInSeconds) {

    return waitForJavascriptFunction(null, "isSystemDone", includeRedraws, includeEdits, Duration.ofSeconds(timeoutInSeconds));
  }

  public boolean waitForSystemDone(String includePropList) {
    return waitForSystemDone(includePropList, 0);
  }

  /**
   * The property list is converted to JSON by SystemDoneConfig and sent as the first script
   * argument.
   */
  public boolean waitForSystemDone(String includePropList, long timeoutInSeconds) {
    String config = SystemDoneConfig.toJson(includePropList);
    return waitForJavascriptFunction(null, "isSystemDone", config, null, Duration.ofSeconds(timeoutInSeconds));
  }

  public boolean waitForSystemDone(SystemDoneConfig config) {
    return waitForSystemDone(config, 0);
  }

  /**
   * config must not be null, since its JSON is built before the wait starts.
   */
  public boolean waitForSystemDone(SystemDoneConfig config, long timeoutInSeconds) {
    return waitForJavascriptFunction(null, "isSystemDone", config.toJson(), null, Duration.ofSeconds(timeoutInSeconds));
  }

  // wait-for-* methods for cross-platform controls

  public boolean waitForText(By by, String expected) {
    return waitForText(by, expected, 0);
  }

  /**
   * The pattern is built once and reaches success through waitFor's argument, which shadows the
   * outer variable; the text is read again on every tick.
   */
  public boolean waitForText(By by, String expected, long timeoutInSeconds) {

    String pattern = getPatternRegEx(expected, spacesMatchAllWhitespace);

    return new Waiter(Duration.ofSeconds(timeoutInSeconds)) {
      boolean success(List<WebElement> results, String pattern) {
        if (results.isEmpty()) { return false; }

        // The silent getText form avoids logging a missing element on every poll.
        String value = getText(by, true);

        if (pattern == null) {return value == null;}
        if (value == null) { return false; }

        return Pattern.matches(pattern.trim(), value.trim());
      }
    }.waitFor(by, pattern);
  }

  public boolean waitForHoverTextPresent(String expected) {
    return waitForHoverTextPresent(expected, 0);
  }

  public boolean waitForHoverTextPresent(String expected, long timeoutInSeconds) {

    if (!expected.matches("")) {
      expected = "regex:" + expected;
    }
    // Element 0 is the RegExp source and element 1 its flags, as returned by
    // getPatternRegExForJavaScript.
    List<String> newRegExpArgs = getPatternRegExForJavaScript(expected, spacesMatchAllWhitespace);
    String pattern = newRegExpArgs.get(0);
    String modifiers = newRegExpArgs.get(1);

    String script =
      "var hover = isc.Hover.hoverCanvas;" +
      "if (hover == null || !hover.isDrawn() || !hover.isVisible()) return false;" +
      " return hover.contents.search(new RegExp(arguments[0],\"" + modifiers + "";

    // The pattern goes in as arguments[0] through the varargs waitForCondition, so it is not
    // spliced into the script.
    return waitForCondition(script, timeoutInSeconds, pattern);
  }

  public boolean waitForValue(By scLocator, Object expected) {
    return waitForValue(scLocator, expected, 0);
  }

  /**
   * The expected value's runtime type picks the verifyValue overload; Double and other types go
   * through their String form, so 2.5 is checked as "2.5".
   */
  public boolean waitForValue(final By scLocator, Object expected, long timeoutInSeconds) {

    return new Waiter(Duration.ofSeconds(timeoutInSeconds)) {
      boolean success(List<WebElement> results, String notUsed) {

        if (results.isEmpty()) {return false;}

        boolean success;
        // Errors stay hidden for the whole check, and the finally block restores them even when
        // the check throws.
        regExMatcher.hideErrors();
        try {

          if (expected instanceof Long) {
            success = verifyValue(scLocator, (Long) expected);
          }
          else if (expected instanceof Integer) {
            success = verifyValue(scLocator, (Integer) expected);
          }
          else if (expected instanceof Boolean) {
            success = verifyValue(scLocator, (Boolean) expected);
          }
          else {
            success = verifyValue(scLocator, String.valueOf(expected));
          }
        } finally {
          regExMatcher.showErrors();
        }
        return success;
      }
    }.waitFor(scLocator, null);
  }

  public boolean waitForCondition(String javaScript) {
    return waitForCondition(javaScript, 0);
  }

  /**
   * The script runs through evalScript with BOOLEAN, so any truthy result counts.
   */
  public boolean waitForCondition(String javaScript, long timeoutInSeconds) {

    return new Waiter(Duration.ofSeconds(timeoutInSeconds)) {
      boolean success(List<WebElement> results, String javaScript) {
        try {
          if (!Boolean.TRUE.equals(evalScript(javaScript, null, EvalResultType.BOOLEAN))) {
            return false;
          }
          return true;

        } catch (StaleElementReferenceException|NoSuchWindowException|NoSuchSessionException e) {
          // Waiter.waitFor catches a stale reference and keeps polling, while a lost window or
          // session escapes the wait; other exceptions are logged and count as not yet true.
          throw e;
        } catch (Exception e) {
          errorStream.println("Exception in executeScript(): " + javaScript + ":" + e);
          e.printStackTrace(errorStream);
        }
        return false;
      }
    }.waitFor(null, javaScript);
  }

  /**
   * Unlike the eval form, the script runs directly through executeScript with the varargs as
   * arguments[0] onwards, so it needs an explicit return and must yield exactly Boolean true.
   */
  public boolean waitForCondition(String javaScript, long timeoutInSeconds, final Object... argument) {

    return new Waiter(Duration.ofSeconds(timeoutInSeconds)) {
      boolean success(List<WebElement> results, String javaScript) {
        try {
          if (!Boolean.TRUE.equals(js.executeScript(javaScript, argument))) {
            return false;
          }
          return true;

        } catch (StaleElementReferenceException|NoSuchWindowException|NoSuchSessionException e) {
          throw e;
        } catch (Exception e) {
          errorStream.println("Exception in executeScript(): " + javaScript + ":" + e);

          e.printStackTrace(errorStream);
        }
        return false;
      }
    }.waitFor(null, javaScript);
  }

  public boolean waitForEval(String javaScript, String expected) {
    return waitForEval(javaScript, expected, 0);
  }

  public boolean waitForEval(String javaScript, String expected, long timeoutInSeconds) {

    // The expected pattern is built once; each tick evaluates the script again and matches its
    // trimmed string result.
    String pattern = getPatternRegEx(expected).trim();

    return new Waiter(Duration.ofSeconds(timeoutInSeconds)) {
      boolean success(List<WebElement> results, String javaScript) {
        try {
          if (!Pattern.matches(pattern, getEval(javaScript).trim())) {
            return false;
          }
          return true;

        } catch (StaleElementReferenceException|NoSuchWindowException|NoSuchSessionException e) {
          throw e;
        } catch (Exception e) {
          errorStream.println("Exception in executeScript(): " + javaScript + ":" + e);
          e.printStackTrace(errorStream);
        }
        return false;
      }
    }.waitFor(null, javaScript);
  }

  /**
   * Uses WebDriverWait on the wrapped driver; a zero timeout is not replaced by the default here,
   * and a timeout returns false instead of throwing.
   */
  public boolean waitForFrameToLoad(String frameLocator, long timeoutInSeconds) {
    // The frame counts as loaded once it is available and has been switched to

    WebDriverWait wait = new WebDriverWait(this.driver, Duration.ofSeconds(timeoutInSeconds));
    try {
      final ExpectedCondition<WebDriver> frameAvailable = ExpectedConditions.frameToBeAvailableAndSwitchToIt(frameLocator);
      wait.until(
        driver -> frameAvailable.apply(driver));
      return true;
    } catch (TimeoutException e) {
      return false;
    }
  }

  /**
   * With a null locator the function runs without an element; otherwise at least one element has
   * to match and the function has to return true for the first one.
   */
  private boolean waitForJavascriptFunction(By by,
                                            final String methodName,
                                            final Object argument1,
                                            final Object argument2,
                                            Duration timeout) {

    boolean success = new Waiter(timeout) {
      boolean success(List<WebElement> results, String name) {
        return by == null ? performJavascriptFunction(null, name, argument1, argument2) :
                            !results.isEmpty() && performJavascriptFunction(results.get(0), name, argument1, argument2);
      }
    }.waitFor(by, methodName);

    if (!hoverConfigured && success && by instanceof ByScLocator) {
      // set a hover delay once, after the first successful wait on an scLocator
      executeScript("isc.Canvas.addProperties({hoverDelay:1000})");
      hoverConfigured = true;
    }
    return success;
  }

  /**
   * Succeeds when no element matches or the function is not true for the first match.
   */
  private boolean waitForNotJavascriptFunction(By by,
                                               final String methodName,
                                               final Object argument1,
                                               final Object argument2,
                                               Duration timeout) {

    return new Waiter(timeout) {
      boolean success(List<WebElement> results, String name) {
        return by == null ? !performJavascriptFunction(null, name, argument1, argument2) :
                            results.isEmpty() || !performJavascriptFunction(results.get(0), name, argument1, argument2);
      }
    }.waitFor(by, methodName);
  }

  /**
   * Subclasses supply success; waitFor repeats lookup and test until success or the tick budget
   * runs out.
   */
  private abstract class Waiter {

    /**
     * Copied from the outer timeout when the Waiter is constructed, so later changes to the
     * default do not affect a running wait.
     */
    private Duration timeout = SmartClientWebDriver.this.timeout;

    public Waiter(Duration timeout) {

      // A zero or negative timeout keeps the default, which is how the 0 passed by the convenience
      // overloads selects it.
      if (timeout.toMillis() > 0) {
        this.timeout = timeout;
      }
    }

    List<WebElement> operation(By by) {
      return by == null ? Collections.emptyList() : findElements(by);
    }

    abstract boolean success(List<WebElement> results, String argument);

    public boolean waitFor(By by, String argument) {

      int tick = 0;
      // Example: 30 s gives 300 ticks, and the loop runs ticks 0 through 300.
      long maximumTicks = timeout.toMillis() / WAIT_QUANTUM_MILLIS;

      try {

        for (; tick <= maximumTicks; tick++) {
          List<WebElement> elements = operation(by);
          try {

            if (success(elements, argument)) {

              for (WebElement element : elements) {
                // A stale element here throws into the catch below, so polling goes on instead of
                // reporting success.
                element.getLocation();// touch each element so a stale reference is detected
              }
              return true;
            }

            // Sleeps only after a failed check, so an immediate success returns without delay.
            Thread.sleep(WAIT_QUANTUM_MILLIS);

          } catch (StaleElementReferenceException e) {
            // A stale reference during a check costs one interval and polling continues.
            Thread.sleep(WAIT_QUANTUM_MILLIS);
          }
        }
        return false;

      } catch (InterruptedException e) {
        // An interrupted sleep is logged and the wait reports failure.
        errorStream.println("WebDriver.waiter interrupted: " + e);
        return false;
      }
    }
  }

  // call an isc.AutoTest method, loading the ISC Core module if isc is not defined
  private boolean performJavascriptFunction(WebElement element, String methodName, Object methodArg) {

    // Passes null as the second function argument.
    return performJavascriptFunction(element, methodName, methodArg, null);
  }

  // call an isc.AutoTest method, loading the ISC Core module if isc is not defined
  private boolean performJavascriptFunction(WebElement element,
                                            String methodName,
                                            Object methodArg1,
                                            Object methodArg2) {

    try {
      // The script always has two argument slots; the element, when given, fills the first and
      // methodArg2 is left out.
      String script = "return isc.AutoTest." + methodName + "(arguments[0],arguments[1])";

      Boolean done = element == null ?
        (Boolean) js.executeScript(script, methodArg1, methodArg2) :
        (Boolean) js.executeScript(script, element, methodArg1);

      // Anything other than Boolean true, including null or undefined, counts as not done.
      if (!Boolean.TRUE.equals(done)) {
        return false;
      }
      return true;

    } catch (StaleElementReferenceException |NoSuchWindowException|NoSuchSessionException e) {
      // Rethrown so Waiter can retry a stale reference and a closed window or session can end the
      // wait.
      throw e;

    } catch (Exception e) {

      // When isc is not yet defined, loading the core module is attempted and the call still
      // returns false, so the caller's next poll tries again.
      if (e.toString().contains("isc is not defined") && loadIsomorphicCore()) {
        errorStream.println("Waiting for the ISC Core module to load...");
      } else {
        errorStream.println("Exception in WebDriver."+methodName+":" + e);
        e.printStackTrace(errorStream);
      }
      return false;
    }
  }

  /**
   * Only http and https URLs in any letter case count as absolute; url must not be null.
   */
  private static boolean isAbsoluteUrl(String url) {
    return url.matches("(?i)^https?://.*");
  }

  /**
   * Called after each page load: tolerances return to defaults, all 256 modifier counters go to
   * zero and actions is reset.
   */
  private void reset() {

    clearTolerances();

    for (int i = 0; i < keysDown.length; i++) {
      keysDown[i] = 0;
    }

    actions.reset();
  }

  /**
   * null is ignored, keeping the previous base.
   */
  public void setBaseUrl(String baseUrl) {
    if (baseUrl != null) {
      this.baseUrl = baseUrl;
    }
  }

  public void get(String relativeUrl) {

    get(relativeUrl, true);
  }

  /**
   * Order: maximize, load, reset state, then start server log capture when the mode is ALL.
   */
  public void get(String relativeUrl, boolean maximize) {

    if (maximize)
      manage().window().maximize();

    driver.get(buildCompleteTestURL(baseUrl, relativeUrl));
    reset();

    if (serverLogMode == ServerLogMode.ALL) {captureServerLogs();}
  }

  /**
   * Example: 2500 ms gives two 1 s sleeps, each after a getWindowHandle check, then 500 ms.
   */
  public void pause(long waitInMillis) {

    try {
      final long timeoutInSeconds = waitInMillis / 1000;
      for (int s = 0 ;  s < timeoutInSeconds ; s++) {
        // this call will throw an exception if the browser is no longer around
        getWindowHandle();
        Thread.sleep(1000);
      }

      Thread.sleep(waitInMillis % 1000);

    } catch (InterruptedException | NoSuchSessionException | NoSuchWindowException e) {
      // Interruptions and a lost session or window are logged, not rethrown, so the caller carries
      // on.
      errorStream.println("Pause of " + waitInMillis + "ms interrupted: " + e.getMessage());
      e.printStackTrace(errorStream);
    }
  }

  public void selectWindowByName(String name) {
    switchTo().window(name);
  }

  /**
   * Switches into each handle in the set's iteration order and compares titles; an empty or null
   * title stops at the first handle visited. With no match it switches back to the original window
   * before throwing.
   */
  public void selectWindowByTitle(String title) {

    final String originalHandle = getWindowHandle();
    final Set<String> windowHandles = getWindowHandles();

    for (final String handle : windowHandles) {
      switchTo().window(handle);

      if (StringUtils.isEmpty(title)) {
        return;
      }
      if (title.equals(getTitle())) {
        return;
      }
    }
    switchTo().window(originalHandle);

    throw new IllegalArgumentException("Unable to find window with title: " + title);
  }

  /**
   * An empty locator selects the first window visited; name=x selects by name x, title=x by title
   * x, and any other text is used as a window name.
   */
  void selectWindow(String windowLocator) {

    if (StringUtils.isEmpty(windowLocator)) {
      selectWindowByTitle(windowLocator);
      return;
    }

    if (windowLocator.matches("(name|title)\\=.*")) {
      final int splitIndex = windowLocator.indexOf("=");
      final String type = windowLocator.substring(0, splitIndex);
      final String value = windowLocator.substring(splitIndex + 1);

      switch (type) {
      case "name":
        windowLocator = value;
        break;
      case "title":
        selectWindowByTitle(value);
        return;
      default:
        throw new IllegalArgumentException("Unsupported window locator: " + windowLocator);
      }
    }
    selectWindowByName(windowLocator);
  }

  boolean waitForAndSelectWindow(String windowLocator) {
    return waitForAndSelectWindow(windowLocator, 0);
  }

  /**
   * Any exception from selectWindow counts as not yet found, so the wait keeps retrying until the
   * window appears or time runs out.
   */
  boolean waitForAndSelectWindow(String windowLocator, long timeoutInSeconds) {

    return new Waiter(Duration.ofSeconds(timeoutInSeconds)) {
      boolean success(List<WebElement> results, String windowLocator) {
        try {

          selectWindow(windowLocator);
          return true;

        } catch (Exception e) {
          return false;
        }
      }
    }.waitFor(null, windowLocator);
  }

  public void scrollIntoViewIfNeeded(By by) {

    scrollIntoViewIfNeeded(by, null);
  }

  /**
   * Other locators always call DOM scrollIntoView and report true; a ByScLocator lets the
   * framework decide, and only when it actually scrolled does the method wait for the element to
   * be in the viewport and then notify the framework.
   */
  public boolean scrollIntoViewIfNeeded(By by, WebElement element) {

    if (!(by instanceof ByScLocator)) {
      if (element == null) {element = findElement(by);}
      js.executeScript("arguments[0].scrollIntoView();", element);
      return true;
    }

    Boolean scrolled = (Boolean) js.executeScript(
      "return isc.AutoTest.scrollElementIntoViewIfNeeded(arguments[0]);",
      ((ByScLocator) by).getLocatorString());

    if (scrolled) {

      waitForElementInViewport(by);
      js.executeScript("isc.AutoTest.scrolledElementIntoView();");
    }
    return scrolled;
  }

  // Click*

  private WebElement getElementFromPoint(Point point) {

    // elementFromPoint takes viewport coordinates.
    return (WebElement) js.executeScript("return document.elementFromPoint(arguments[0],arguments[1])", point.getX(), point.getY());
  }

  /**
   * Reports whether the canvas that owns the element is under a framework mask.
   */
  private boolean elementIsMasked(WebElement element) {
    return
      (boolean) js.executeScript("var canvas = isc.AutoTest.locateCanvasFromDOMElement(arguments[0]);" +
        "return canvas && isc.EH.targetIsMasked(canvas);", element);
  }

  /**
   * The scroll runs before the element and coordinates are looked up, so they reflect the scrolled
   * position.
   */
  private void clickInternal(By by, boolean scrollIfNeeded) {
    if (scrollIfNeeded) {scrollIntoViewIfNeeded(by);}
    clickInternal(by, null);
  }

  private void clickInternal(By by, WebElement element) {
    clickInternal(by, element, null, false, 0);
  }

  /**
   * Occlusion is judged by the element found at the click point. Each retry raises exceptionDepth,
   * and a failure at depth 6 is rethrown, so at most seven attempts are made.
   */
  private void clickInternal(By by, WebElement element, Point coordinates, boolean occluded, int exceptionDepth) {
     if (element == null)
      element = findElement(by);
    // Only a ByScLocator supplies coordinates; other locators skip the occlusion check and click
    // with null coordinates.
    if (coordinates == null && by instanceof ByScLocator) {
      coordinates = ((ByScLocator) by).findElementCoordinates(js);
    }
    if (!occluded && coordinates != null) {
      WebElement target = getElementFromPoint(coordinates);
      // Equality of WebElements compares the driver's element references, so any descendant or
      // overlay at the point counts as occluding.
      if (!element.equals(target)) {
        occluded = true;
      }
    }
    try {
      if (occluded && coordinates != null) {

        // Occlusion handling needs coordinates; without them a plain clickAt runs.
        switch (occludedApproach) {
          case NEAREST_DESCENDANT :
            // a masked element is clicked at the point instead
            if (!elementIsMasked(element)) {
              clickOccludedElement(by, element, coordinates);
              break;
            }
            // else fall through
          case ELEMENT_AT_POINT :

            WebElement occluding = getElementFromPoint(coordinates);
            // The recursive call recomputes the element at the point, which now equals the
            // occluding element, so it ends in a plain clickAt on that element at the same
            // coordinates.
            clickInternal(by, occluding, coordinates, false, exceptionDepth+1);
            break;
          // ELEMENT uses WebElement.click, which ignores the computed coordinates.
          case ELEMENT :
            element.click();
            break;
          case SKIP : // nothing
        }
      } else {
        actions.clickAt(element, coordinates).perform();
      }
    } catch (ElementNotInteractableException e) {
      // Not interactable: retry with a fresh lookup and treat the element as occluded.
      if (exceptionDepth > 5) {throw e;}
      clickInternal(by, null, null, true, exceptionDepth+1);

    } catch (StaleElementReferenceException e) {
      if (exceptionDepth > 5) {throw e;}
      // Stale: retry with a fresh lookup, keeping the occluded flag.
      clickInternal(by, null, null, occluded, exceptionDepth+1);

    } catch (WebDriverException e) {

      String message = e.getMessage();
      // Only the undefined-rect and not-clickable-at-point messages are retried; other
      // WebDriverExceptions, including a MoveTargetOutOfBoundsException without those texts, are
      // rethrown to the public click methods.
      if (message == null || !(message.toLowerCase().contains(UNDEFINED_RECT) ||
                               message.toLowerCase().contains(COORDS_NO_CLICK_EX))) { throw e; }

    if (exceptionDepth > 5) {throw e;}

      clickInternal(by, null, null, true, exceptionDepth+1);
    }
  }

  /**
   * The x and y lists are passed separately to the nearest-descendant script.
   */
  private List<Integer> getXCoordinates(List<Point> points) {

    List<Integer> xCoordinates = new ArrayList<Integer>();

    for (Point point : points) {
      xCoordinates.add(point.x);
    }
    return xCoordinates;
  }

  private List<Integer> getYCoordinates(List<Point> points) {

    List<Integer> yCoordinates = new ArrayList<Integer>();

    for (Point point : points) {
      yCoordinates.add(point.y);
    }
    return yCoordinates;
  }

  /**
   * Wraps the script's result: element 0 is the element to click and element 1 an index into
   * points.
   */
  private static class NearestSpecifier {

    private List specifier;
    private Point original;
    private WebElement element;
    private List<Point> points;

    public NearestSpecifier(WebElement element, Point original, List<Point> points, List specifier) {
          this.points = points;
          this.element = element;
          this.original = original;
          this.specifier = specifier;
    }

    /**
     * A null result from the script means no clickable descendant was found.
     */
    public boolean foundElement() {return specifier != null;}

    public WebElement getElement() {

      // JavaScript numbers arrive as Long; a negative index keeps the original element and click
      // point.
      long index = (long)specifier.get(1);
      return index >= 0 ? (WebElement)specifier.get(0) : element;
    }

    public Point getCoordinates() {

      long index = (long)specifier.get(1);
      return index >= 0 ? points.get((int)index) : original;
    }

  }

  /**
   * Example: an element at (100,200) sized 160 by 32 gives steps of 10 and 2, so the points run
   * from (110,202) to (250,230). The boolean result is not used by clickInternal.
   */
  private boolean clickOccludedElement(By by, WebElement element, Point originalCoords) {

    Point location = element.getLocation();
    int left = location.getX();
    int top = location.getY();
    Dimension size = element.getSize();
    float width = size.getWidth();
    float height = size.getHeight();

    float xStep = width/CLICK_OCCLUDED_STEPS;
    float yStep = height/CLICK_OCCLUDED_STEPS;


    List<Point> points = new ArrayList<Point>();

    float offsetX = xStep;
    float offsetY = yStep;
    for (int i = 1;
      i < CLICK_OCCLUDED_STEPS;
      i++, offsetX += xStep, offsetY += yStep) {

      points.add(new Point(Math.round(left + offsetX), Math.round(top + offsetY)));
    }

    NearestSpecifier nearest = new NearestSpecifier(

      element,
      originalCoords,
      points,

      (List)js.executeScript(CALL_NEAREST_DESCENDANTS,

        getXCoordinates(points), getYCoordinates(points),
        element, originalCoords.x, originalCoords.y

        ));

    //Process the new Location and click it
    if (nearest.foundElement()) {

      // Clicks the chosen element at the chosen sample point, or the original element and point
      // when the index was negative.
      actions.clickAt(nearest.getElement(), nearest.getCoordinates()).perform();
      return true;
    }
    
    errorStream.println("Unable to click on occluded element with locator " + by);
    
    return false;
  }

  /**
   * For a ByScLocator, isc.EH._isSecondClick starts as false when unset and is cleared to null
   * after the click.
   */
  public SmartClientWebDriver click(By by) {

    if (by instanceof ByScLocator) {
      js.executeScript("if (isc.EH._isSecondClick == null){ isc.EH._isSecondClick = false;}");
    }
    try {
      clickInternal(by, true);

    } catch (MoveTargetOutOfBoundsException e) {
      try {
        // On an out-of-bounds move, retries without scrolling in bounded motion mode, and the
        // finally block restores best motion whatever happens.
        actions.boundedMotion();
        clickInternal(by, false);

      } finally {
        actions.bestMotion();
      }
    }
    js.executeScript("isc.EH._isSecondClick = null;");
    return this;
  }

  /**
   * Sets isc.EH._isSecondClick to true before clicking, so doubleClick shows the page scripts a
   * first click and then a second one.
   */
  public SmartClientWebDriver secondClick(By by) {

    js.executeScript("isc.EH._isSecondClick = true;");
    try {
      clickInternal(by, true);

    } catch (MoveTargetOutOfBoundsException e) {
      try {
        actions.boundedMotion();
        clickInternal(by, false);

      } finally {
        actions.bestMotion();
      }
    }
    js.executeScript("isc.EH._isSecondClick = null;");
    return this;
  }

  /**
   * The retry after an out-of-bounds move skips scrolling and clamps the offsets into the element.
   */
  public SmartClientWebDriver clickAt(By by, int xOffset, int yOffset) {
    try {
      clickAtInternal(by, xOffset, yOffset, true, false);

    } catch (MoveTargetOutOfBoundsException e) {

      // Attempt to compensate for WebDriver's limitation on out-of-bounds motions
      clickAtInternal(by, xOffset, yOffset, false, true);
    }
    return this;
  }

  private void clickAtInternal(By by, int xOffset, int yOffset, boolean scrollIfNeeded, boolean limit) {
    if (scrollIfNeeded) { scrollIntoViewIfNeeded(by); }

    WebElement element = findElement(by);
    if (limit) {

      final Dimension size = element.getSize();
      // Example: a 100 by 20 element with offsets 150 and -5 is clicked at offsets 99 and 0.
      xOffset = Math.max(0, Math.min(xOffset, size.width-1));
      yOffset = Math.max(0, Math.min(yOffset, size.height-1));
    }
    Point coordinates = element.getLocation();
    // Offsets are relative to the element's top-left corner; the point then goes through the
    // normal occlusion check.
    coordinates = new Point(coordinates.getX() + xOffset, coordinates.getY() + yOffset);

    clickInternal(by, element, coordinates, false, 0);
  }

  public SmartClientWebDriver doubleClick(By by) {
    return click(by).secondClick(by);
  }

  // Click and hold

  public SmartClientWebDriver clickAndHold(By by) {
    // Same bounded-motion retry as click.
    try {
      clickAndHoldInternal(by, true);

    } catch (MoveTargetOutOfBoundsException e) {
      try {
        actions.boundedMotion();
        clickAndHoldInternal(by, false);
      } finally {
        actions.bestMotion();
      }
    }
    return this;
  }

  private void clickAndHoldInternal(By by, boolean scrollIfNeeded) {
    if (scrollIfNeeded) {scrollIntoViewIfNeeded(by);}
    // Only a ByScLocator supplies coordinates, read after any scrolling.
    Point coordinates = by instanceof ByScLocator ? ((ByScLocator) by).findElementCoordinates(js) : null;
    WebElement element = findElement(by);
    actions.clickAndHoldAt(element, coordinates).perform();
  }

  /**
   * Same scroll, then clamp-on-retry pattern as clickAt.
   */
  public SmartClientWebDriver clickAndHoldAt(By by, int xOffset, int yOffset) {
    try {
      clickAndHoldAtInternal(by, xOffset, yOffset, true, false);

    } catch (MoveTargetOutOfBoundsException e) {
      clickAndHoldAtInternal(by, xOffset, yOffset, false, true);
    }
    return this;
  }

  public void clickAndHoldAtInternal(By by, int xOffset, int yOffset, boolean scrollIfNeeded, boolean limit) {
    if (scrollIfNeeded) {scrollIntoViewIfNeeded(by);}

    WebElement element = findElement(by);
    if (limit) {

      final Dimension size = element.getSize();
      xOffset = Math.max(0, Math.min(xOffset, size.width-1));
      yOffset = Math.max(0, Math.min(yOffset, size.height-1));
    }
    Point coordinates = element.getLocation();
    coordinates = new Point(coordinates.getX() + xOffset, coordinates.getY() + yOffset);

    actions.clickAndHoldAt(element, coordinates).perform();
  }

// Release

  public SmartClientWebDriver release(By by) {
    // On an out-of-bounds move, the retry only skips scrolling.
    try {
      releaseInternal(by, true);

    } catch (MoveTargetOutOfBoundsException e) {
      releaseInternal(by, false);
    }
    return this;
  }

  /**
   * Coordinates for a ByScLocator are read after scrolling, as in clickAndHoldInternal.
   */
  private void releaseInternal(By by, boolean scrollIfNeeded) {
    if (scrollIfNeeded) {scrollIntoViewIfNeeded(by);}
    Point coordinates = by instanceof ByScLocator ? ((ByScLocator) by).findElementCoordinates(js) : null;
    WebElement element = findElement(by);

    actions.releaseAt(element, coordinates).perform();
  }

  /**
   * Retry clamps offsets into the element, as in clickAt.
   */
  public SmartClientWebDriver releaseAt(By by, int xOffset, int yOffset) {
    try {
      releaseAtInternal(by, xOffset, yOffset, true, false);

    } catch (MoveTargetOutOfBoundsException e) {
      releaseAtInternal(by, xOffset, yOffset, false, true);
    }
    return this;
  }

  private void releaseAtInternal(By by, int xOffset, int yOffset, boolean scrollIfNeeded, boolean limit) {
    if (scrollIfNeeded) { scrollIntoViewIfNeeded(by); }

    WebElement element = findElement(by);
    if (limit) {

      final Dimension size = element.getSize();
      xOffset = Math.max(0, Math.min(xOffset, size.width-1));
      yOffset = Math.max(0, Math.min(yOffset, size.height-1));
    }
    Point coordinates = element.getLocation();
    coordinates = new Point(coordinates.getX() + xOffset, coordinates.getY() + yOffset);

    actions.releaseAt(element, coordinates).perform();
  }

  // Context Click

  public SmartClientWebDriver contextClick(By by) {
    // No scrolling and no out-of-bounds retry, unlike the click methods.
    Point coordinates = by instanceof ByScLocator ? ((ByScLocator) by).findElementCoordinates(js) : null;
    actions.contextClickAt(findElement(by), coordinates).perform();
    return this;
  }

  // Mouse Motion
  
  public SmartClientWebDriver mouseMove(By by) {
    // No scrolling is done before the move.
    actions.moveToElement(findElement(by)).perform();
    return this;
  }

  /**
   * Same scroll, then clamp-on-retry pattern as clickAt.
   */
  public SmartClientWebDriver mouseMoveAt(By by, int xOffset, int yOffset) {

    try {
      mouseMoveAtInternal(by, xOffset, yOffset, true, false);

    } catch (MoveTargetOutOfBoundsException e) {
      mouseMoveAtInternal(by, xOffset, yOffset, false, true);
    }
    return this;
  }

  private void mouseMoveAtInternal(By by, int xOffset, int yOffset, boolean scrollIfNeeded, boolean limit) {
    if (scrollIfNeeded) { scrollIntoViewIfNeeded(by); }

    WebElement element = findElement(by);
    if (limit) {

      final Dimension size = element.getSize();
      xOffset = Math.max(0, Math.min(xOffset, size.width-1));
      yOffset = Math.max(0, Math.min(yOffset, size.height-1));
    }
    Point coordinates = element.getLocation();
    coordinates = new Point(coordinates.getX() + xOffset, coordinates.getY() + yOffset);

    actions.moveToElement(element, coordinates).perform();
  }

  // Drag

  public SmartClientWebDriver dragAndDrop(By sourceBy, By targetBy) {
    // Edge motion applies only while pressing on an edge locator; the finally block returns to
    // body motion even when the press fails.
    try {
      if (isEdgeLocator(sourceBy)) { actions.edgeMotion(); }
      clickAndHold(sourceBy);

    } finally {
      // in finally block in case clickAndHold(by) throws exception
      actions.bodyMotion();
    }
    // For a ByScLocator target, a script classifies the drop point: null for a target outside a
    // grid renderer, body for the renderer's own handle, or a row offset.
    if (targetBy instanceof ByScLocator) {

      String targetLocator = ((ByScLocator) targetBy).getLocatorString();
      // The offset is an eighth of the row height, rounded up: a 24 px row gives 3.
      Object dropPosition = js.executeScript("var dropElement = isc.AutoTest.getElement(arguments[0])," +
        "gridRenderer = isc.AutoTest.locateCanvasFromDOMElement(dropElement);" +
        "if (!isc.isA.GridRenderer(gridRenderer)) return null;" +
        "if (gridRenderer.getHandle() == dropElement) return 'body';" +
        "return Math.ceil(dropElement.offsetHeight/8);",
        targetLocator);

      if ("body".equals(dropPosition)) {
        if (!targetLocator.matches("")) {
          targetLocator += (targetLocator.endsWith("/") ? "" : "");
          targetBy = ByScLocator.scLocator(targetLocator);
        }

      } else if (dropPosition instanceof Long) {

        // A locator ending in after, in any letter case, drops at the locator point itself;
        // otherwise the drop is moved down by the offset.
        int yOffset = targetLocator.matches(".*/(?i:after)") ? 0 : (int) ((long)dropPosition);
        Point elementPoint = findElement(targetBy).getLocation();
        Point locatorPoint = ((ByScLocator) targetBy).findElementCoordinates(js);

        // Offsets are taken relative to the element origin, so releaseAt releases exactly at the
        // locator point plus the row offset; this path returns without edge-motion handling.
        releaseAt(targetBy, locatorPoint.x - elementPoint.x, locatorPoint.y - elementPoint.y + yOffset);
        return this;
      }
    }

    // The target also gets edge motion when it is an edge locator, and body motion is restored
    // afterwards.
    try {

      if (isEdgeLocator(targetBy)) { actions.edgeMotion(); }
      release(targetBy);

    } finally {
      // in finally block in case release(by) throws exception
      actions.bodyMotion();
    }
    return this;
  }

  public SmartClientWebDriver dragAndDrop(By sourceBy, String offset) {
    
    // Plus signs are dropped, so "+10,-5" parses as 10 and -5.
    final String[] xy = offset.replace("+", "").split(",");

    // A part that fails to parse is logged and stays 0.
    int xOffset = 0;
    int yOffset = 0;

    try {
      xOffset = Integer.parseInt(xy[0].trim());
    } catch (NumberFormatException e) {
      errorStream.println("Caught NumberFormatException in dragAndDrop() trying to parse " + xy[0]);
      e.printStackTrace(errorStream);
    }
    try {
      yOffset = Integer.parseInt(xy[1].trim());
    } catch (NumberFormatException e) {
      errorStream.println("Caught NumberFormatException in dragAndDrop() trying to parse " + xy[1]);
      e.printStackTrace(errorStream);
    }
    return dragAndDropBy(sourceBy, xOffset, yOffset);
  }

  public SmartClientWebDriver dragAndDropBy(By sourceBy, int xOffset, int yOffset) {
    try {
      if (isEdgeLocator(sourceBy)) { actions.edgeMotion(); }

      // A ByScLocator supplies exact start coordinates; other locators drag from the element
      // alone.
      if (sourceBy instanceof ByScLocator) {
        Point coordinates = ((ByScLocator) sourceBy).findElementCoordinates(js);
        actions.dragAndDropBy(findElement(sourceBy), coordinates, xOffset, yOffset).perform();

      } else { // just have offsets, and an element

        actions.dragAndDropBy(findElement(sourceBy), xOffset, yOffset).perform();
      }

    } finally {
      // in finally block in case the drag throws an exception
      actions.bodyMotion();
    }

    return this;
  }

  private boolean isEdgeLocator(By by) {

    if (by instanceof ByScLocator) {
      return ((ByScLocator) by).isEdge();
    }
    return false;
  }

  // send*, type, and key/modifier methods

  public SmartClientWebDriver sendKeys(By by, String keysToSend) {

    // Focus runs first so the typed keys reach the intended element.
    focus(by);

    this.actions.sendKeys(findElement(by), "");
    
    // Matches single SHIFT or CONTROL characters inside the text.
    Pattern pattern = Pattern.compile(MODIFIER_REGEX);
    Matcher matcher = pattern.matcher(keysToSend);

    // end marks where unsent text starts; text between modifiers is sent as is. Example: SHIFT,
    // ab, SHIFT, c gives shift down, ab, shift up, c.
    int end = 0;
    while(matcher.find()) {
      int start = matcher.start();

      if (end < start) {
        this.actions.sendKeys(null, keysToSend.substring(end, start));
      }
      end = matcher.end();

      // a modifier character toggles that modifier key down or up
      int keyCode = modifierCharMap.get(keysToSend.charAt(start)).intValue();
      // A count of 0 presses the key and 1 releases it; higher counts from nested keyDown calls
      // are left alone.
      if (keysDown[keyCode] == 0) {

        this.actions.keyDown(null, getWebDriverKey(keyCode));
        keysDown[keyCode]++;

      } else if (keysDown[keyCode] == 1) {

        this.actions.keyUp(null, getWebDriverKey(keyCode));
        keysDown[keyCode]--;
      }
    }

    if (end < keysToSend.length()) {
      this.actions.sendKeys(null, keysToSend.substring(end));
    }
    this.actions.perform();
    return this;
  }

  /**
   * Keys values are CharSequences, so joining them yields their special characters, which the
   * modifier scan then recognises.
   */
  public SmartClientWebDriver sendKeys(By by, CharSequence... keysToSend) {

    StringBuffer buffer = new StringBuffer();
    for (CharSequence charSequence : keysToSend) {
      buffer.append(charSequence);
    }
    return sendKeys(by, buffer.toString());
  }

  public SmartClientWebDriver type(By by) {
    return type(by, "");
  }

  public SmartClientWebDriver type(By by, String keysToSend) {
    _type(by, keysToSend, false);
    return this;
  }

  public SmartClientWebDriver type(By by, Long keyToSend) {
    return type(by, keyToSend.toString());
  }

  /**
   * false only when clearing left a non-empty value; a clear skipped for a non-editable element
   * counts as cleared. A TAB is then sent to leave the field.
   */
  public boolean sendData(By by, String keysToSend) {

    boolean cleared = !Boolean.FALSE.equals(_type(by, keysToSend, true));

    // tab out of the field after typing
    sendKeys(by, Keys.TAB);

    return cleared;
  }

  /**
   * Returns the verification result, or null when it was not requested or clearing was skipped.
   */
  private Boolean _type(By by, String keysToSend, boolean verifyCleared) {

    Boolean cleared = null;

    WebElement element = findElement(by);

    try {
      element.clear();
      if (verifyCleared) {
        cleared = verifyValueEmpty(by);
      }
    } catch (InvalidElementStateException e) {

      String message = e.getMessage();
      // Other InvalidElementStateExceptions propagate; the non-editable case goes on to typing.
      if (!message.matches(CANNOT_CLEAR_NON_EDITABLE)) {
        throw e;
      }
    }

    // look the element up again after clear() and focus

    focus(by);
    // The element is looked up again after clear() and focus, so a changed element is not reused.
    element = findElement(by);

    // On not interactable, climbs to the parent and retries; the loop ends when typing succeeds or
    // no parent remains.
    while (element != null) {

      try {
        element.sendKeys(keysToSend);
      } catch (ElementNotInteractableException e) {

        //try again with the parent
        element = getParentElement(element);
        continue;
      }
      break;
    }
    // For a framework FormItem, a ComboBoxItem refreshes its pick list with the typed text, and
    // any FormItem then handles the input.
    if (by instanceof ByScLocator) {

      js.executeScript("var item = isc.AutoTest.getObject(arguments[0]); " +
        "if (isc.isA.FormItem(item)){ if (isc.isA.ComboBoxItem(item)) item.refreshPickList(arguments[1]);item._handleInput();}",
        ((ByScLocator)by).getLocatorString(),
        keysToSend);
    }
    return cleared;
  }

  /**
   * Indexed by the numeric key codes that getWebDriverKey maps; counts nested keyDown calls so a
   * key is released only when the last matching keyUp arrives.
   */
  private int[] keysDown = new int[256]; //Array to keep track of which modifier keys are currently pressed

  private static final String MODIFIER_REGEX = "[" + String.valueOf(Keys.CONTROL)
                                                   + String.valueOf(Keys.SHIFT) +"]";

  /**
   * Unmapped codes are logged and give null.
   */
  private Keys getWebDriverKey(int seleniumCode) {

    switch (seleniumCode) {
    case 8: return Keys.BACK_SPACE;
    case 9: return Keys.TAB;
    case 13: return Keys.ENTER;
    case 16: return Keys.SHIFT;
    case 17: return Keys.CONTROL;
    case 32: return Keys.SPACE;
    case 35: return Keys.END;
    case 36: return Keys.HOME;
    case 37: return Keys.ARROW_LEFT;
    case 38: return Keys.ARROW_UP;
    case 39: return Keys.ARROW_RIGHT;
    case 40: return Keys.ARROW_DOWN;
    case 46: return Keys.DELETE;
    default :
      errorStream.println("Unmapped selenium keyCode: " + seleniumCode);
    }
    return null;
  }

  /**
   * Maps the SHIFT and CONTROL characters to codes 16 and 17, the same codes getWebDriverKey turns
   * back into keys.
   */
  @SuppressWarnings("serial")
  private Map<Character, Integer> modifierCharMap = new HashMap<Character, Integer>() {
    {
    put(Keys.SHIFT.charAt(0), 16);
    put(Keys.CONTROL.charAt(0), 17);
    }
  };

  /**
   * Skipped while the key is held by keyDown; counts at or below 0 count as not held.
   */
  public SmartClientWebDriver keyPress(By by, Long charToSend) {

    Keys key = getWebDriverKey(charToSend.intValue());

    if (keysDown[charToSend.intValue()] <= 0) {

      actions.sendKeys(null, key).perform();
    }
    return this;
  }

  public SmartClientWebDriver keyPress(By by, String keysToSend) {

    actions.sendKeys(null, keysToSend).perform();
    return this;
  }

  /**
   * ENTER is sent to the element as a press and never counted.
   */
  public SmartClientWebDriver keyDown(By by, Long charToSend) {

    Keys key = getWebDriverKey(charToSend.intValue());

    // ENTER is sent as a key press to the element instead
    if (key.equals(Keys.ENTER)) {
      actions.sendKeys(findElement(by), key).perform();
      return this;
    }

    // Only the first keyDown presses the key; later calls just raise the count. keyDown(null, key)
    // reaches findElement(null), which returns null, so no element is targeted.
    try {

      if (keysDown[charToSend.intValue()] == 0) {
        keyDown(null, key);
      }
      keysDown[charToSend.intValue()]++;

    } catch (IllegalArgumentException e) {
      // An IllegalArgumentException from pressing skips the count increment and is reported as a
      // warning.
      errorStream.println("Warning: keyDown/keyUp ignored for non-modifier key " + charToSend + " @ " + by + " - use keyPress instead");
    }
    return this;
  }

  /**
   * Decrements before releasing, so an extra keyUp drops the count below zero without sending
   * anything.
   */
  public SmartClientWebDriver keyUp(By by, Long charToSend) {

    Keys key = getWebDriverKey(charToSend.intValue());
    
    try {

      keysDown[charToSend.intValue()]--;
      if (keysDown[charToSend.intValue()] == 0) {
        keyUp(null, key);
      }
    } catch (IllegalArgumentException e) {
      errorStream.println("Warning: keyDown/keyUp ignored for non-modifier key " + charToSend + " @ " + by + " - use keyPress instead");
    }
    return this;
  }

  /**
   * A null locator passes a null element, since findElement returns null for null.
   */
  public SmartClientWebDriver keyDown(By by, Keys theKey) {
    actions.keyDown(findElement(by), theKey).perform();

    return this;
  }

  public SmartClientWebDriver keyUp(By by, Keys theKey) {
    actions.keyUp(findElement(by), theKey).perform();
    return this;
  }

  /**
   * The locator is ignored; code 16 is SHIFT, and 17 below is CONTROL.
   */
  SmartClientWebDriver shiftKeyDown(By by) {
    return keyDown(null, 16L);
  }

  SmartClientWebDriver shiftKeyUp(By by) {
    return keyUp(null, 16L);
  }

  public SmartClientWebDriver shiftKeyDown() {
    return shiftKeyDown(null);
  }

  public SmartClientWebDriver shiftKeyUp() {
    return shiftKeyUp(null);
  }

  public SmartClientWebDriver controlKeyDown() {
    return keyDown(null, 17L);
  }

  public SmartClientWebDriver controlKeyUp() {
    return keyUp(null, 17L);
  }

  // simple convenience utility method
  protected WebElement getParentElement(WebElement element) {
    // Returns null at the top of the tree, which ends the parent climb in _type.
    return (WebElement) executeScript("return arguments[0].parentElement", element);
  }

  // focus* and blur* methods

  public static class FocusInconsistentException extends RuntimeException {
    /**
     * Thrown by focus when a framework element never becomes ready for key presses.
     */
    public FocusInconsistentException(String message) { super(message);}
  }

  public SmartClientWebDriver focus(By by) { return focus(by, false); }
  
  public SmartClientWebDriver focus(By by, boolean clearModifiers) { return focus(by, clearModifiers, false); }

  /**
   * findElement throws when nothing matches, so element is null only for a null locator.
   */
  public SmartClientWebDriver focus(By by, boolean clearModifiers, boolean refocus) {

    WebElement element = findElement(by);

    if (by instanceof ByScLocator) {
      
      Boolean focused = (Boolean) js.executeScript("return isc.AutoTest.locatorFocus(arguments[0],arguments[1]);",
        ((ByScLocator) by).getLocatorString(), refocus);

      // Any result other than Boolean false, including null, makes focus wait for key readiness
      // and throw if it is not reached.
      if (!Boolean.FALSE.equals(focused) && !waitForElementReadyForKeyPresses(by)) {
        throw new FocusInconsistentException("Unable to focus on " + by);
      }
    }
    else if (element != null) {
      // Plain elements get DOM focus when the element has a focus method.
      js.executeScript("var element = arguments[0]; if (element.focus) element.focus()", element);
    }
    if (clearModifiers) {
      actions.sendKeys(element, MODIFIER_CLEAR_SEQUENCE).perform();
    }
    return this;
  }

  /**
   * Blurs every match, not only the first.
   */
  public SmartClientWebDriver blur(By by) {

    for (WebElement element : findElements(by)) {

      js.executeScript("var element = arguments[0]; if (element.blur) element.blur()", element);
    }
    return this;
  }

  // select- tab- methods

  public SmartClientWebDriver selectTab(Object id) {
    // A null locator lets getActiveTabSet choose the tab set.
    return selectTab(null, id);
  }
  public SmartClientWebDriver selectTab(By scLocator, Object id) {
    // The tab methods return null, not this, for a non-framework locator, and run nothing.
    if (scLocator != null && !(scLocator instanceof ByScLocator)) {
      return null;
    }
    // A Long id counts from 1, so 1 selects tab 0; other ids pass through unchanged.
    js.executeScript("var tabSet = isc.AutoTest.getActiveTabSet(arguments[0]);" +
                     "if (tabSet) tabSet.selectTab(arguments[1]);",
                     scLocator == null ? null : ((ByScLocator)scLocator).getLocatorString(),
                     id instanceof Long ? ((Long) id) - 1 : id);
    
    return this;
  }

  public SmartClientWebDriver selectNextTab() {
    return selectNextTab(null);
  }
  /**
   * Selects the next visible tab after the current one. Example: tabs 0 to 3 with 1 selected and 2
   * hidden selects 3; with none left, the selection stays.
   */
  public SmartClientWebDriver selectNextTab(By scLocator) {
    if (scLocator != null && !(scLocator instanceof ByScLocator)) {
      return null;
    }
    js.executeScript("var tabNum, tabSet = isc.AutoTest.getActiveTabSet(arguments[0]);" +
                     "if (tabSet) tabNum = tabSet.getTabNumber(tabSet.getSelectedTab());" +
                     "if (tabSet) for (var i = tabNum + 1; i < tabSet.tabs.length; i++) {" +
                     "     if (tabSet.tabIsVisible(i)) {tabSet.selectTab(i); break;}}",
                     scLocator == null ? null : ((ByScLocator)scLocator).getLocatorString());
    return this;
  }

  public SmartClientWebDriver selectPreviousTab() {
    return selectPreviousTab(null);
  }
  /**
   * Walks backwards to the nearest visible tab before the selected one.
   */
  public SmartClientWebDriver selectPreviousTab(By scLocator) {
    if (scLocator != null && !(scLocator instanceof ByScLocator)) {
      return null;
    }
    js.executeScript("var tabNum, tabSet = isc.AutoTest.getActiveTabSet(arguments[0]);" +
                     "if (tabSet) tabNum = tabSet.getTabNumber(tabSet.getSelectedTab());" +
                     "if (tabSet) for (var i = tabNum - 1; i >= 0; i--) {" +
                     "     if (tabSet.tabIsVisible(i)) {tabSet.selectTab(i); break;}}",
                     scLocator == null ? null : ((ByScLocator)scLocator).getLocatorString());
    return this;
  }

  public SmartClientWebDriver closeTab(Object id) {
    return closeTab(null, id);
  }
  /**
   * A Long id is converted from 1-based to 0-based as in selectTab.
   */
  public SmartClientWebDriver closeTab(By scLocator, Object id) {
    if (scLocator != null && !(scLocator instanceof ByScLocator)) {
      return null;
    }
    js.executeScript("var tab, tabSet = isc.AutoTest.getActiveTabSet(arguments[0]);" +
                     "if (tabSet) tab = tabSet.getTabObject(arguments[1]);" +
                     "if (tab) tabSet.closeClick(tab);",
                     scLocator == null ? null : ((ByScLocator)scLocator).getLocatorString(),
                     id instanceof Long ? ((Long)id) - 1 : id);
    
    return this;
  }

  public SmartClientWebDriver closeCurrentTab() {
    return closeCurrentTab(null);
  }
  /**
   * Closes the selected tab with closeClick.
   */
  public SmartClientWebDriver closeCurrentTab(By scLocator) {
    if (scLocator != null && !(scLocator instanceof ByScLocator)) {
      return null;
    }
    js.executeScript("var tab, tabSet = isc.AutoTest.getActiveTabSet(arguments[0]);" +
                     "if (tabSet) tab = tabSet.getSelectedTab();" +
                     " if (tab) tabSet.closeClick(tab);",
                     scLocator == null ? null : ((ByScLocator)scLocator).getLocatorString());
    return this;
  }

  //Select*

  public SmartClientWebDriver selectListGridItem(By scLocator, Object rowIndex) {
    //scLocator should be ListGrid, TreeGrid or grid-LV
    //rowIndex Long, Dataset/List index of record to select
    //          String, "titleFieldOrIndex | value"
    if (scLocator != null && !(scLocator instanceof ByScLocator)) {
      // Returns null for a non-framework locator; id types other than Long or text containing a
      // bar do nothing.
      return null;
    }
    // A Long is the record's index in the grid's data.
    if (rowIndex instanceof Long) {
      js.executeScript("var grid = isc.AutoTest.getObject(arguments[0]); if (grid) grid.selectSingleRecord(arguments[1]);",
        ((ByScLocator) scLocator).getLocatorString(), rowIndex);

    } else if (rowIndex instanceof String && ((String)rowIndex).contains("|")) {

      // Format is field|value, split at the first bar.
      String rowLocator = (String)rowIndex;
      int splitIndex = rowLocator.indexOf("|");

      // Example: "2 | Smith" gives field 2 and value " Smith"; the value keeps its leading space.
      Object fieldLocator = rowLocator.substring(0, splitIndex).trim();
      try {
        // A numeric field part becomes a Long; anything else is logged and used as a field name.
        fieldLocator = Long.parseLong((String)fieldLocator);
      } catch (NumberFormatException e) {
        errorStream.println("Caught NumberFormatExecption attempting to parse '" + fieldLocator + "'.  "+e);
        e.printStackTrace(errorStream);
      }
      String fieldValue = rowLocator.substring(splitIndex+1);

      // The first record whose field equals the value is selected, if any.
      js.executeScript("var record, field, grid = isc.AutoTest.getObject(arguments[0]);" +
        "if (grid) field = grid.getField(arguments[1]);" +
        "if (field) {    var criteria = {}; criteria[field.name] = arguments[2];    record = grid.find(criteria);}" +
        "if (record) grid.selectSingleRecord(record);",
        ((ByScLocator) scLocator).getLocatorString(),
        fieldLocator,
        fieldValue);
    }
    return this;
  }

  /**
   * For a server-backed data source, caching of all data is turned on and a fresh fetch starts;
   * waitForClientOnlyReady has to run afterwards.
   */
  protected void setForClientOnlyOperation(By scLocator) {

    WebElement element = findElement(scLocator);

    js.executeScript("var dbc = isc.AutoTest.locateCanvasFromDOMElement(arguments[0]); " +
      "if (!isc.isA.DataBoundComponent(dbc)) return; var ds = dbc.getDataSource(); " +
      "if (ds && !ds.clientOnly) {ds.autoCacheAllData = true; ds.invalidateCache(); ds.fetchData()}", element);
  }

  protected boolean waitForClientOnlyReady(By scLocator) {

    WebElement element = findElement(scLocator);

    // Polls with the default timeout until all data has arrived, then switches the source to
    // client-only; components without a server-backed source pass at once.
    return waitForCondition("var dbc = isc.AutoTest.locateCanvasFromDOMElement(arguments[0]); " +
      "if (!isc.isA.DataBoundComponent(dbc)) return true; var ds = dbc.getDataSource(); " +
      "if (isc.isA.DataSource(ds) && !ds.clientOnly) {if (!ds.hasAllData()) return false; ds.setClientOnly(true);} return true;",
      0L, element);
  }

  /**
   * Opens the framework console.
   */
  public void showConsole() {
    js.executeScript("isc.showConsole()");
  }

  /**
   * The numeric level is spliced in as an index into isc.Log.
   */
  public void setClientLogLevel(String category, long level) {
    js.executeScript("isc.Log.setPriority(arguments[0], isc.Log[" + level + "])", category);
  }

  /**
   * The level name is passed as an argument and looked up on isc.Log.
   */
  public void setClientLogLevel(String category, String level) {
    js.executeScript("isc.Log.setPriority(arguments[0], isc.Log[arguments[1]])", category, level);
  }

  protected void setServerLogMode(String mode) {

    if (mode == null) {
      serverLogMode = null;
    } else {

      // Unrecognised modes leave the previous mode unchanged.
      switch(mode) {
        case "all" :
          serverLogMode = ServerLogMode.ALL;
          break;
        case "some" :
          serverLogMode = ServerLogMode.SOME;
          break;
      }
    }
  }

  /**
   * Returns the framework's client log messages.
   */
  @SuppressWarnings("unchecked")
  public List<String> getClientLogs() {
    return (List<String>) js.executeScript("return isc.Log.getMessages()");
  }

  public void captureServerLogs() {

    // Returns at once when capture is already running.
    if (captureServerLogs) { return; }

    if (serverLogMode == null) {
      errorStream.println("Ignoring captureServerLogs() command since SmartClientWebDriver" +
        " has not been configured to receive any server logs");
    } else {

      captureServerLogs = true;
      // Polls until clearing the server logs returns a truthy result.
      waitForCondition("isc.DMI.clearServerLogs();");
    }
  }

  public void setServerLogLevel(String category, String level) {

    // Uses the varargs form, so the script needs its own return.
    if (!waitForCondition("return isc.DMI.configureServerLogs(arguments);", 0, category, level)) {
      errorStream.println("Timed out trying to set server log level for " + category + "" + level);
    }
  }

  @SuppressWarnings("unchecked")
  public List<String> getServerLogs() {
    // Requests the logs and polls with the default timeout until they arrive; on timeout, returns
    // an empty list instead of throwing.
    executeScript("isc.DMI.requestServerLogs()");
    if (!waitForCondition("isc.DMI.receivedServerLogs()")) {
      errorStream.println("Timed out waiting for server logs");
      return new ArrayList<String>();
    }
    return (List<String>) executeScript("return isc.DMI.getServerLogs()");
  }


  // Base implementations of WebDriver methods

  @Override
  public String getCurrentUrl() {
    // The WebDriver methods below forward to the wrapped driver.
    return driver.getCurrentUrl();
  }

  @Override
  public String getTitle() {
    return driver.getTitle();
  }

  @Override
  public List<WebElement> findElements(By by) {
    return driver.findElements(by);
  }

  @Override
  public WebElement findElement(By by) {
    // A null locator returns null instead of throwing; the null checks elsewhere in this class
    // rely on this.
    return by == null ? null : driver.findElement(by);
  }

  @Override
  public String getPageSource() {
    return driver.getPageSource();
  }

  @Override
  public void close() {
    driver.close();
  }

  @Override
  public void quit() {
    driver.quit();
  }

  @Override
  public Set<String> getWindowHandles() {
    return driver.getWindowHandles();
  }

  @Override
  public String getWindowHandle() {
    return driver.getWindowHandle();
  }

  @Override
  public TargetLocator switchTo() {
    return driver.switchTo();
  }

  @Override
  public Navigation navigate() {
    return driver.navigate();
  }

  @Override
  public Options manage() {
    return driver.manage();
  }

  @Override
  public <X> X getScreenshotAs(OutputType<X> target) throws WebDriverException {
    return driver.getScreenshotAs(target);
  }

  @Override
  public Object executeAsyncScript(String script, Object... args) {
    return driver.executeAsyncScript(script, args);
  }

  /**
   * The public executeScript and the js field reach the same driver.
   */
  @Override
  public Object executeScript(String script, Object... args) {
    return driver.executeScript(script, args);
  }

  @Override
  public void perform(Collection<Sequence> actions) {
    driver.perform(actions);
  }

  @Override
  public void resetInputState() {
    driver.resetInputState();
  }
}
