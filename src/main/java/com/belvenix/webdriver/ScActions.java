package com.belvenix.webdriver;

import java.time.Duration;

import org.openqa.selenium.Dimension;
import org.openqa.selenium.JavascriptExecutor;
import org.openqa.selenium.Keys;
import org.openqa.selenium.Point;
import org.openqa.selenium.WebElement;
import org.openqa.selenium.interactions.Actions;

/**
 * Wraps the Actions class provided by Selenium.<br><br>
 * 
 * The pause added before releasing the mouse after a drag may be changed
 * by calling the setMaxDragPause method.
 *<br><br>
 */
public class ScActions {
    /**
     * Default upper bound, in milliseconds, on the pause queued before a drag's mouse release. It
     * applies until setMaxDragPause changes it.
     */
    private static final int MAX_STABLE_DRAG_PAUSE = 500;
    
    private long maxDragPauseMillis = MAX_STABLE_DRAG_PAUSE;
    /**
     * Every method adds to this one queue, and nothing reaches the browser until perform().
     */
    private org.openqa.selenium.interactions.Actions actions;
    private JavascriptExecutor js;
    private Dimension viewportSize;
    /**
     * The two flags are independent and both start false, which gives body motion.
     * bestMotion/boundedMotion touch only boundedMotion, and bodyMotion/edgeMotion touch only
     * edgeMotion.
     */
    private boolean edgeMotion,
    				boundedMotion;

    /**
     * Creates an {@code ScActions} instance for the given driver.
     * @param driver target this instance at this driver
     */    
    public ScActions(SmartClientWebDriver driver) {
        actions = new org.openqa.selenium.interactions.Actions(driver);
        js = (JavascriptExecutor) driver;
    }

    /**
     * Reset state for next test.
     */    
    protected void reset() {
    	// Clearing the cache makes the next coordinate move query the page size again.
    	viewportSize = null;
    }
    
    /**
     * Defer viewport-size check until it's needed, then assume it to stay constant
     * until the next reset.
     */
    protected void setViewportSize() {
    	// Queried at most once between resets, so a browser resize within a test is not seen.
    	if (viewportSize == null) {
			// Whole numbers come back from executeScript as Long. They are narrowed to int for
			// Dimension.
			long width = (Long)js.executeScript("return isc.Page.getWidth()");
			long height = (Long)js.executeScript("return isc.Page.getHeight()");
			viewportSize = new Dimension((int) width, (int) height);
		}
    }
    
    /**
     * Set the maximum pause time for dragging operations.
     * @param maxDragPauseMillis pause time in milliseconds; use zero or negative to disable pause
     */    
    protected void setMaxDragPause(long maxDragPauseMillis) {
        // This value is read by both releaseAt variants, which skip their pause when it is zero or
        // negative.
        this.maxDragPauseMillis = maxDragPauseMillis;
    }
    
    /**
     * Use the most suitable motion when dragging elements.
     */
    protected void bestMotion() {
    	boundedMotion = false;
    }
    
    /**
     * Force bounded motion when dragging elements.
     */
    protected void boundedMotion() {
    	boundedMotion = true;
    }
    
    /**
     * Use body motion when dragging elements.
     */
    protected void bodyMotion() {
    	edgeMotion = false;
    }
    
    /**
     * Use edge motion when dragging elements.
     */
    protected void edgeMotion() {
    	edgeMotion = true;
    }
    
    /**
     * Call Actions moveToElement(WebElement) function if the element is not null.
     */
    private void moveIfNecessaryTo(WebElement element) {
        if (element != null) {
        	actions.moveToElement(element);
        }
    }

