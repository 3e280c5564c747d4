package com.belvenix.spring;

import com.belvenix.base.Config;
import com.belvenix.compression.EnableCompression;
import com.belvenix.log.Logger;

import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.web.servlet.ServletRegistrationBean;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.DependsOn;

/**
 * Registers the EnableCompression servlet under the configured isomorphicPathRootRelative path,
 * in the form of the other servlet registrations (SmartClientSpringBootServletConfig); a page
 * includes it to have the framework gzip its response.
 */
@Configuration
public class CompressionServletConfig {

    @Bean
    @ConditionalOnMissingBean(name = "CustomEnableCompressionServlet")
    @DependsOn(value = {"SmartClientSpringBootServletContextInitializer"})
    public ServletRegistrationBean<EnableCompression> EnableCompressionServlet() {
        String root = Config.getGlobal().getString("isomorphicPathRootRelative", "isomorphic");
        // For example, "META-INF/resources/isomorphic" maps to "/isomorphic/EnableCompression",
        // and the default "isomorphic" maps to the same path.
        if (root.startsWith("META-INF/resources/")) root = root.substring("META-INF/resources/".length());
        if (!root.startsWith("/")) root = "/" + root;
        String path = root + "/EnableCompression";
        new Logger(getClass().getName()).info("Mapping an instance of EnableCompression to '" + path);
        return new ServletRegistrationBean<>(new EnableCompression(), path);
    }
}
