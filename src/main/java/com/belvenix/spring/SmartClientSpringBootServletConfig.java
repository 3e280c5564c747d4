package com.belvenix.spring;

import com.belvenix.base.Config;
import com.belvenix.log.Logger;
import com.belvenix.servlet.DataSourceLoader;
import com.belvenix.servlet.FeatureExplorerRPC;
import com.belvenix.servlet.FileDownload;
import com.belvenix.servlet.HttpProxyServlet;
import com.belvenix.servlet.IDACall;
import com.belvenix.servlet.ProjectLoaderServlet;
import com.belvenix.servlet.RESTHandler;
import com.belvenix.servlet.ScreenLoaderServlet;

import java.util.Arrays;

import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.web.servlet.ServletRegistrationBean;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.DependsOn;

/** Spring Boot configuration registering the SmartClient servlets
 * under the configured isomorphicPathRootRelative path.
 */
@Configuration
public class SmartClientSpringBootServletConfig {

	private Logger log;
	/**
	 * Static, so every instance shares the path computed by the most recent constructor call.
	 */
	private static String pathRootRelative;

	public SmartClientSpringBootServletConfig() {
		System.out.println("SmartClientSpringBootServletConfig loaded at: " + System.currentTimeMillis());
		// Normalizes the configured root to a servlet path: "META-INF/resources/isomorphic" and
		// "isomorphic" both become "/isomorphic".
		pathRootRelative = Config.getGlobal().getString("isomorphicPathRootRelative", "isomorphic");
		if (pathRootRelative.startsWith("META-INF/resources/")) {
			pathRootRelative = pathRootRelative.substring("META-INF/resources/".length());
		}
		if (!pathRootRelative.startsWith("/")) {
			pathRootRelative = "/" + pathRootRelative;
		}
	}

	/**
	 * Register an IDACall Servlet serving from (server file system properties)/isomorphic/IDACall<br>
	 * Can be disabled by setting
	 * <pre>
	 * <code>
	 * smartclient.idacall-servlet.enabled=false
	 * </code>
	 * </pre>
	 * in application.properties.
	 * @return IDACall Servlet registration bean.
	 */
	@Bean
	@ConditionalOnMissingBean(name = "CustomIDACallServlet")
	@ConditionalOnProperty(name = "smartclient.idacall-servlet.enabled", havingValue = "true", matchIfMissing = true)
	@DependsOn(value = {"SmartClientSpringBootServletContextInitializer"} )
	public ServletRegistrationBean<IDACall> IDACallServlet() {
		String path = pathRootRelative + "/IDACall/*";
		log("Mapping an instance of IDACall to '" + path);
		return new ServletRegistrationBean<>(new IDACall(), path);
	}

	/**
	 * Register a RESTHandler Servlet serving from (server file system properties)/isomorphic/RESTHandler<br>
	 * Can be disabled by setting
	 * <pre>
	 * <code>
	 * smartclient.resthandler-servlet.enabled=false
	 * </code>
	 * </pre>
	 * in application.properties.
	 * @return RESTHandler Servlet registration bean.
	 */
	@Bean
	@ConditionalOnMissingBean(name = "CustomRESTHandlerServlet")
	@ConditionalOnProperty(name = "smartclient.resthandler-servlet.enabled", havingValue = "true", matchIfMissing = true)
	@DependsOn(value = {"SmartClientSpringBootServletContextInitializer"} )
	public ServletRegistrationBean<RESTHandler> RESTHandlerServlet() {
		String path = pathRootRelative + "/RESTHandler/*";
		log("Mapping an instance of RESTHandler to '" + path);
		return new ServletRegistrationBean<>(new RESTHandler(), path);
	}

	/**
	 * Register a DataSourceLoader Servlet serving from (server file system properties)/isomorphic/DataSourceLoader<br>
	 * Can be disabled by setting
	 * <pre>
	 * <code>
	 * smartclient.datasourceloader-servlet.enabled=false
	 * </code>
	 * </pre>
	 * in application.properties.
	 * @return DataSourceLoader Servlet registration bean.
	 */
	@Bean
	@ConditionalOnMissingBean(name = "CustomDataSourceLoaderServlet")
	@ConditionalOnProperty(name = "smartclient.datasourceloader-servlet.enabled", havingValue = "true", matchIfMissing = true)
	@DependsOn(value = {"SmartClientSpringBootServletContextInitializer"} )
	public ServletRegistrationBean<DataSourceLoader> DataSourceLoaderServlet() {
		String path = pathRootRelative + "/DataSourceLoader";
		log("Mapping an instance of DataSourceLoader to '" + path);
		return new ServletRegistrationBean<>(new DataSourceLoader(), path);
	}

	/**
	 * Register a ProjectLoader Servlet serving from (server file system properties)/isomorphic/projectLoader<br>
	 * Can be disabled by setting
	 * <pre>
	 * <code>
	 * smartclient.projectloader-servlet.enabled=false
	 * </code>
	 * </pre>
	 * in application.properties.
	 * @return ProjectLoader Servlet registration bean.
	 */
	@Bean
	@ConditionalOnMissingBean(name = "CustomProjectLoaderServlet")
	@ConditionalOnProperty(name = "smartclient.projectloader-servlet.enabled", havingValue = "true", matchIfMissing = true)
	@DependsOn(value = {"SmartClientSpringBootServletContextInitializer"} )
	public ServletRegistrationBean<ProjectLoaderServlet> ProjectLoaderServlet() {
		String path = pathRootRelative + "/projectLoader";
		log("Mapping an instance of ProjectLoader to '" + path);
		return new ServletRegistrationBean<>(new ProjectLoaderServlet(), path);
	}