    /**
     * Call Actions moveToElement(WebElement target, Point offset) function as necessary.
     * See comments below for implementation notes.
     */
    private void moveIfNecessaryTo(WebElement element, Point coords) {
        // A null element queues nothing, even when coordinates are given.
        if (element == null) return;
        
        if (coords == null) {
        	moveIfNecessaryTo(element);
        } else {
			// Compute the center of the visible part of the element, from which the
			// offset to the requested coordinates is measured.
			Point leftTop = element.getLocation();
			int xElementOrigin = leftTop.x;
			int yElementOrigin = leftTop.y;
			Dimension size = element.getSize();
			int width = size.width;
			int height = size.height;
			// The viewport is needed only here, so pages never moved to with coordinates are never
			// measured.
			setViewportSize();
			// element outside viewport's width?
			if ((width + xElementOrigin) > viewportSize.width) {
			    // yes, shrink as if edge clipped by viewport
				width = viewportSize.width - xElementOrigin;
			}
			// element outside viewport's height?
			if ((height + yElementOrigin) > viewportSize.height) {
			    // yes, shrink as if bottom clipped by viewport
				height = viewportSize.height - yElementOrigin;
			}
			// Integer halving puts the center on the low side for odd sizes. For example, origin x
			// 10 and width 5 give 12.
			xElementOrigin += width / 2;
			yElementOrigin += height / 2;
			// For an odd size, the center is moved one pixel toward the target. Continuing the
			// example, 12 becomes 13 when coords.x is greater than 12.
			if (width % 2 == 1) {
			    if (xElementOrigin < coords.x) {
			    	xElementOrigin++;
			    }
			}
			if (height % 2 == 1) {
			    if (yElementOrigin < coords.y) {
			    	yElementOrigin++;
			    }
			}
			
			// Each additional moveToElement call appends another movement to the actions
			// queue, so only add the plain move for body motion.
			if (!boundedMotion  &&  !edgeMotion) {
				actions.moveToElement(element);
			}
			// The offset is measured from the visible center computed above. coords must use the
			// same page coordinates as getLocation().
			int xOffset = coords.x - xElementOrigin;
			int yOffset = coords.y - yElementOrigin;
			// Edge and bounded motion always queue the offset move, even a zero one, since without
			// it they would queue no move at all.
			if (boundedMotion  ||  edgeMotion  ||  yOffset != 0  ||  xOffset != 0) {
			    // Zero-distance offset moves are skipped for body motion.
				actions.moveToElement(element, xOffset, yOffset);
			}
		}
    }

    /**
     * Send keys to an element.<br>
     * If the element is not {@code null} and is not the last ISC event target,
     * first moves the mouse to it.
     */
    public ScActions sendKeys(WebElement element, CharSequence... keysToSend) {
        if (element != null) {
            // only move to the element if its canvas isn't already the last event target
            Boolean moveToElement = (Boolean)js.executeScript(
            		"return isc.EH.lastTarget != isc.AutoTest.locateCanvasFromDOMElement(arguments[0]);", element);
            // The move is skipped when the element's canvas is already the last event target, so
            // the keys go there without extra mouse movement.
            if (moveToElement)
                actions.moveToElement(element);
        }
        actions.sendKeys(keysToSend);
        return this;
    }

    /**
     * Adds a modifier key pressed.<br>
     * See {@link org.openqa.selenium.interactions.Actions#keyDown}
     */
    public ScActions keyDown(WebElement element, Keys keys) {
        moveIfNecessaryTo(element);
        actions.keyDown(keys);
        return this;
    }

    /**
     * Adds a key release event.<br>
     * See {@link org.openqa.selenium.interactions.Actions#keyUp}
     */
    public ScActions keyUp(WebElement element, Keys keys) {
        moveIfNecessaryTo(element);
        actions.keyUp(keys);
        return this;
    }
    
    /**
     * Performs a click action on an element.<br>
     * If the element is not {@code null}, first moves the mouse to it.<br>
     * See {@link org.openqa.selenium.interactions.Actions#click}
     */
    public ScActions click(WebElement element) {
        moveIfNecessaryTo(element);
        actions.click();
        return this;
    }

    /**
     * Performs a click action on an element.<br>
     * If the element is not {@code null}, first moves the mouse to it (using
     * the provided coordinates, if not {@code null}).<br>
     * See {@link org.openqa.selenium.interactions.Actions#click}
     */
    public ScActions clickAt(WebElement element, Point coordinates) {
        moveIfNecessaryTo(element, coordinates);
        actions.click();
        return this;
    }

    /**
     * Performs a double-click action on an element.<br>
     * If the element is not {@code null}, first moves the mouse to it.<br>
     * See {@link org.openqa.selenium.interactions.Actions#doubleClick}
     */
    public ScActions doubleClick(WebElement element) {
        moveIfNecessaryTo(element);
        actions.doubleClick();
        return this;
    }

