/*
 * Base class for Selenium page scripts that run as a Service: completeInit obtains a WebDriver
 * from WebDriverProvider using the webDriver name, and the protected helpers then navigate, focus,
 * click, type, select, tab, run JavaScript and read form fields. Nearly every browser action is
 * wrapped in _waitForBrowserDone calls, which poll until jQuery reports no active requests. The
 * lastElement field is shared state: the locator-based helpers find and store an element, and the
 * overloads without a locator act on whatever was stored last, so a locating call must come before
 * them. completeInit must run before any helper, since driver starts out null.
 */
package com.belvenix.autotest;

import com.belvenix.base.Service;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.openqa.selenium.By;
import org.openqa.selenium.JavascriptExecutor;
import org.openqa.selenium.Keys;
import org.openqa.selenium.NoSuchElementException;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.WebElement;
import org.openqa.selenium.interactions.Actions;
import org.openqa.selenium.support.ui.FluentWait;
import org.openqa.selenium.support.ui.Select;

public abstract class SeleniumScript extends Service {

    // Public fields

        public String webDriver = "Chrome"; // … webDriver to use
        /**
         * When true, _input types one character at a time with a pause of DATA_ENTRY_DELAY_MS
         * after each.
         */
        public boolean slowDataEntry = false; // … make data entry slower, so you can see what's happening
        public int DATA_ENTRY_DELAY_MS = 100; // … millisecond delay if slowDataEntry == true

    // Internal Fields

        protected WebDriver driver = null;      // … webDriver in use
        /**
         * The overloads that take no By or WebElement read this field, so a null or stale value
         * here makes them act on the wrong element or fail.
         */
        protected WebElement lastElement = null;// … last element found/affected by _click()/_input()/_select()/_find()/_focus()/_tab()/_shiftTab()
        
    // Service

        @Override
        public void completeInit() throws Exception {
            // Until this runs, driver is null and every helper would fail on its first driver
            // call.
            driver = WebDriverProvider.get(webDriver);
        }
    
    // Browser Stuff

        protected void _go(String targetPage) {
            log.debug("_go: " + targetPage);
            driver.get(targetPage);
            _waitForBrowserDone();
        }

        protected WebElement _click(String name, By by) {
            // _focus(name, by) waits up to 30 seconds for the element to be displayed and enabled,
            // scrolls it into view and stores it before the click.
            return _click(name, _focus(name, by));
        }
        protected WebElement _click(String name) {
            return _click(name, lastElement);
        }//_click()

        protected WebElement _click(String name, WebElement elem) {
            log.debug("_click: " + elem.toString());
            _waitForBrowserDone();
            elem.click();
            _waitForBrowserDone();
            lastElement = elem;
            return elem;
        }//_click()

        // uploads are done by sending the file's absolute path to the file input element
        protected WebElement _addUpload(String name, By by, File file) {
            return _addUpload(name, _focus(name, by), file.getAbsolutePath());
        }

        protected WebElement _addUpload(String name, By by, String absolutePath) {
            return _addUpload(name, _focus(name, by), absolutePath);
        }

        protected WebElement _addUpload(String name, File file) {
            // Reuses the element stored by an earlier locating call rather than looking one up.
            return _addUpload(name, _focus(lastElement), file.getAbsolutePath());
        }

        protected WebElement _addUpload(String name, String absolutePath) {
            return _addUpload(name, _focus(lastElement), absolutePath);
        }

        protected WebElement _addUpload(String name, WebElement elem, String absolutePath) {
            _waitForBrowserDone();
            // Typing the absolute path into a file input is how Selenium selects the file to
            // upload.
            elem.sendKeys(absolutePath);
            _waitForBrowserDone();
            return elem;
        }
        
        protected WebElement _input(String name, By by, String value) {
            return _input(name, _focus(name, by), value);
        }

        protected WebElement _input(String name, String value) {
            return _input(name, _focus(lastElement), value);
        }//_input()

        protected WebElement _input(String name, WebElement elem, String value) {
            log.debug("_input: " + elem.toString() + " -> " + value);
            _waitForBrowserDone();
            // Clearing first makes the typed value replace any existing text instead of being
            // appended to it.
            elem.clear();
            _waitForBrowserDone();
            if (slowDataEntry) {
                // split("") yields each character, so "ab" is sent as "a" then "b" with a 100 ms
                // pause after each by default.
                for (String s : value.split("")) {      // send one character at a time
                    elem.sendKeys(s);
                    _sleep(DATA_ENTRY_DELAY_MS);
                }
                _waitForBrowserDone();
                lastElement = elem;
            } else {
                elem.sendKeys(value);
                lastElement = elem;
            }
            // After the tab lastElement is the newly focused field, so this method returns the
            // next field, not the one typed into.
            _tab();// move to next field
            return lastElement;
        }

        protected WebElement _select(String name, By by, String value) {
            return _select(name, _focus(name, by), value);
        }
        
