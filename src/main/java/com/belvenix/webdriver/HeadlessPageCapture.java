package com.belvenix.webdriver;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BiFunction;

import org.openqa.selenium.chrome.ChromeDriverService;
import org.openqa.selenium.chrome.ChromeOptions;
import org.openqa.selenium.manager.SeleniumManager;
import org.openqa.selenium.manager.SeleniumManagerOutput;

/**
 * Captures a page using a headless Chrome. Receives the page URL and options holding
 * a capture script and its argument, loads the page, runs the script asynchronously
 * and returns the resulting JavaScript object.
 */
public class HeadlessPageCapture implements BiFunction<String, Map<String, Object>, Map<String, Object>> {

    @SuppressWarnings("unchecked")
    @Override
    public Map<String, Object> apply( String url, Map<String, Object> p ) {
        String script = ( String )p.get( "script" );
        if ( script == null ) {
            throw new IllegalArgumentException( "no capture script supplied" );
        }
        // Accepts a Number or a numeric string. Anything else uses the 60 second default.
        long timeoutSeconds = number( p.get( "timeoutSeconds" ), 60 );

        ChromeOptions options = new ChromeOptions();
        // With the defaults this passes "--window-size=1400,900".
        options.addArguments( "--headless=new", "--no-sandbox", "--disable-gpu", "--disable-dev-shm-usage",
                              "--window-size=" + number( p.get( "windowWidth" ), 1400 ) + ","
                                               + number( p.get( "windowHeight" ), 900 ) );

        // use the given Chrome binary, if any ...
        Object cb = p.get( "chromeBinary" );
        String binary = ( cb == null ? "" : String.valueOf( cb ).trim() );
        if ( !binary.isEmpty() ) {
            options.setBinary( binary );
        }

        // ... and the given chromedriver, otherwise look one up via Selenium Manager
        Object cd = p.get( "chromeDriver" );
        String chromeDriver = ( cd == null ? "" : String.valueOf( cd ).trim() );
        String lookupError = null;
        if ( chromeDriver.isEmpty() ) {
            try {
                // A failed lookup is not fatal here. Its message is kept so a later startup
                // failure can report both causes.
                chromeDriver = driverFor( options, binary );
            } catch ( RuntimeException e ) {
                lookupError = summary( e );
            }
        }

        SmartClientChromeDriver driver;
        try {
            // An explicit driver path gets its own service on any free port.
            if ( !chromeDriver.isEmpty() ) {
                ChromeDriverService service = new ChromeDriverService.Builder()
                        .usingDriverExecutable( new File( chromeDriver ) )
                        .usingAnyFreePort()
                        .build();
                driver = new SmartClientChromeDriver( service, options );
            } else {
                // no driver found: let the driver start with its default service
                driver = new SmartClientChromeDriver( options );
            }
        } catch ( RuntimeException e ) {
            throw new RuntimeException( "headless Chrome could not be started: " + summary( e ) +
                                        ( lookupError == null ? ""
                                              : " (finding a chromedriver for this Chrome also failed: " +
                                                lookupError + ")" ), e );
        }

        Map<String, Object> screens = null;
        try {
            // allow the asynchronous capture script the full timeout
            driver.manage().timeouts().scriptTimeout( Duration.ofSeconds( timeoutSeconds ) );
            driver.get( url, false );
            if ( !driver.waitForSystemDone( timeoutSeconds ) ) {
                throw new RuntimeException( "the page did not finish loading within " + timeoutSeconds +
                                            " seconds: " + url );
            }
            // scriptArg is available to the script as arguments[0]. The script must call its
            // callback with an object, which arrives as a Map.
            Object result = driver.executeAsyncScript( script, p.get( "scriptArg" ) );
            if ( !( result instanceof Map ) ) {
                throw new RuntimeException( "the capture script returned no result" );
            }
            screens = ( Map<String, Object> )result;
        } finally {
            // load the follow-up URL, if any ...
            Object afterUrl = p.get( "afterUrl" );
            // This runs even when loading or capture failed. Errors here are swallowed so they
            // cannot replace the original exception.
            if ( afterUrl != null && !String.valueOf( afterUrl ).trim().isEmpty() ) {
                try {
                    driver.get( String.valueOf( afterUrl ).trim(), false );
                } catch ( RuntimeException ignore ) {
                    // best effort
                }
            }
            // ... and end the WebDriver session
            try {
                driver.quit();
            } catch ( RuntimeException ignore ) {
                // best effort
            }
        }
        // Always a Map here, because every failure path above throws.
        return screens;
    }

    /** Has Selenium Manager find a chromedriver matching Chrome and return its path. */
    private static String driverFor( ChromeOptions options, String browserPath ) {
        // The arguments are passed to Selenium Manager to resolve a driver for Chrome.
        List<String> args = new ArrayList<>();
        args.add( "--browser" );
        args.add( "chrome" );
        // ignore any chromedriver already on the PATH so the driver matches the Chrome used
        args.add( "--skip-driver-in-path" );
        if ( !browserPath.isEmpty() ) {
            args.add( "--browser-path" );
            args.add( browserPath );
        }
        SeleniumManagerOutput.Result result = SeleniumManager.getInstance().getBinaryPaths( args );
        String driverPath = result.getDriverPath();
        String resolvedBrowser = result.getBrowserPath();
        if ( driverPath == null || driverPath.isEmpty() ) {
            String message = result.getMessage();
            throw new RuntimeException( message == null || message.isEmpty() ? "no chromedriver found" : message );
        }
        // Only when the caller named no Chrome binary, so an explicit binary is never overridden.
        if ( browserPath.isEmpty() && resolvedBrowser != null && !resolvedBrowser.isEmpty() ) {
            // use the same Chrome the driver was matched to
            options.setBinary( resolvedBrowser );
        }
        return driverPath;
    }

    /** A compact, single-line description of a (WebDriver) exception. */
    private static String summary( Exception e ) {
        String m = String.valueOf( e.getMessage() );
        // The WebDriver host-info block and everything after it is dropped. A cut at index 0 would
        // leave an empty message, so only cut > 0 trims.
        int cut = m.indexOf( "\nHost info" );
        if ( cut > 0 ) {
            m = m.substring( 0, cut );
        }
        // Newlines and runs of whitespace become single spaces. A null message yields "null".
        return m.replaceAll( "\\s+", " " ).trim();
    }

    private static long number( Object n, long dflt ) {
        if ( n instanceof Number ) {
            return ( ( Number )n ).longValue();
        }
        try {
            // For example, " 30 " gives 30, while "abc" or null gives dflt.
            return ( n == null ? dflt : Long.parseLong( String.valueOf( n ).trim() ) );
        } catch ( NumberFormatException e ) {
            return dflt;
        }
    }
}