    /**
     * Performs a double-click action on an element.<br>
     * If the element is not {@code null}, first moves the mouse to it (using
     * the provided coordinates, if not {@code null}).<br>
     * See {@link org.openqa.selenium.interactions.Actions#doubleClick}
     */
    public ScActions doubleClickAt(WebElement element, Point coordinates) {
        moveIfNecessaryTo(element, coordinates);
        actions.doubleClick();
        return this;
    }

    /**
     * Performs a mouse down action on an element.<br>
     * If the element is not {@code null}, first moves the mouse to it.<br>
     * See {@link org.openqa.selenium.interactions.Actions#clickAndHold}
     */
    public ScActions clickAndHold(WebElement element) {
        moveIfNecessaryTo(element);
        actions.clickAndHold();
        return this;
    }

    /**
     * Performs a mouse down action on an element.<br>
     * If the element is not {@code null}, first moves the mouse to it (using
     * the provided coordinates, if not {@code null}).<br>
     * See {@link org.openqa.selenium.interactions.Actions#clickAndHold}
     */
    public ScActions clickAndHoldAt(WebElement element, Point coordinates) {
        moveIfNecessaryTo(element, coordinates);
        actions.clickAndHold();
        return this;
    }

    /**
     * Performs a mouse up action on an element.<br>
     * If the provided element is not {@code null}, first moves
     * the mouse to it.<br>
     * See {@link org.openqa.selenium.interactions.Actions#release}
     */
    public ScActions release(WebElement element) {
        moveIfNecessaryTo(element);
        actions.release();
        return this;
    }

    /**
     * Performs a mouse up action on an element.<br>
     * If the element is not {@code null}, first moves the mouse to it (using
     * the provided coordinates, if not {@code null}).<br>
     * See {@link org.openqa.selenium.interactions.Actions#release}
     */
    public ScActions releaseAt(WebElement element, Point coordinates) {
        moveIfNecessaryTo(element, coordinates);
        // Unlike the offset variant, this pause does not grow with distance. It is capped at 200
        // ms even when the configured maximum is larger.
        if (maxDragPauseMillis > 0) {
            actions.pause(Duration.ofMillis(Math.min(maxDragPauseMillis, 200)));
        }
        actions.release();
        return this;
    }

    /**
     * Performs a mouse up action at the current location.<br>
     * Adds an additional pause based on how far the mouse needs to travel.<br>
     * See {@link org.openqa.selenium.interactions.Actions#release}
     * 
     * @param xOffset Mouse x offset from the current x value
     * @param yOffset Mouse y offset from the current y value
     */
    public ScActions releaseAt(int xOffset, int yOffset) {
    	actions.moveByOffset(xOffset, yOffset);
        if (maxDragPauseMillis > 0) {
        	// The pause grows with the larger axis distance and is capped by the configured
        	// maximum. For example, offsets (-300, 50) give 200+300 = 500 ms, and (30, 10) give
        	// 230 ms.
        	int maxOffset = Math.max(Math.abs(xOffset),  Math.abs(yOffset));
        	actions.pause(Duration.ofMillis(Math.min(maxDragPauseMillis, 200+maxOffset)));
        }
        actions.release();
        return this;
    }

    /**
     * Performs a context menu action on an element.<br>
     * If the element is not {@code null}, first moves the mouse to it (using
     * the provided coordinates, if not {@code null}).<br>
     * See {@link org.openqa.selenium.interactions.Actions#contextClick}
     */
    public ScActions contextClickAt(WebElement element, Point coordinates) {
        moveIfNecessaryTo(element, coordinates);
        actions.contextClick();
        return this;
    }

    /**
     * Mouse moves to the middle of an element.<br>
     * If the provided element is not {@code null}, first moves the mouse to it.<br>
     * See {@link org.openqa.selenium.interactions.Actions#moveToElement}
     */
    public ScActions moveToElement(WebElement element) {
        moveIfNecessaryTo(element);
        return this;
    }

    /**
     * Mouse moves to an element.<br>
     * If the element is not {@code null}, first moves the mouse to it (using
     * the provided coordinates, if not {@code null}).<br>
     * See {@link org.openqa.selenium.interactions.Actions#moveToElement}
     */
    public ScActions moveToElement(WebElement element, Point coordinates) {
        moveIfNecessaryTo(element, coordinates);
        return this;
    }

    /**
     * Mouses down on an element, moves it, and then mouses up.<br>
     * First moves to the middle of the source element.<br>
     * See {@link org.openqa.selenium.interactions.Actions#dragAndDropBy}
     */
    public ScActions dragAndDropBy(WebElement source, int xOffset, int yOffset) {
        moveIfNecessaryTo(source);
        actions.dragAndDropBy(source, xOffset, yOffset);
        return this;
    }

