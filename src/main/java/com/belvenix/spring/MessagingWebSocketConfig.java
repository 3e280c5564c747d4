/*
 * Both beans read messaging.websocket.enabled each time they run. The filter registration is
 * always created, but it is only switched on, and only given the endpoint URI as its pattern, when
 * the setting is true. The initializer adds a listener that, at context initialization, looks up
 * the ServerContainer attribute and adds every endpoint config to it; a missing container only
 * logs, while a failed registration throws out of context initialization.
 */
package com.belvenix.spring;

import com.belvenix.base.Config;
import com.belvenix.log.Logger;
import com.belvenix.messaging.MessagingAuthFilter;
import com.belvenix.messaging.MessagingWebSocketEndpoint;

import jakarta.servlet.ServletContextEvent;
import jakarta.servlet.ServletContextListener;
import jakarta.websocket.server.ServerContainer;
import jakarta.websocket.server.ServerEndpointConfig;

import org.springframework.boot.web.servlet.FilterRegistrationBean;
import org.springframework.boot.web.servlet.ServletContextInitializer;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * Realtime messaging on the embedded container, when <code>messaging.websocket.enabled</code> is
 * on: the WebSocket endpoint at <code>messaging.websocket.URI</code>, with the messaging auth
 * filter in front of it. Embedded Tomcat does not scan for ServerApplicationConfig classes, so
 * the endpoint's configs are handed to the container's ServerContainer here, once the context
 * has created it.
 */
@Configuration
public class MessagingWebSocketConfig {

    private static final Logger log = new Logger(MessagingWebSocketConfig.class.getName());

    static boolean enabled() {
        return Config.getGlobal().getBoolean("messaging.websocket.enabled", false);
    }

    @Bean
    public FilterRegistrationBean<MessagingAuthFilter> MessagingAuthFilter() {
        FilterRegistrationBean<MessagingAuthFilter> registration =
                new FilterRegistrationBean<>(new MessagingAuthFilter());
        // Returning a disabled registration rather than none keeps the bean present without
        // mapping the filter.
        registration.setEnabled(enabled());
        if (enabled()) registration.addUrlPatterns(Config.getGlobal().getString("messaging.websocket.URI"));
        return registration;
    }

    @Bean
    public ServletContextInitializer MessagingWebSocketEndpoints() {
        return servletContext -> {
            if (!enabled()) return;
            servletContext.addListener(new ServletContextListener() {
                @Override
                public void contextInitialized(ServletContextEvent event) {
                    ServerContainer container = (ServerContainer) event.getServletContext()
                            .getAttribute(ServerContainer.class.getName());
                    // Without a container, messaging is left off but the application still starts.
                    if (container == null) {
                        log.error("No WebSocket ServerContainer in the servlet context - realtime messaging not available");
                        return;
                    }
                    for (ServerEndpointConfig endpointConfig : new MessagingWebSocketEndpoint().getEndpointConfigs(null)) {
                        try {
                            container.addEndpoint(endpointConfig);
                        } catch (Exception e) {
                            // The endpoint's path is named so the failing config can be told apart
                            // when several are registered.
                            throw new IllegalStateException("Unable to register the WebSocket endpoint at "
                                    + endpointConfig.getPath(), e);
                        }
                    }
                }
            });
        };
    }
}
