package com.belvenix.webdriver;

import java.io.PrintStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.openqa.selenium.By;
import org.openqa.selenium.JavascriptExecutor;
import org.openqa.selenium.NoSuchElementException;
import org.openqa.selenium.NoSuchSessionException;
import org.openqa.selenium.NoSuchWindowException;
import org.openqa.selenium.Point;
import org.openqa.selenium.SearchContext;
import org.openqa.selenium.WebElement;

/**
 * Finds and returns elements by their SmartClient locator, using the
 * <code>isc.AutoTest</code> methods of the loaded page.
 */
public class ByScLocator extends org.openqa.selenium.By {

    /** JavaScript expression to determine that AutoTest is loaded. */
    public static final String AUTOTEST_LOADED =
            "window.isc && isc.AutoTest && isc.Page.isLoaded()";

    /** JavaScript expression to call <code>isc.AutoTest.getElement</code>. */
    public static final String GET_ELEMENT = AUTOTEST_LOADED + "&& isc.AutoTest.getElement";

    /** JavaScript expression to call <code>isc.AutoTest.getPageCoords</code>. */
    public static final String GET_PAGE_COORDS = AUTOTEST_LOADED + "&& isc.AutoTest.getPageCoords";

    private static final int WAIT_TIMEOUT_MILLIS = 5000;
    private static final int WAIT_QUANTUM_MILLIS = 200;

    /**
     * Each thread starts with System.err until it sets its own stream. After
     * clearThreadLocalErrorStream, the thread falls back to System.err again.
     */
    private static final ThreadLocal<PrintStream> localError = new ThreadLocal<PrintStream>() {
        @Override
        public PrintStream initialValue() {
            return System.err;
        }
    };

    /**
     * This default is shared by all threads. The constructor copies it, so changing it affects
     * only instances created afterwards.
     */
    private static Duration defaultTimeout = Duration.ofMillis( WAIT_TIMEOUT_MILLIS );

    /**
     * Set the thread-local error stream that this class should use to print error messages.
     * The default is <code>System.err</code>.
     * 
     * @see #clearThreadLocalErrorStream() 
     */
    public static void setThreadLocalErrorStream( PrintStream ps ) {
        localError.set( ps );
    }

    /**
     * Remove the currently set thread-local error stream.
     * 
     * @see #setThreadLocalErrorStream(PrintStream)
     */
    public static void clearThreadLocalErrorStream() {
        localError.remove();
    }


    /**
     * Sets the default timeout for locating an element. The default timeout is
     * 5 seconds. The value must be positive, otherwise an IllegalArgumentException
     * is thrown.
     * 
     * @param seconds
     *            for waiting on element
     */
    public static void setDefaultWaitTimeout( int seconds ) {
        if ( seconds > 0 ) {
            defaultTimeout = Duration.ofSeconds( seconds );
        } else {
            throw new IllegalArgumentException( "The default timeout must be positive" );
        }
    }

    private Duration timeout;
    private final String scLocator;

    ByScLocator( String scLocator ) {
        // The locator is trimmed once here, so every lookup, toString and toJavaString sees the
        // trimmed form.
        this.scLocator = scLocator.trim();
        this.timeout = defaultTimeout;
    }

    /**
     * Sets the timeout for locating an element with this instance. The value must be
     * positive, otherwise an IllegalArgumentException is thrown.
     */
    public void setWaitTimeout( int seconds ) {
        if ( seconds > 0 ) {
            this.timeout = Duration.ofSeconds( seconds );
        } else {
            throw new IllegalArgumentException( "The default timeout must be positive" );
        }
    }

    /**
     * Find the element located by this instance's locator.
     * Return an empty list if no matching elements are found.
     */
    @Override
    @SuppressWarnings("unchecked")
    public List<WebElement> findElements( SearchContext context ) {
        JavascriptExecutor js = ( JavascriptExecutor )context;
        List<WebElement> results = new ArrayList<>();
        // This makes a single attempt with no polling. A lost session or window is rethrown so a
        // closed browser is not taken for a missing element. Any other failure is printed and
        // yields an empty list.
        try {
            Object ele = js.executeScript( "return " + GET_ELEMENT + "(arguments[0])",
                                           scLocator );
            if ( ele != null ) {
                results.add( ( WebElement )ele );
            }
        } catch ( NoSuchSessionException ex ) {
            // Webdriver session isn't available; search cannot be performed
            throw ex;
        } catch ( NoSuchWindowException ex ) {
            // Webdriver session isn't available; search cannot be performed
            throw ex;
        } catch ( Exception ex ) {
            localError.get().println( "ByScLocator.findElements failed: " + ex );
        }
        return results;
    }