    /**
     * Mouses down on an element, moves it, and then mouses up.<br>
     * First moves to the specified location (if not {@code null}).<br>
     * See {@link org.openqa.selenium.interactions.Actions#dragAndDropBy}
     */
    public ScActions dragAndDropBy(WebElement source, Point coordinates, int xOffset, int yOffset) {
    	// The drag is started on the clip handle of the source's top-level canvas when there is
    	// one, and otherwise on the source itself.
    	WebElement rootClip = (WebElement)js.executeScript(
    			"var canvas = isc.AutoTest.locateCanvasFromDOMElement(arguments[0]);" +
    			"if (canvas) canvas = canvas.getTopLevelCanvas(); return canvas ? canvas.getClipHandle() : null", source);
    	if (rootClip != null) source = rootClip;
    	
    	// coordinates may be null, in which case the press is at the source and nothing is clamped.
    	clickAndHoldAt(source, coordinates);
    	// The drop point is clamped so it never lands left of or above the page origin. For
    	// example, coordinates.x 40 with xOffset -100 becomes -40, ending at x 0.
    	if (coordinates != null  &&  coordinates.x + xOffset < 0) {
    		xOffset = -coordinates.x;
    	}
    	if (coordinates != null  &&  coordinates.y + yOffset < 0) {
    		yOffset = -coordinates.y;
    	}
    	// Moves relative to the press point and adds the distance-based pause before releasing.
    	releaseAt(xOffset, yOffset);
    	
        return this;
    }

    /**
     * Performs the actions added to the {@code ScActions} queue.<br>
     * See {@link org.openqa.selenium.interactions.Actions#perform}
     */
    public void perform() {
        actions.perform();
    }

    // Support deprecated APIs

    /**
     * @deprecated Consider using {@link #clickAt} instead.
     */
    @Deprecated
    public ScActions click(WebElement element, Point coordinates) {
    	return clickAt(element, coordinates);
    }

    /**
     * @deprecated Consider using {@link #doubleClickAt} instead.
     */
    @Deprecated
    public ScActions doubleClick(WebElement element, Point coordinates) {
    	return doubleClickAt(element, coordinates);
    }

    /**
     * @deprecated Consider using {@link #clickAndHoldAt} instead.
     */
    @Deprecated
    public ScActions clickAndHold(WebElement element, Point coordinates) {
    	return clickAndHoldAt(element, coordinates);
    }

    /**
     * @deprecated Consider using {@link #releaseAt} instead.
     */
    @Deprecated
    public ScActions release(WebElement element, Point coordinates) {
    	return releaseAt(element, coordinates);
    }

    /**
     * @deprecated Consider using {@link #contextClickAt} instead.
     */
    @Deprecated
    public ScActions contextClick(WebElement element, Point coordinates) {
    	return contextClickAt(element, coordinates);
    }
    
    /**
     * @deprecated Does the same as {@link #moveToElement(WebElement)}.
     * Consider using that instead.
     */
    @Deprecated
    public ScActions mouseMove(WebElement element) {
    	return moveToElement(element);
    }

    /**
     * @deprecated Consider using {@link #dragAndDropBy} instead.
     */
    @Deprecated
    public ScActions dragAndDrop(WebElement source, WebElement target) {
    	moveIfNecessaryTo(source);
		Dimension size = target.getSize();
		// The press is queued with the source as its target, so it follows any move queued just
		// above.
		actions.clickAndHold(source);
		actions.moveToElement(target, size.width-1, size.height-1);
        actions.release();
        return this;
    }
    
    /**
     * Drag from arbitrary point on given element to specified offset point.<br>
     * First moves to the provided point.
     * @deprecated Consider using {@link #dragAndDropBy} instead.
     */
    @Deprecated
    public ScActions dragEdgeAndDropBy(WebElement webElement, int deltaX, int deltaY, int xOffset, int yOffset) {
    	moveIfNecessaryTo(webElement);
		actions.moveToElement(webElement, deltaX, deltaY);
    	actions.clickAndHold();
    	// The offset is relative to the point pressed just above.
    	actions.moveByOffset(xOffset, yOffset);
    	actions.release();
    	return this;
    }

}