        protected WebElement _select(String name, String value) {
            return _select(name, lastElement, value);
        }

        protected WebElement _select(String name, WebElement elem, String value) {
            log.debug("_select: " + elem.toString() + " -> " + value);
            _waitForBrowserDone();
            (new Select(elem)).selectByValue(value);
            _waitForBrowserDone();
            lastElement = elem;
            return elem;
        }

        protected WebElement _tab() {
            log.debug("_tab: " + lastElement.toString());
            _waitForBrowserDone();
            lastElement.sendKeys(Keys.TAB.toString());
            _waitForBrowserDone();
            // Storing the active element lets repeated _tab or _input calls walk through a form
            // field by field.
            lastElement = driver.switchTo().activeElement();
            _waitForBrowserDone();
            return lastElement;
        }

        protected WebElement _shiftTab() {
            log.debug("_shiftTab: " + lastElement.toString());
            _waitForBrowserDone();
            lastElement.sendKeys(Keys.chord(Keys.SHIFT, Keys.TAB).toString());
            _waitForBrowserDone();
            lastElement = driver.switchTo().activeElement();
            _waitForBrowserDone();
            return lastElement;
        }

        protected boolean _exists(final By byThis) {
            // _find returns null only when the element is absent; it does not wait the way
            // _focus(name, by) does.
            return _find(byThis) != null;
        }
        
        protected WebElement _find(final By byThis) {
            _waitForBrowserDone();
            try {
                // findElement throws instead of returning null when nothing matches, which the
                // catch converts into null; a match also replaces lastElement.
                return (lastElement = driver.findElement(byThis));
            } catch (NoSuchElementException ns){
                return null;
            }
        }        
        
        protected WebElement _focus() {
            return _focus(lastElement);
        }

        protected WebElement _focus(WebElement elem) {
            log.debug("_focus: " + elem.toString());
            _waitForBrowserDone();
            // When we try to interact with an element that is not displayed or not enabled we get an exception.
            // We should avoid to scroll to a not appropriate element that is not enabled.
            if (elem.isDisplayed() && elem.isEnabled()) {
            	((JavascriptExecutor)driver).executeScript("arguments[0].scrollIntoView(true);arguments[0].focus()", elem);
                (new Actions(driver)).moveToElement(elem).perform();
                ((JavascriptExecutor)driver).executeScript("arguments[0].focus()", elem);
                _waitForBrowserDone();
                lastElement = elem;
            } else {
            	return null;
            }
            return elem;
        }

        protected WebElement _focus(By by) {
            return _focus(null, by);
        }

        protected WebElement _focus(final String name, final By by) {
            log.debug("_focus: " + by.toString());
            _waitForBrowserDone();
            // Polls once a second for up to 30 seconds; NoSuchElementException is ignored so a
            // missing element is retried rather than failing at once.
            FluentWait<WebDriver> wait = new FluentWait<WebDriver>(driver)
                    .withTimeout(Duration.ofSeconds(30))
                    .pollingEvery(Duration.ofSeconds(1))
                    .ignoring(NoSuchElementException.class);
            if (name != null) {
                // The symbolic name, when given, goes into the timeout message to say which
                // element was awaited.
                wait = wait.withMessage(new Supplier<String>() {
                                            @Override
                                            public String get() {
                                                return "Failed while waiting for element with symbolic name: " + name + " at: " + by.toString();
                                            }
                                        });
            }
            // until keeps polling while apply returns null, so this returns only an element that
            // is displayed, enabled and focused, or throws a timeout after 30 seconds.
            return (lastElement = wait.until(new Function<WebDriver, WebElement>() {
                @Override
                public WebElement apply(WebDriver driver) {
                    WebElement elem = driver.findElement(by);
                    if (elem == null) return null;
                    // If we try to interact with an element that is not displayed or not enabled we get an exception.
                    // Avoid this interaction if element is not enabled or not displayed.
                    if (elem.isDisplayed() && elem.isEnabled()) return _focus(elem);
                    return null;
                }
            })); 
        }

        protected String _readFormField(By by) {
            return _readFormField(null, by);
        }

        protected String _readFormField(String name, By by) {
            // Focusing stores the element in lastElement, which the no-argument overload then
            // reads.
            _focus(name, by);
            return _readFormField();
        }

        protected String _readFormField() {
            return _readFormField(lastElement);
        }

        protected String _readFormField(WebElement elem) {
            _waitForBrowserDone();
            // Reads the value attribute, which for inputs reflects what has been typed.
            return elem.getAttribute("value");
        }

        protected Object _exec(String js) {
            // Defaults to a four-minute timeout.
            return _exec(js, 4, TimeUnit.MINUTES);
        }
        
        protected Object _exec(String js, long time, TimeUnit timeUnit) {
            return _exec(null, js, time, timeUnit);
        }
        
        protected Object _exec(String name, String js) {
            return _exec(name, js, 4, TimeUnit.MINUTES);
        }
        
