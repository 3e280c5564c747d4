package com.belvenix.webdriver;

import java.util.List;

import org.openqa.selenium.By;
import org.openqa.selenium.NoSuchElementException;
import org.openqa.selenium.SearchContext;
import org.openqa.selenium.WebElement;

/**
 * Find elements that have either matching ids or names.
 */
public class ByIdentifier extends By {

    // Instance attributes.
    private String identifier;
    private By byId;
    private By byName;

    /**
     * Construct a <code>ByIdentifier</code> with an underlying <code>ById</code> and a
     * <code>ByName</code> instance.
     * 
     * @param identifier
     *            The HTML ID or HTML NAME to match; must not be null.
     */
    private ByIdentifier( String identifier ) {
        // The identifier is kept only for toString; lookups use the two prebuilt locators below.
        this.identifier = identifier;
        byId = By.id( identifier );
        byName = By.name( identifier );
    }

    /** Convenience method so the caller doesn't have to say "new." */
    public static ByIdentifier identifier( String identifier ) {
        return new ByIdentifier( identifier );
    }

    /**
     * Find all elements matching either this instance's HTML ID or its HTML NAME
     * attribute.
     * 
     * @see By#findElements(SearchContext)
     */
    @Override
    public List<WebElement> findElements( SearchContext context ) {
        // Id matches come first and name matches are appended, so an element that has both the id
        // and the name appears twice in the result.
        List<WebElement> elems = byId.findElements( context );
        elems.addAll( byName.findElements( context ) );
        return elems;
    }

    /**
     * Find the first element matching this instance's HTML ID or its HTML NAME attribute.
     * Throws {@link NoSuchElementException} if neither matches.
     * 
     * @see By#findElement( SearchContext )
     */
    @Override
    public WebElement findElement( SearchContext context ) {
        WebElement elem = null;
        try {
            // ById signals "no match" by throwing, not by returning null. The catch turns that
            // into a fallback to the name lookup.
            elem = byId.findElement( context );
        } catch ( NoSuchElementException ex ) {
            // no element with this id; fall back to the name
        }
        if ( elem != null ) {
            return elem;
        }
        // If the name also matches nothing, this NoSuchElementException goes to the caller.
        return byName.findElement( context );
    }

    /**
     * Useful to identify an instance of this class in a log.
     */
    @Override
    public String toString() {
        return "ByIdentifier: " + identifier;
    }
}