    /**
     * Find the element located by this instance's locator, polling until the timeout.
     * Throw {@link org.openqa.selenium.NoSuchElementException} if no matching elements are
     * found.
     */
    @Override
    @SuppressWarnings("unchecked")
    public WebElement findElement( SearchContext context ) {
        JavascriptExecutor js = ( JavascriptExecutor )context;
        // With the 5 second default, 5000 / 200 = 25 ticks. The loop makes 26 attempts with a 200
        // ms sleep after each miss, so it waits about 5.2 seconds plus script time.
        long ticks = timeout.toMillis() / WAIT_QUANTUM_MILLIS;
        try {
            for ( int i = 0; i <= ticks; ++i ) {
                Object result =
                        js.executeScript( "return " + GET_ELEMENT + "(arguments[0])", scLocator );
                if ( result != null ) {
                    return ( WebElement )result;
                } else {
                    Thread.sleep( WAIT_QUANTUM_MILLIS );
                }
            }
        } catch ( NoSuchSessionException ex ) {
            // Webdriver session isn't available; search cannot be performed
            throw ex;
        } catch ( NoSuchWindowException ex ) {
            // Webdriver session isn't available; search cannot be performed
            throw ex;
        } catch ( InterruptedException ex ) {
            // An interrupt ends polling early and falls through to NoSuchElementException.
            localError.get().println( "ByScLocator.findElement interrupted:" + ex );
        } catch ( Exception ex ) {
            localError.get().println( "ByScLocator.findElement failed: " + ex );
        }
        // Reached after the last attempt misses, or after any failure that was printed above.
        throw new NoSuchElementException( this.scLocator );
    }

    /**
     * Find the page x-y coordinates of the element located by this instance's locator.
     * Return null if no coordinates are available.
     */
    public Point findElementCoordinates( JavascriptExecutor js ) {
        @SuppressWarnings("unchecked")
        String command = AUTOTEST_LOADED +
                         "&& isc.AutoTest.getPageCoords(arguments[0])";
        List<Number> coords = ( List<Number> )js.executeScript( "return " + command, scLocator );

        if ( coords != null && coords.size() == 2 ) {
            Number x = coords.get( 0 );
            Number y = coords.get( 1 );
            // JavaScript numbers arrive as Long when integral and as Double otherwise. Fractional
            // coordinates are rounded, for example 10.5 becomes 11.
            Long l_x = ( x instanceof Double ) ? Math.round( ( Double )x ) : ( Long )x;
            Long l_y = ( y instanceof Double ) ? Math.round( ( Double )y ) : ( Long )y;
            return ( coords != null && coords.size() == 2 ) ? new Point( l_x.intValue(), l_y.intValue() )
                                                            : null;
        } else {
            return null;
        }
    }

    @Override
    public String toString() {
        return "By.scLocator: " + this.scLocator;
    }

    /**
     * Generates a Java-compilable string that represents
     * this instance.
     */
    public String toJavaString() {
        // Backslashes and double quotes are escaped so the result reads as a Java string literal.
        // For example, a"b becomes ByScLocator.scLocator("a\"b").
        return "ByScLocator.scLocator(\"" + this.scLocator.replace( "\\", "\\\\" ).replace( "\"",
                                                                    "\\\"" ) + "\")";
    }

    /**
     * Construct a <code>ByScLocator</code>.
     * 
     * @param scLocator
     *            the AutoTest locator; must not be null.
     */
    public static By scLocator( String scLocator ) {
        if ( scLocator == null ) {
            throw new IllegalArgumentException( "Cannot find elements with a null scLocator attribute." );
        }
        return new ByScLocator( scLocator );
    }

    public String getLocatorString() {
        // Every backslash is removed, not just escaping ones.
        return scLocator.replace( "\\", "" );
    }

    public boolean isEdge() {
        // True when the text after the last slash consists only of T, B, L and R, for example
        // ".../TL".
        return scLocator.matches( ".*/[TBLR]+" );
    }

    String getBaseLocator() {
        // Returns everything before the last slash. The locator must contain a slash; otherwise
        // substring(0, -1) throws StringIndexOutOfBoundsException.
        return scLocator.substring( 0, scLocator.lastIndexOf('/') );
    }
    private String getPartLocator() {
        // Returns an empty string when there is no slash.
        return scLocator != null && scLocator.contains( "/" ) ? scLocator.substring( scLocator.lastIndexOf('/') + 1 )
                                                              : "";
    }
}
