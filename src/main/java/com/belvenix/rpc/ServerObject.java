package com.belvenix.rpc;

import com.belvenix.base.Reflection;
import com.belvenix.interfaces.ISpringBeanFactory;
import com.belvenix.interfaces.InterfaceProvider;
import com.belvenix.servlet.RequestContext;
import com.belvenix.spring.SpringApplicationContextProvider;

import java.util.Map;

import org.springframework.context.ApplicationContext;

/**
 * The object a <code>serverObject</code> configuration names: with
 * <code>lookupStyle: "spring"</code> the bean <code>bean</code> of the running Spring
 * application (SpringApplicationContextProvider), else of the context ISpringBeanFactory gives
 * for the request's servlet context; otherwise (<code>lookupStyle</code> "new", the default) a
 * new instance of <code>className</code>.
 */
public class ServerObject {

    protected Map config;
    protected RequestContext context;
    protected String description;

    /** description says what the object is looked up for, in error messages. */
    public ServerObject(Map config, RequestContext context, String description) {
        this.config = config;
        this.context = context;
        this.description = description;
    }

    public Object getInstance() throws Exception {
        String lookupStyle = (String) config.get("lookupStyle");
        // The match is case sensitive, so "Spring" is rejected below as unsupported.
        if ("spring".equals(lookupStyle)) {
            String bean = (String) config.get("bean");
            if (bean == null) throw new Exception(description + ": serverObject with lookupStyle spring names no bean");
            ApplicationContext ac = SpringApplicationContextProvider.getApplicationContext();
            // The running Spring application's context is preferred; the ISpringBeanFactory is
            // only the fallback.
            if (ac != null) return ac.getBean(bean);
            ISpringBeanFactory factory = (ISpringBeanFactory) InterfaceProvider.load("ISpringBeanFactory");
            // Without a request context the factory is handed a null servlet context.
            return factory.getBean(context == null ? null : context.servletContext, bean);
        }
        // A missing lookupStyle means "new"; every value other than spring and new fails.
        if (lookupStyle != null && !"new".equals(lookupStyle)) {
            throw new Exception(description + ": serverObject lookupStyle '" + lookupStyle + "' is not supported");
        }
        String className = (String) config.get("className");
        if (className == null) throw new Exception(description + ": serverObject names no className");
        // Each call creates a new instance; nothing is cached.
        return Reflection.instantiateClass(className);
    }
}