	/**
	 * Register a ScreenLoader Servlet serving from (server file system properties)/isomorphic/screenLoader<br>
	 * Can be disabled by setting
	 * <pre>
	 * <code>
	 * smartclient.screenloader-servlet.enabled=false
	 * </code>
	 * </pre>
	 * in application.properties.
	 * @return ScreenLoader Servlet registration bean.
	 */
	@Bean
	@ConditionalOnMissingBean(name = "CustomScreenLoaderServlet")
	@ConditionalOnProperty(name = "smartclient.screenloader-servlet.enabled", havingValue = "true", matchIfMissing = true)
	@DependsOn(value = {"SmartClientSpringBootServletContextInitializer"} )
	public ServletRegistrationBean<ScreenLoaderServlet> ScreenLoaderServlet() {
		String path = pathRootRelative + "/screenLoader";
		log("Mapping an instance of ScreenLoader to '" + path);
		return new ServletRegistrationBean<>(new ScreenLoaderServlet(), path);
	}

	/**
	 * Register an HttpProxy Servlet serving from (server file system properties)/isomorphic/HttpProxy<br>
	 * Can be disabled by setting
	 * <pre>
	 * <code>
	 * smartclient.httpproxy-servlet.enabled=false
	 * </code>
	 * </pre>
	 * in application.properties.
	 * @return HttpProxy Servlet registration bean.
	 */
	@Bean
	@ConditionalOnMissingBean(name = "CustomHttpProxyServlet")
	@ConditionalOnProperty(name = "smartclient.httpproxy-servlet.enabled", havingValue = "true", matchIfMissing = true)
	@DependsOn(value = {"SmartClientSpringBootServletContextInitializer"} )
	public ServletRegistrationBean<HttpProxyServlet> HttpProxyServlet() {
		String path = pathRootRelative + "/HttpProxy/*";
		log("Mapping an instance of HttpProxyServlet to '" + path);
		return new ServletRegistrationBean<>(new HttpProxyServlet(), path);
	}

	/**
	 * Register a FileDownload Servlet serving from/skins/*,/locales/*, /system/helpers/fonts/*, /system/reference/skin/*, /system/reference/exampleImages/*, /system/reference/inlineExamples/*
	 * relative to (server properties file)/isomorphic, and from /docs/images/*<br>
	 * Can be disabled by setting
	 * <pre>
	 * <code>
	 * smartclient.filedownload-servlet.enabled=false
	 * </code>
	 * </pre>
	 * in application.properties
	 * @return FileDownload Servlet registration bean.
	 */
	@Bean
	@ConditionalOnMissingBean(name = "CustomFileDownloadServlet")
	@ConditionalOnProperty(name = "smartclient.filedownload-servlet.enabled", havingValue = "true", matchIfMissing = true)
	@DependsOn(value = {"SmartClientSpringBootServletContextInitializer"} )
	public ServletRegistrationBean<FileDownload> FileDownloadServlet() {
		log("Mapping an instance of FileDownload to '" + pathRootRelative + "/skins', etc");

		ServletRegistrationBean<FileDownload> registration = new ServletRegistrationBean<>();
		registration.setServlet(new FileDownload());
		registration.setUrlMappings(Arrays
				.asList(pathRootRelative + "/skins/*",
						pathRootRelative + "/locales/*",
						pathRootRelative + "/system/helpers/fonts/*",
						pathRootRelative + "/system/reference/skin/*",
						pathRootRelative + "/system/reference/exampleImages/*",
						pathRootRelative + "/system/reference/inlineExamples/*",
						"/docs/images/*"));

		return registration;
	}

	/**
	 * The logger is created lazily on first use; each message also goes to stdout.
	 */
	private void log(String message) {
		if (log == null) {
			log = new Logger(getClass().getName());
		}
		log.info(message);
		System.out.println(message);
	}

	/**
	 * Register a FeatureExplorerRPC Servlet serving from (server file system properties)/isomorphic/FeatureExplorerRPC<br>
	 * Can be enabled by setting 
	 * <pre>
	 * <code>
	 * smartclient.featureexplorerrpc-servlet.enabled=true
	 * </code>
	 * </pre>
	 * in application.properties
	 * @return FeatureExplorerRPC Servlet registration bean.
	 */
	@Bean
	@ConditionalOnProperty(name = "smartclient.featureexplorerrpc-servlet.enabled", havingValue = "true", matchIfMissing = false)
	@DependsOn(value = {"SmartClientSpringBootServletContextInitializer"} )
	public ServletRegistrationBean<FeatureExplorerRPC> FeatureExplorerRPCServlet() {
		log("Mapping an instance of FeatureExplorerRPC to " + pathRootRelative + "'/FeatureExplorerRPC/*'");
		System.out.println("Mapping an instance of FeatureExplorerRPC to " + pathRootRelative + "'/FeatureExplorerRPC/*'");
		return new ServletRegistrationBean<>(
				new FeatureExplorerRPC(), pathRootRelative + "/FeatureExplorerRPC/*");
	}

}
