/*
 * Checks ContextLoaderListener when its Spring context cannot start because the configured file is
 * missing. The failure is swallowed when the stop-on-error parameter is absent or "false". It is
 * thrown as a RuntimeException when the parameter is " true ", so a value padded with spaces still
 * counts as true.
 */
package com.belvenix.spring;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertThrows;

import jakarta.servlet.ServletContextEvent;

import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockServletContext;

class ContextLoaderListenerTest {

    // the context's configuration file does not exist, so starting it fails
    ServletContextEvent failingStart(String stopOnError) {
        MockServletContext context = new MockServletContext();
        context.addInitParameter("contextConfigLocation", "/WEB-INF/missing.xml");
        // With null the parameter is left out entirely, which is how the default behaviour is
        // tested.
        if (stopOnError != null) context.addInitParameter(ContextLoaderListener.STOP_ON_ERROR_PARAM, stopOnError);
        return new ServletContextEvent(context);
    }

    @Test
    void failingContextIsSwallowedUnlessStopOnErrorIsTrue() {
        assertDoesNotThrow(() -> new ContextLoaderListener().contextInitialized(failingStart(null)));
        assertDoesNotThrow(() -> new ContextLoaderListener().contextInitialized(failingStart("false")));
        assertThrows(RuntimeException.class, () -> new ContextLoaderListener().contextInitialized(failingStart(" true ")));
    }
}