        protected Object _exec(String name, final String js, long time, TimeUnit timeUnit) {
        	_waitForBrowserDone();
        	// Raises the page-load timeout for this call only; the closing _waitForBrowserDone
        	// sets it back to 30 seconds.
        	driver.manage().timeouts().pageLoadTimeout(Duration.of(time, timeUnit.toChronoUnit()));
        	FluentWait<WebDriver> wait = new FluentWait<WebDriver>(driver)
        			.withTimeout(Duration.of(time, timeUnit.toChronoUnit()))
                    .pollingEvery(Duration.ofMillis(100))
                    .withMessage(new Supplier<String>() {
						@Override
						public String get() {
							return "Failed while waiting for _exec with symbolic name: " + name + "(js: -->" + js + "<--)";
						}
                    	
                    });
        	// until re-runs the script every 100 ms while it returns null or false, so a "return "
        	// expression that yields null or false is evaluated again and again until the timeout.
        	Object result = wait.until(new Function<WebDriver,Object>() {
				@Override
				public Object apply(WebDriver driver) {
					// we wrap the passed expression in a catcher that returns the
					// string 'ISC_NULL_RESULT' if a null or false result was returned.
					// this means that there will never be an actual undefined response from
					// the execExpression.
					// we don't need this for 'return ...' style expressions
					String script = js;
					// For example "1+1" becomes "window._isc_result = 1+1; return (...)" and
					// yields 2, while an expression giving null or false yields the sentinel
					// string and ends the wait at once.
					if (!js.startsWith("return ")) {
						script = "window._isc_result = "+ js +"; "+ 
								"return (_isc_result === null || _isc_result === false) ? 'ISC_NULL_RESULT':_isc_result;";
					}
					return ((JavascriptExecutor) driver).executeScript(script);
					}
            });
        	_waitForBrowserDone();
            
            // The sentinel is turned back into null, so callers see null for both null and false
            // results.
            if(result instanceof String && "ISC_NULL_RESULT".equals((String)result)) {
                return null;
            }
            return result;
        }

        protected void _waitForBrowserDone() {
        	driver.manage().timeouts().pageLoadTimeout(Duration.ofSeconds(30));
        	FluentWait<WebDriver> wait = new FluentWait<WebDriver>(driver)
        			.withTimeout(Duration.ofSeconds(30))
                	.pollingEvery(Duration.ofSeconds(1))
                	.withMessage(new Supplier<String>() {
							@Override
							public String get() {
								return "Failed while waiting for browserDone";
							}
                	});        	
        	// The script is true when the page has no jQuery or jQuery.active is zero; otherwise
        	// it is polled each second and a timeout exception is thrown after 30 seconds.
        	wait.until(new Function<WebDriver, Boolean>() {
				@Override
				public Boolean apply(WebDriver driver) {
					// this checks for the presence of jQuery.  If present, we do non-zero checks on jQuery.active.
					// if not present, we pass
					String script = "return window.jQuery == null || !jQuery.active";
					Boolean doneWaiting = (Boolean)((JavascriptExecutor) driver).executeScript(script);
					return doneWaiting;
				}
            });
        }

    // Other Java Utilities

        protected void _sleep(int ms) {
            try {
                // Any exception, including interruption, is ignored and execution continues.
                Thread.sleep(ms);
            } catch (Exception e) {}// no-op
        }
    
    protected String _stripHTMLPretty(WebElement elem) {
            return _stripHTMLPretty(elem.getAttribute("innerHTML"));
        }
        
    protected String _stripHTMLPretty(String s) {
            if (s == null) return null;
            // Tags become spaces, quotes and stray angle brackets are removed, then whitespace
            // runs collapse: "<b>Hi</b> \"x\"" gives " Hi x", with the leading space kept since
            // nothing trims it.
            return s
                    .replaceAll("\\<[^>]*?>", " ")
                    .replaceAll("[<>\"\']", "")
                    .replaceAll("\\s+", " ");
    }
        
        protected List<String> _regexGroups(String text, String regex) {
            Pattern p = Pattern.compile(regex);
            Matcher m = p.matcher(text);
            List<String> groups = new ArrayList<>();
            // Only the first match is used; the list holds group 0 (the whole match) followed by
            // each capture group, and groups that did not take part are null entries.
            if (m.find()) {
                for (int i = 0; i <= m.groupCount(); i++) {
                    groups.add(m.group(i));
                }
                return groups;
            } else {
                // No match gives null rather than an empty list.
                return null;
            }
        }
        
        protected String _regexGroup(String text, String regex, int groupNum) {
            List<String> groups = _regexGroups(text, regex);
            // For "a 12-34" and "(\\d+)-(\\d+)" the groups are ["12-34", "12", "34"], so groupNum
            // 2 gives "34" and groupNum 3 gives null.
            return (groups == null || (groups.size()-1) < groupNum)
                    ? null
                    : groups.get(groupNum);
        }
        
}
